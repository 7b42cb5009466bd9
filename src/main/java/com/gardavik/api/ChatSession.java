/*
 * Holds one recent-conversation row: the peer or group id, a group flag (1 or 0), an unread count,
 * the last message's id, and a nick and head icon. The shizhefei @Id annotation marks id as the
 * row key.
 */
package com.gardavik.api;

import com.shizhefei.db.annotations.Id;

public class ChatSession {
	@Id
	private int id;
	private String withId;
	private int isGroup;//1是 0不是
	private int unreadCount;
	private int lastMsgId;
	private String nick;
	private String headIcon;
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getWithId() {
		return withId;
	}
	public void setWithId(String withId) {
		this.withId = withId;
	}
	public int getIsGroup() {
		return isGroup;
	}
	public void setIsGroup(int isGroup) {
		this.isGroup = isGroup;
	}
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	public int getLastMsgId() {
		return lastMsgId;
	}
	public void setLastMsgId(int lastMsgId) {
		this.lastMsgId = lastMsgId;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getHeadIcon() {
		return headIcon;
	}
	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}
	
	
}
