/*
 * Database row for one blocked peer. DbManager keys it on the peer string and stores whether that
 * peer is a group as an int flag.
 */
package com.gardavik.chat;

import com.shizhefei.db.annotations.Id;

public class ChatBlackList {
	@Id
	private String peer;
	/**
	 * Holds 1 for a group and 0 for a single user, matching the "1"/"0" literals in DbManager's
	 * queries.
	 */
	private int isGroup;
	public ChatBlackList (String peer,int isGroup) {
		this.peer=peer;
		this.isGroup=isGroup;
	}
	public String getPeer() {
		return peer;
	}
	public void setPeer(String peer) {
		this.peer = peer;
	}
	public int getIsGroup() {
		return isGroup;
	}
	public void setIsGroup(int isGroup) {
		this.isGroup = isGroup;
	}
}
