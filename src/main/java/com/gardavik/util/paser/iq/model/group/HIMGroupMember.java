/*
 * Mutable bean for one member item of a member-search reply; every field is text. It carries two
 * nickname fields, nick and user_nick, each with its own accessors, beside the member's username
 * and role.
 */
package com.gardavik.util.paser.iq.model.group;

/**
 * One member of a himgroupchat:member:search reply.
 */
public class HIMGroupMember {
	private String groupName;
	private String username;
	private String role;
	private String nick;
	private String headIcon;
	private String user_nick;

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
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

	public String getUser_nick() {
		return user_nick;
	}

	public void setUser_nick(String user_nick) {
		this.user_nick = user_nick;
	}
}
