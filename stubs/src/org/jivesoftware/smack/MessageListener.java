// Stands in for the aSmack fork's org.jivesoftware.smack.MessageListener.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

public interface MessageListener {
	void processMessage(Chat chat, Message message);
}
