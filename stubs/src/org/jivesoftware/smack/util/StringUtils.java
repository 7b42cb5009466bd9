// Stands in for the aSmack fork's org.jivesoftware.smack.util.StringUtils (only the helpers used here).
package org.jivesoftware.smack.util;

public class StringUtils {
	/** Escapes &, <, >, ' and " for XML text and attribute values; null gives null. */
	public static String escapeForXML(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** "user@host/res" -> "user@host"; null gives null. */
	public static String parseBareAddress(String jid) {
		if (jid == null) return null;
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}
}
