/*
 * Mutable holder for one live-video announcement, filled field by field through setters and handed
 * to NoticeCallback.onLiveVideo. A field that is never set reads as null, or 0 for isGroup.
 */
package com.gardavik.api;

/**
 * A live video session announced in a liveVideo control message.
 */
public class LiveSession {
	private String author;
	private String userId;
	/**
	 * The date stays text here and is never parsed.
	 */
	private String date;
	private String callType;
	private String videoValue;
	private int isGroup;
	private String groupId;

	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getCallType() {
		return callType;
	}
	public void setCallType(String callType) {
		this.callType = callType;
	}
	public String getVideoValue() {
		return videoValue;
	}
	public void setVideoValue(String videoValue) {
		this.videoValue = videoValue;
	}
	public int getIsGroup() {
		return isGroup;
	}
	public void setIsGroup(int isGroup) {
		this.isGroup = isGroup;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
