// Stands in for the aSmack fork's org.jivesoftware.smack.packet.Presence.
package org.jivesoftware.smack.packet;

public class Presence extends Packet {
	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
	}

	public enum Mode {
		chat, available, away, xa, dnd
	}

	private Type type;
	private Mode mode;

	public Presence(Type type) {
		setType(type);
	}

	public Type getType() { return type; }

	/**
	 * Null becomes available in this stub, while Smack's Presence.setType rejects null with an
	 * exception.
	 */
	public void setType(Type type) { this.type = type == null ? Type.available : type; }

	public Mode getMode() { return mode; }

	public void setMode(Mode mode) { this.mode = mode; }

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder("<presence").append(attributesXML());
		if (type != Type.available) sb.append(" type='").append(type).append('\'');
		sb.append('>');
		if (mode != null && mode != Mode.available) sb.append("<show>").append(mode).append("</show>");
		return sb.append(extensionsXML()).append("</presence>").toString();
	}

	/** "available", or "available: away" when a mode is set. */
	@Override
	public String toString() {
		return mode == null ? type.name() : type.name() + ": " + mode.name();
	}
}
