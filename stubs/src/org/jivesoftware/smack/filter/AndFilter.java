// Stands in for the aSmack fork's org.jivesoftware.smack.filter.AndFilter.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Accepts a packet when every filter accepts it. */
public class AndFilter implements PacketFilter {
	private final PacketFilter[] filters;

	public AndFilter(PacketFilter... filters) {
		this.filters = filters.clone();
	}

	@Override
	public boolean accept(Packet packet) {
		for (PacketFilter f : filters) {
			if (!f.accept(packet)) return false;
		}
		return true;
	}
}
