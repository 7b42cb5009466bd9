// Stands in for the aSmack fork's org.jivesoftware.smack.Chat (with the fork's sendMessage(Message, boolean)).
package org.jivesoftware.smack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/** A one-to-one conversation with a participant. */
public class Chat {
	private final ChatManager chatManager;
	private final String participant;
	final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

	Chat(ChatManager chatManager, String participant) {
		this.chatManager = chatManager;
		this.participant = participant;
	}

	public void addMessageListener(MessageListener listener) {
		if (listener != null) listeners.add(listener);
	}

	/** Sends the message as type chat to the participant, with a receipt request when asked; returns its id. */
	public String sendMessage(Message message, boolean requestReceipt) throws XMPPException {
		message.setTo(participant);
		message.setType(Message.Type.chat);
		if (requestReceipt && message.getExtension("request", DeliveryReceiptRequest.NAMESPACE) == null) {
			message.addExtension(new DeliveryReceiptRequest());
		}
		try {
			chatManager.getConnection().sendPacket(message);
		} catch (IllegalStateException e) {
			throw new XMPPException(e.getMessage(), e);
		}
		return message.getPacketID();
	}
}
