package com.gardavik.api;

/**
 * Stored friend from the roster; status is overlaid from the live roster when read.
 */
public class ChatFriend {
	/**
	 * friendId is the full jid, as in bob@localhost, not the bare id.
	 */
	private String friendId;
	private String nick;
	private String headIcon;
	private String status;

	public ChatFriend(String friendId, String nick, String headIcon, String status) {
		this.friendId = friendId;
		this.nick = nick;
		this.headIcon = headIcon;
		this.status = status;
	}

	public String getFriendId() {
		return friendId;
	}
	public String getNick() {
		return nick;
	}
	public String getHeadIcon() {
		return headIcon;
	}
	public String getStatus() {
		return status;
	}
	/**
	 * This is overlaid from the live roster when read, e.g. "available" or "unavailable".
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
