// Stands in for the aSmack fork's org.jivesoftware.smack.Connection.
package org.jivesoftware.smack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/** Listener bookkeeping and packet dispatch shared by connections. */
public abstract class Connection {
	private static final class Registration {
		final PacketListener listener;
		final PacketFilter filter;

		Registration(PacketListener listener, PacketFilter filter) {
			this.listener = listener;
			this.filter = filter;
		}
	}

	private final List<Registration> packetListeners = new CopyOnWriteArrayList<>();
	protected final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

	public abstract void sendPacket(Packet packet);

	public abstract String getUser();

	public abstract String getServiceName();

	public abstract boolean isConnected();

	public abstract boolean isAuthenticated();

	/** The listener gets each received packet its filter accepts (a null filter accepts all). */
	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		if (listener == null) throw new NullPointerException("Packet listener is null.");
		packetListeners.add(new Registration(listener, filter));
	}

	public void removePacketListener(PacketListener listener) {
		packetListeners.removeIf(r -> r.listener == listener);
	}

	public void addConnectionListener(ConnectionListener listener) {
		if (listener != null && !connectionListeners.contains(listener)) connectionListeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/** Hands a received packet to every accepting listener; a throwing filter or listener is logged and skipped. */
	protected void dispatch(Packet packet) {
		for (Registration r : packetListeners) {
			try {
				if (r.filter == null || r.filter.accept(packet)) r.listener.processPacket(packet);
			} catch (Throwable t) {
				System.err.println("Smack: packet listener failed: " + t);
				t.printStackTrace();
			}
		}
	}
}
