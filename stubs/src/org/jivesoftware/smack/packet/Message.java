// Stands in for the aSmack fork's org.jivesoftware.smack.packet.Message (with the fork's control type and getDelay()).
package org.jivesoftware.smack.packet;

import static org.jivesoftware.smack.util.StringUtils.escapeForXML;

import java.util.Calendar;

public class Message extends Packet {
	public enum Type {
		normal, chat, groupchat, headline, error, control;

		/** Null or unknown gives normal. */
		public static Type fromString(String s) {
			try {
				return s == null ? normal : valueOf(s);
			} catch (IllegalArgumentException e) {
				return normal;
			}
		}
	}

	/** The fork's XEP-0203 delay: when the message was first sent. */
	public static class Delay {
		private final Calendar sendTime;

		public Delay(Calendar sendTime) {
			this.sendTime = sendTime;
		}

		public Calendar getSend_time() { return sendTime; }
	}

	private Type type = Type.normal;
	private String body;
	private Delay delay;

	public Message() {
	}

	public Message(String to, Type type) {
		setTo(to);
		setType(type);
	}

	public Type getType() { return type; }

	/**
	 * Null falls back to normal in this stub, while Smack's Message.setType throws
	 * IllegalArgumentException for null.
	 */
	public void setType(Type type) { this.type = type == null ? Type.normal : type; }

	public String getBody() { return body; }

	public void setBody(String body) { this.body = body; }

	public Delay getDelay() { return delay; }

	public void setDelay(Delay delay) { this.delay = delay; }

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder("<message").append(attributesXML());
		if (type != Type.normal) sb.append(" type='").append(type).append('\'');
		sb.append('>');
		if (body != null) sb.append("<body>").append(escapeForXML(body)).append("</body>");
		return sb.append(extensionsXML()).append("</message>").toString();
	}
}
