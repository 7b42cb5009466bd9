/*
 * Holder of public string fields that HimAddFirendIQProvider fills from a friend-add query.
 */
package com.gardavik.util.paser.iq.model.friend;

public class HIMAddFirend {

	public String jid;//jid 
	public String group;//分组名 
	public String nick;
	public String comment;
	public String timestamp;
	public String from;
	public String status;
	public String headIcon;
	
}
