// Stands in for the aSmack fork's org.jivesoftware.smack.Roster.
package org.jivesoftware.smack;

import static org.jivesoftware.smack.util.StringUtils.parseBareAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;

/** The user's contact list (jabber:iq:roster) and the latest presence of each other user, by bare JID. */
public class Roster {
	static final String NAMESPACE = "jabber:iq:roster";

	/** A roster query: empty as a request, with the items in the result. */
	static class RosterIQ extends IQ {
		final List<RosterEntry> items = new ArrayList<>();

		@Override
		public String getChildElementXML() {
			return "<query xmlns='" + NAMESPACE + "'/>";
		}
	}

	private final Connection connection;
	private final Map<String, RosterEntry> entries = new LinkedHashMap<>();
	private final Map<String, Presence> presences = new ConcurrentHashMap<>();
	private final List<RosterListener> listeners = new CopyOnWriteArrayList<>();

	Roster(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(p -> handleRoster((RosterIQ) p), new PacketTypeFilter(RosterIQ.class));
		connection.addPacketListener(p -> handlePresence((Presence) p), new PacketTypeFilter(Presence.class));
	}

	/** Asks the server for the roster again; the answer updates the entries and fires the listeners. */
	public void reload() {
		if (!connection.isAuthenticated()) throw new IllegalStateException("Not logged in to server.");
		connection.sendPacket(new RosterIQ());
	}

	public void addRosterListener(RosterListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public synchronized Collection<RosterEntry> getEntries() {
		return new ArrayList<>(entries.values());
	}

	public synchronized RosterEntry getEntry(String user) {
		return user == null ? null : entries.get(parseBareAddress(user));
	}

	/** The latest presence from that bare JID, or an unavailable presence when none came. */
	public Presence getPresence(String user) {
		// Keeps one presence per bare JID, the latest to arrive; Smack keeps one per resource and
		// returns the available one with the highest priority.
		Presence p = user == null ? null : presences.get(parseBareAddress(user));
		if (p == null) {
			p = new Presence(Presence.Type.unavailable);
			p.setFrom(user);
		}
		return p;
	}

	private void handleRoster(RosterIQ iq) {
		// Only result IQs are read here, so roster pushes of type set change nothing, unlike
		// Smack, which applies them to the entries.
		if (iq.getType() != IQ.Type.RESULT) return;
		List<String> added = new ArrayList<>(), updated = new ArrayList<>(), deleted = new ArrayList<>();
		synchronized (this) {
			Set<String> stale = new HashSet<>(entries.keySet());
			for (RosterEntry e : iq.items) {
				(entries.put(e.getUser(), e) == null ? added : updated).add(e.getUser());
				stale.remove(e.getUser());
			}
			for (String user : stale) {
				entries.remove(user);
				deleted.add(user);
			}
		}
		for (RosterListener l : listeners) {
			try {
				if (!added.isEmpty()) l.entriesAdded(added);
				if (!updated.isEmpty()) l.entriesUpdated(updated);
				if (!deleted.isEmpty()) l.entriesDeleted(deleted);
			} catch (RuntimeException e) {
				System.err.println("Smack: roster listener failed: " + e);
				e.printStackTrace();
			}
		}
	}

	private void handlePresence(Presence presence) {
		String bare = parseBareAddress(presence.getFrom());
		if (bare == null || bare.equals(parseBareAddress(connection.getUser()))) return;
		// Subscription requests are dropped here; Smack answers them by its subscription mode.
		if (presence.getType() != Presence.Type.available && presence.getType() != Presence.Type.unavailable) return;
		presences.put(bare, presence);
		for (RosterListener l : listeners) {
			try {
				l.presenceChanged(presence);
			} catch (RuntimeException e) {
				System.err.println("Smack: roster listener failed: " + e);
				e.printStackTrace();
			}
		}
	}
}
