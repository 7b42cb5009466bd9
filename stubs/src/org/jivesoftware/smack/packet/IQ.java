// Stands in for the aSmack fork's org.jivesoftware.smack.packet.IQ.
package org.jivesoftware.smack.packet;

import java.util.Locale;

/** An info/query stanza; subclasses give the child element. */
public abstract class IQ extends Packet {
	public enum Type {
		GET, SET, RESULT, ERROR;

		/** Lower-case name, null or unknown gives null. */
		public static Type fromString(String s) {
			if (s == null) return null;
			try {
				return valueOf(s.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		@Override
		public String toString() { return name().toLowerCase(Locale.ROOT); }
	}

	private Type type = Type.GET;

	public Type getType() { return type; }

	public void setType(Type type) { this.type = type == null ? Type.GET : type; }

	/** The child element's XML, or null for none. */
	public abstract String getChildElementXML();

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder("<iq").append(attributesXML()).append(" type='").append(type).append("'>");
		String child = getChildElementXML();
		if (child != null) sb.append(child);
		if (getError() != null) sb.append(getError().toXML());
		return sb.append("</iq>").toString();
	}

	/** An empty result to a request: same id, to and from swapped. */
	public static IQ createResultIQ(final IQ request) {
		// Any request type is answered here; Smack throws IllegalArgumentException unless it is
		// get or set.
		IQ result = new IQ() {
			@Override
			public String getChildElementXML() { return null; }
		};
		result.setType(Type.RESULT);
		result.setPacketID(request.getPacketID());
		result.setFrom(request.getTo());
		result.setTo(request.getFrom());
		return result;
	}
}
