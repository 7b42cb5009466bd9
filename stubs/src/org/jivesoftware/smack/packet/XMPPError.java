// Stands in for the aSmack fork's org.jivesoftware.smack.packet.XMPPError.
package org.jivesoftware.smack.packet;

import static org.jivesoftware.smack.util.StringUtils.escapeForXML;

import java.util.Map;

/** A stanza error: legacy code, type (cancel, auth, modify, wait, continue), condition and text. */
public class XMPPError {
	public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private static final Map<String, Integer> CODES = Map.ofEntries(Map.entry("bad-request", 400),
			Map.entry("not-authorized", 401), Map.entry("forbidden", 403), Map.entry("item-not-found", 404),
			Map.entry("recipient-unavailable", 404), Map.entry("not-allowed", 405), Map.entry("not-acceptable", 406),
			Map.entry("registration-required", 407), Map.entry("conflict", 409),
			Map.entry("internal-server-error", 500), Map.entry("feature-not-implemented", 501),
			Map.entry("service-unavailable", 503), Map.entry("remote-server-timeout", 504));

	private final int code;
	private final String type;
	private final String condition;
	private final String message;

	/** code 0 with a known condition takes that condition's legacy code. */
	public XMPPError(int code, String type, String condition, String message) {
		this.code = code == 0 && condition != null ? CODES.getOrDefault(condition, 0) : code;
		this.type = type;
		this.condition = condition;
		this.message = message;
	}

	public int getCode() { return code; }

	/**
	 * The type is a free string in this stub; Smack's XMPPError.getType returns its XMPPError.Type
	 * enum.
	 */
	public String getType() { return type; }

	public String getCondition() { return condition; }

	public String getMessage() { return message; }

	public String toXML() {
		StringBuilder sb = new StringBuilder("<error");
		if (code > 0) sb.append(" code='").append(code).append('\'');
		if (type != null) sb.append(" type='").append(escapeForXML(type)).append('\'');
		sb.append('>');
		if (condition != null) sb.append('<').append(condition).append(" xmlns='" + NAMESPACE + "'/>");
		if (message != null) sb.append("<text xmlns='" + NAMESPACE + "'>").append(escapeForXML(message)).append("</text>");
		return sb.append("</error>").toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (condition != null) sb.append(condition);
		sb.append('(').append(code).append(')');
		if (message != null) sb.append(' ').append(message);
		return sb.toString();
	}
}
