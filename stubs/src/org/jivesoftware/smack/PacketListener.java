// Stands in for the aSmack fork's org.jivesoftware.smack.PacketListener.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {
	void processPacket(Packet packet);
}
