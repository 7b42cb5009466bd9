// Stands in for the aSmack fork's org.jivesoftware.smackx.receipts.DeliveryReceiptManager (with the fork's getWeakRefConnection()).
package org.jivesoftware.smackx.receipts;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/** One per connection: reports received receipts and, when enabled, answers receipt requests. */
public class DeliveryReceiptManager implements PacketListener {
	private static final Map<Connection, DeliveryReceiptManager> INSTANCES = new WeakHashMap<>();

	private final WeakReference<Connection> weakRefConnection;
	private final List<ReceiptReceivedListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean autoReceipts;

	/**
	 * Only the packet listener is registered here, so this stub never announces the receipts
	 * feature through service discovery, unlike Smack, whose manager constructor adds the
	 * urn:xmpp:receipts feature for the connection.
	 */
	private DeliveryReceiptManager(Connection connection) {
		weakRefConnection = new WeakReference<>(connection);
		connection.addPacketListener(this, new PacketTypeFilter(Message.class));
	}

	public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
		return INSTANCES.computeIfAbsent(connection, DeliveryReceiptManager::new);
	}

	public WeakReference<Connection> getWeakRefConnection() { return weakRefConnection; }

	/** From now on each incoming message with a receipt request is answered with a receipt for its id. */
	public void enableAutoReceipts() { autoReceipts = true; }

	public void addReceiptReceivedListener(ReceiptReceivedListener listener) {
		if (listener != null) listeners.add(listener);
	}

	@Override
	public void processPacket(Packet packet) {
		PacketExtension received = packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
		if (received instanceof DeliveryReceipt) {
			for (ReceiptReceivedListener l : listeners) l.onReceiptReceived(packet.getFrom(), packet.getTo(), ((DeliveryReceipt) received).getId());
		}
		Connection connection = weakRefConnection.get();
		if (autoReceipts && packet.getError() == null && packet.getFrom() != null && connection != null && connection.isConnected()
				&& packet.getExtension(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE) != null) {
			Message ack = new Message(packet.getFrom(), Message.Type.normal);
			ack.addExtension(new DeliveryReceipt(packet.getPacketID()));
			connection.sendPacket(ack);
		}
	}
}
