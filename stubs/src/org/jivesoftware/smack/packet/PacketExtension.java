// Stands in for the aSmack fork's org.jivesoftware.smack.packet.PacketExtension.
package org.jivesoftware.smack.packet;

public interface PacketExtension {
	String getElementName();

	String getNamespace();

	String toXML();
}
