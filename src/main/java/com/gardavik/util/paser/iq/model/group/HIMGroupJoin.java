/*
 * Mutable bean for one member-join request or answer, filled through setters. Timestamp and status
 * stay text here; the timestamp reaches onGroupRequest as a long, which the owner passes back when
 * agreeing or refusing.
 */
package com.gardavik.util.paser.iq.model.group;

/**
 * A himgroupchat:member:join request or answer.
 */
public class HIMGroupJoin {
	private String groupName;
	private String username;
	private String timestamp;
	private String status;
	private String userNick;
	private String reason;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
