// Stands in for the aSmack fork's org.jivesoftware.smack.RosterEntry (with the fork's head_pic).
package org.jivesoftware.smack;

public class RosterEntry {
	private final String user;
	private final String name;
	private final String headPic;

	RosterEntry(String user, String name, String headPic) {
		this.user = user;
		this.name = name;
		this.headPic = headPic;
	}

	/** The bare JID. */
	public String getUser() { return user; }

	public String getName() { return name; }

	public String getHead_pic() { return headPic; }
}
