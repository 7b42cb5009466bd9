/*
 * Represents one stored chat message whose file metadata is packed into the body; the getters
 * split that body on demand instead of keeping separate fields.
 */
package com.gardavik.api;

import com.shizhefei.db.annotations.Id;

/**
 * Stored chat message. A file message's body is url;preview;path (a voice url;seconds;path, a
 * location url;preview;path;lng;lat;address).
 */
public class ChatMessage {
	@Id
	private int id;
	private int type;
	private int status;
	/**
	 * The tests read 1 for a group message and 0 for a one-to-one message.
	 */
	private int isGroup;
	private String fromId;
	private String toId;
	private long timestamp;
	private String msgId;
	private String body;
	private String nick;
	private String headIcon;
	private double lng;
	private double lat;
	/**
	 * Not a constructor argument; GroupTest expects the sender's full address, including its
	 * resource, on group messages.
	 */
	private String senderId;
	private String properties;

	public ChatMessage(int type, int status, int isGroup, String fromId, String toId, long timestamp,
			String msgId, String body, String nick, String headIcon, double lng, double lat) {
		this.type = type;
		this.status = status;
		this.isGroup = isGroup;
		this.fromId = fromId;
		this.toId = toId;
		this.timestamp = timestamp;
		this.msgId = msgId;
		this.body = body;
		this.nick = nick;
		this.headIcon = headIcon;
		this.lng = lng;
		this.lat = lat;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getIsGroup() {
		return isGroup;
	}
	public String getFromId() {
		return fromId;
	}
	public String getToId() {
		return toId;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getNick() {
		return nick;
	}
	public String getHeadIcon() {
		return headIcon;
	}
	public double getLng() {
		return lng;
	}
	public double getLat() {
		return lat;
	}
	public String getSenderId() {
		return senderId;
	}
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	// The body's second ';' field: a preview url, or a voice's seconds.
	public String getPreviewURL() {
		return bodyField(1);
	}

	// The body's third ';' field: the local file path.
	public String getLocalPath() {
		return bodyField(2);
	}

	private String bodyField(int index) {
		if (body == null) {
			return null;
		}
		// The limit -1 keeps trailing empty fields: "u;p;" gives ["u","p",""], so index 2 yields
		// "", whereas the default split would drop that field and yield null.
		String[] fields = body.split(";", -1);
		// A body with fewer fields, such as the plain text "hi", gives null for both getPreviewURL
		// and getLocalPath.
		return fields.length > index ? fields[index] : null;
	}
}
