// Stands in for the aSmack fork's org.jivesoftware.smack.packet.Packet.
package org.jivesoftware.smack.packet;

import static org.jivesoftware.smack.util.StringUtils.escapeForXML;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Base of the stanzas: id, to, from, error, extensions and Jive properties. */
public abstract class Packet {
	public static final String PROPERTIES_NAMESPACE = "http://www.jivesoftware.com/xmlns/xmpp/properties";
	private static final String PREFIX = randomPrefix();
	private static final AtomicLong COUNTER = new AtomicLong();

	private String packetID;
	private String to;
	private String from;
	private XMPPError error;
	private final List<PacketExtension> extensions = new CopyOnWriteArrayList<>();
	private final Map<String, Object> properties = new LinkedHashMap<>();

	private static String randomPrefix() {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random r = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
		return sb.append('-').toString();
	}

	public static String nextID() {
		return PREFIX + COUNTER.getAndIncrement();
	}

	/** The id; one is generated on first use when none was set. */
	public synchronized String getPacketID() {
		if (packetID == null) packetID = nextID();
		return packetID;
	}

	public synchronized void setPacketID(String packetID) { this.packetID = packetID; }

	public String getTo() { return to; }

	public void setTo(String to) { this.to = to; }

	public String getFrom() { return from; }

	public void setFrom(String from) { this.from = from; }

	public XMPPError getError() { return error; }

	public void setError(XMPPError error) { this.error = error; }

	public void addExtension(PacketExtension extension) { if (extension != null) extensions.add(extension); }

	public PacketExtension getExtension(String namespace) { return getExtension(null, namespace); }

	/** The first extension with this namespace and (unless null) this element name. */
	public PacketExtension getExtension(String elementName, String namespace) {
		if (namespace == null) return null;
		for (PacketExtension ext : extensions) {
			if ((elementName == null || elementName.equals(ext.getElementName())) && namespace.equals(ext.getNamespace())) return ext;
		}
		return null;
	}

	/**
	 * Any value is stored in this stub; Smack's setProperty throws IllegalArgumentException unless
	 * the value is Serializable.
	 */
	public synchronized void setProperty(String name, Object value) { properties.put(name, value); }

	public synchronized Object getProperty(String name) { return properties.get(name); }

	public synchronized Collection<String> getPropertyNames() { return new ArrayList<>(properties.keySet()); }

	public abstract String toXML();

	/** " id='..' to='..' from='..'" for the opening tag. */
	protected String attributesXML() {
		StringBuilder sb = new StringBuilder();
		sb.append(" id='").append(escapeForXML(getPacketID())).append('\'');
		if (to != null) sb.append(" to='").append(escapeForXML(to)).append('\'');
		if (from != null) sb.append(" from='").append(escapeForXML(from)).append('\'');
		return sb.toString();
	}

	/** Extensions, then the properties element (all values as type string), then the error. */
	protected String extensionsXML() {
		StringBuilder sb = new StringBuilder();
		for (PacketExtension ext : extensions) sb.append(ext.toXML());
		synchronized (this) {
			if (!properties.isEmpty()) {
				sb.append("<properties xmlns='" + PROPERTIES_NAMESPACE + "'>");
				for (Map.Entry<String, Object> e : properties.entrySet()) {
					// Every value is written as type 'string' through String.valueOf in this stub,
					// while Smack tags integer, long, float, double, boolean and string values by
					// their type and serializes other objects as java-object.
					sb.append("<property><name>").append(escapeForXML(e.getKey())).append("</name><value type='string'>")
							.append(escapeForXML(String.valueOf(e.getValue()))).append("</value></property>");
				}
				sb.append("</properties>");
			}
		}
		// The error is written here, after the properties; Smack's getExtensionsXML writes only
		// extensions and properties, and the error is added by the stanza's own toXML.
		if (error != null) sb.append(error.toXML());
		return sb.toString();
	}
}
