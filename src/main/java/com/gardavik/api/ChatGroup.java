/*
 * Holds one group record for the local store. The int id is the store key marked @Id and can be
 * set afterwards, while every other field is fixed at construction. Owner, member count and admin
 * flag stay text, as in the tests' "3" and "1".
 */
package com.gardavik.api;

import com.shizhefei.db.annotations.Id;

/**
 * Stored group the user is in, with the fields the group component reports.
 */
public class ChatGroup {
	/**
	 * The constructor does not set it, so it reads 0 until setId is called.
	 */
	@Id
	private int id;
	private String groupId;
	private String nick;
	private String headIcon;
	private String groupOwner;
	private String groupType;
	private String memberCount;
	private String callerAdminFlag;

	public ChatGroup(String groupId, String nick, String headIcon, String groupOwner,
			String groupType, String memberCount, String callerAdminFlag) {
		this.groupId = groupId;
		this.nick = nick;
		this.headIcon = headIcon;
		this.groupOwner = groupOwner;
		this.groupType = groupType;
		this.memberCount = memberCount;
		this.callerAdminFlag = callerAdminFlag;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getGroupId() {
		return groupId;
	}
	public String getNick() {
		return nick;
	}
	public String getHeadIcon() {
		return headIcon;
	}
	public String getGroupOwner() {
		return groupOwner;
	}
	public String getMemberCount() {
		return memberCount;
	}
	public String getCallerAdminFlag() {
		return callerAdminFlag;
	}
}
