package com.gardavik.util.paser.iq.model.group;

/**
 * One group of a himgroupchat:group:search reply.
 */
public class HIMGroup {
	private String groupName;
	private String groupType;
	private String nick;
	private String owner;
	private String headIcon;
	/**
	 * memberCount and callerAdminFlag stay the reply's text, e.g. "3" and "1". Nothing here checks
	 * or converts them.
	 */
	private String memberCount;
	private String callerAdminFlag;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getHeadIcon() {
		return headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public String getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(String memberCount) {
		this.memberCount = memberCount;
	}

	public String getCallerAdminFlag() {
		return callerAdminFlag;
	}

	public void setCallerAdminFlag(String callerAdminFlag) {
		this.callerAdminFlag = callerAdminFlag;
	}
}
