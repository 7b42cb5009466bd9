// Stands in for the aSmack fork's org.jivesoftware.smack.RosterListener.
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public interface RosterListener {
	void entriesAdded(Collection<String> addresses);

	void entriesUpdated(Collection<String> addresses);

	void entriesDeleted(Collection<String> addresses);

	void presenceChanged(Presence presence);
}
