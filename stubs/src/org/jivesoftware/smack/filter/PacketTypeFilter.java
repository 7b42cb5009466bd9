// Stands in for the aSmack fork's org.jivesoftware.smack.filter.PacketTypeFilter.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Accepts packets that are instances of the class (subclasses too). */
public class PacketTypeFilter implements PacketFilter {
	private final Class<?> packetType;

	public PacketTypeFilter(Class<?> packetType) {
		if (!Packet.class.isAssignableFrom(packetType)) throw new IllegalArgumentException("Packet type must be a sub-class of Packet.");
		this.packetType = packetType;
	}

	@Override
	public boolean accept(Packet packet) {
		return packetType.isInstance(packet);
	}
}
