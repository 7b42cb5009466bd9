/*
 * Keeps an XMPP message as it was received, before any typed decoding. The properties text is
 * JSON, which ChatOverXmppTest checks for a "kind":"card" entry. Only the store key can change;
 * the class has no setters, so every other field is fixed by the constructor.
 */
package com.gardavik.api;

import com.shizhefei.db.annotations.Id;

/**
 * Stored message as it came over XMPP, with its properties as JSON text.
 */
public class ChatRawMessage {
	@Id
	private int id;
	private int status;
	private int isGroup;
	private String fromId;
	private String toId;
	private long timestamp;
	private long delay;
	private String msgId;
	private String body;
	private String properties;

	public ChatRawMessage(int status, int isGroup, String fromId, String toId, long timestamp,
			long delay, String msgId, String body, String properties) {
		this.status = status;
		this.isGroup = isGroup;
		this.fromId = fromId;
		this.toId = toId;
		this.timestamp = timestamp;
		this.delay = delay;
		this.msgId = msgId;
		this.body = body;
		this.properties = properties;
	}

	public int getId() {
		return id;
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
	public long getDelay() {
		return delay;
	}
	public String getBody() {
		return body;
	}
	public String getProperties() {
		return properties;
	}
}
