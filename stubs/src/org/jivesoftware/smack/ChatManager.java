// Stands in for the aSmack fork's org.jivesoftware.smack.ChatManager.
package org.jivesoftware.smack;

import static org.jivesoftware.smack.util.StringUtils.parseBareAddress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/** Makes chats and hands incoming chat messages to the listeners of the chat with their sender. */
public class ChatManager {
	private final Connection connection;
	private final Map<String, Chat> chats = new ConcurrentHashMap<>();

	ChatManager(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(p -> {
			Message m = (Message) p;
			// Messages with no matching chat are dropped; Smack would instead create a chat.
			Chat chat = m.getType() == Message.Type.chat && m.getFrom() != null ? chats.get(parseBareAddress(m.getFrom())) : null;
			if (chat != null) {
				for (MessageListener l : chat.listeners) l.processMessage(chat, m);
			}
		}, new PacketTypeFilter(Message.class));
	}

	Connection getConnection() { return connection; }

	public Chat createChat(String userJID, MessageListener listener) {
		Chat chat = new Chat(this, userJID);
		chat.addMessageListener(listener);
		chats.put(parseBareAddress(userJID), chat);
		return chat;
	}
}
