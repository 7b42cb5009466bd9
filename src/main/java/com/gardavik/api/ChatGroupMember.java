/*
 * Holds one stored group member. Only status can change, so a reader can replace the stored value
 * with the live one; member ids appear in full form in the tests, such as bob@localhost.
 */
package com.gardavik.api;

/**
 * Stored member of a group; status is overlaid from the live roster when read.
 */
public class ChatGroupMember {
	private String groupId;
	private String memberId;
	private String nickName;
	private String headIcon;
	private String role;
	private String status;

	public ChatGroupMember(String groupId, String memberId, String nickName, String headIcon,
			String role, String status) {
		this.groupId = groupId;
		this.memberId = memberId;
		this.nickName = nickName;
		this.headIcon = headIcon;
		this.role = role;
		this.status = status;
	}

	public String getMemberId() {
		return memberId;
	}
	public String getNickName() {
		return nickName;
	}
	public String getRole() {
		return role;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
