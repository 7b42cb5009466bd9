/*
 * Exercises one-to-one chat on the local ChatServer through ChatTestBase's helpers. It covers
 * login outcomes and conflicts, relogin and logout, text, raw and control messages, roster-backed
 * friends with live presence, offline delivery, the block list and the profile service. Each test
 * logs users in with loginFirst or loginOther and then waits for recorded callback strings such as
 * "status 10" instead of sleeping, because delivery happens on other threads and on the main
 * looper.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Login, chat, friends and offline delivery against the server stand-in. */
public class ChatOverXmppTest extends ChatTestBase {

	@Test
	public void loginReportsOkAndConflict() throws Exception {
		startServer();
		Recorder first = new Recorder();
		ChatApi api = loginFirst("alice", "pwalice", first);
		awaitEvent(first, "status 10");
		assertTrue(api.isXmppAvailable());
		assertTrue(api.isDbReady());
		// A bare id gains the server's domain: bob becomes bob@localhost.
		assertEquals("bob@localhost", api.getJid("bob"));

		Recorder second = new Recorder();
		ChatApi again = loginOther("alice", second);
		awaitEvent(second, "status 10");
		awaitEvent(first, "status 11");
		assertFalse(api.isXmppAvailable());
		assertTrue(again.isXmppAvailable());
	}

	@Test
	public void wrongPasswordAndNoServerReport12AndSendsAreStoredAsFailed() throws Exception {
		Recorder none = new Recorder();
		ChatApi api = loginFirst("alice", "pwalice", none);
		// No server is running yet, so the login ends with status 12.
		awaitEvent(none, "status 12");
		assertFalse(api.isXmppAvailable());
		// While offline the send returns false but the message is still stored with
		// MESSAGE_STATE_SEND_FAIL; the lookup takes the peer's id first and one's own second.
		assertFalse(api.sendnSaveMessage(ChatApi.MESSAGE_TYPE_TEXT, false, "bob", "unsent", "Bob", 0, "", null, 0, 0));
		ChatMessage failed = api.getVtcMessages("bob", "alice").get(0);
		assertEquals("unsent", failed.getBody());
		assertEquals(ChatApi.MESSAGE_STATE_SEND_FAIL, failed.getStatus());

		startServer();
		Recorder wrong = new Recorder();
		ChatApi other = loginOther("bob", wrong);
		awaitEvent(wrong, "status 10");
		other.logout();
		Recorder refused = new Recorder();
		ChatApi bad = loginOther("bob", "wrong", refused);
		awaitEvent(refused, "status 12");
		assertFalse(bad.isXmppAvailable());
		// A refused login must also close its stream, which the server's connection count
		// returning to 0 shows.
		await("the refused stream closed", () -> server.connections() == 0);
	}

	@Test
	public void logoutClosesAndReloginBroadcastLogsInAgain() throws Exception {
		startServer();
		Recorder rec = new Recorder();
		ChatApi api = loginFirst("alice", "pwalice", rec);
		awaitEvent(rec, "status 10");
		rec.events.clear();

		// The relogin broadcast drops the connection and asks for a new service start; that start
		// is replayed by hand as in loginFirst, this time with startId 2.
		ctx.sendBroadcast(new Intent(VtcReceiver.XMPP_RELOGIN_ACTION));
		idle();
		assertFalse(api.isXmppAvailable());
		Intent restart = shadowOf(ctx).getNextStartedService();
		Robolectric.buildService(XMPPservice.class, restart).create().startCommand(0, 2);
		awaitEvent(rec, "status 10");
		assertTrue(api.isXmppAvailable());
		await("alice online", () -> server.isOnline("alice"));

		api.logout();
		assertFalse(api.isXmppAvailable());
		assertFalse(api.isDbReady());
		// logout also closes the store, so stored counts read 0 afterwards.
		assertEquals(0, api.getVtcMessagesCount("bob", "alice"));
		await("alice gone", () -> !server.isOnline("alice"));
	}

	@Test
	public void textArrivesStoredWithUnreadCountAndReceipt() throws Exception {
		loginAll(false);

		// The last two arguments are longitude and latitude; 3.0 and 4.0 survive into both bob's
		// callback and his stored copy.
		assertTrue(alice.sendMessage(ChatApi.MESSAGE_TYPE_TEXT, "bob", "hello bob", "Bob", 0, "hb", null, 3.0, 4.0));
		assertTrue(alice.sendnSaveMessage(ChatApi.MESSAGE_TYPE_TEXT, false, "bob", "second", "Bob", 0, "hb", null, 0, 0));
		await("two messages", () -> b.messages.size() == 2);
		ChatMessage in = b.messages.get(0);
		assertEquals("alice", in.getFromId());
		assertEquals("bob", in.getToId());
		assertEquals("hello bob", in.getBody());
		assertEquals("Nick alice", in.getNick());
		assertEquals(0, in.getIsGroup());
		assertEquals(3.0, in.getLng(), 0);

		List<ChatMessage> stored = bob.getVtcMessages("alice", "bob");
		assertEquals(2, stored.size());
		// The test does not fix the stored order, so it picks the message by its body.
		ChatMessage first = stored.get(0).getBody().equals("hello bob") ? stored.get(0) : stored.get(1);
		assertEquals(3.0, first.getLng(), 0);
		assertEquals(4.0, first.getLat(), 0);
		// Two unread arrivals give the recent session an unread count of 2, and its message is the
		// latest one, "second".
		assertEquals(2, bob.getRecentSessions().get(0).data.getUnreadCount());
		assertEquals("second", bob.getRecentSessions().get(0).message.getBody());
		assertEquals(2, alice.getVtcMessages("bob", "alice").size());
		// The receipt shows only in the CHATSMK log tag, so the test polls Robolectric's captured
		// log for it.
		await("receipt", () -> ShadowLog.getLogsForTag("CHATSMK").stream()
				.anyMatch(l -> l.msg.startsWith("onReceiptReceived:bob@localhost")));
	}

	@Test
	public void rawAndControlMessagesReachTheirCallbacks() throws Exception {
		loginAll(false);

		Map<String, String> props = new HashMap<String, String>();
		props.put("kind", "card");
		assertTrue(alice.sendMessage("bob", "raw body", props));
		assertTrue(alice.sendControlMessage("bob", "offer", new HashMap<String, String>()));
		awaitEvent(b, "raw raw body");
		awaitEvent(b, "control offer");
		assertTrue(b.raws.get(0).getProperties().contains("\"kind\":\"card\""));
		// Neither message reaches onMessage, and only one of the two is in each side's
		// getAllMessages list.
		assertEquals(1, bob.getAllMessages("alice").size());
		assertEquals(1, alice.getAllMessages("bob").size());
		assertTrue(b.messages.isEmpty());
	}

	@Test
	public void friendsComeFromTheRosterWithLiveStatus() throws Exception {
		startServer();
		ChatApi alice = loginFirst("alice", "pwalice", a);
		awaitEvent(a, "status 10");
		List<ChatFriend> friends = alice.getFriendsFromRoster();
		assertEquals(1, friends.size());
		assertEquals("bob@localhost", friends.get(0).getFriendId());
		assertEquals("Nick bob", friends.get(0).getNick());
		assertEquals("head-bob", friends.get(0).getHeadIcon());
		// bob is not logged in, so his roster presence is "unavailable". Friends come back with
		// full addresses, while lookups also accept bare ids; carol is not a friend, so she is
		// rejected.
		assertEquals("unavailable", friends.get(0).getStatus());
		assertEquals("Nick bob", alice.getFriendNickName("bob"));
		assertEquals("bob@localhost", alice.getFriend("bob").getFriendId());
		assertTrue(alice.isMyFrined("bob"));
		assertFalse(alice.isMyFrined("carol@localhost"));

		a.events.clear();
		loginOther("bob", b);
		// bob's login fires alice's roster callback with friends unchanged and presence changed;
		// after that both the roster and the stored friend list read "available".
		awaitEvent(a, "roster false true");
		assertEquals("available", alice.getStatusFromRoster("bob@localhost"));
		assertEquals("available", alice.getFriendsFromDb().get(0).getStatus());
	}

	@Test
	public void blockedPeerIsDroppedAndOfflineMessageArrivesWithItsDelay() throws Exception {
		startServer();
		ChatApi alice = loginFirst("alice", "pwalice", a);
		awaitEvent(a, "status 10");
		// bob is not logged in yet, so the server holds this message for him.
		assertTrue(alice.sendMessage(ChatApi.MESSAGE_TYPE_TEXT, "bob", "while away", "Bob", 0, "", null, 0, 0));
		Thread.sleep(50);
		long beforeLogin = System.currentTimeMillis();

		ChatApi bob = loginOther("bob", b);
		awaitEvent(b, "status 10");
		await("offline message", () -> b.messages.size() == 1);
		assertEquals("while away", b.messages.get(0).getBody());
		// The timestamp predates bob's login, so it comes from the message's delay stamp and not
		// from its arrival time.
		assertTrue(b.messages.get(0).getTimestamp() < beforeLogin);

		bob.addBlackList("alice");
		alice.sendMessage(ChatApi.MESSAGE_TYPE_TEXT, "bob", "blocked", "Bob", 0, "", null, 0, 0);
		// While alice is blocked there is nothing to wait for, so a fixed 300 ms gives the blocked
		// message time to arrive and be dropped; the count of 2, not 3, after "after" proves the
		// drop.
		Thread.sleep(300);
		bob.removeBlackList("alice");
		alice.sendMessage(ChatApi.MESSAGE_TYPE_TEXT, "bob", "after", "Bob", 0, "", null, 0, 0);
		await("after", () -> b.messages.size() == 2);
		assertEquals("after", b.messages.get(1).getBody());
	}

	@Test
	public void profileChangeAsksTheHttpService() throws Exception {
		startServer();
		ChatApi alice = loginFirst("alice", "pwalice", a);
		awaitEvent(a, "status 10");
		// The answer arrives through the OperateCallback: "ok" for a known user, and "fail
		// network:404" for a user the HTTP service does not know.
		alice.myProfileChanged(a);
		awaitEvent(a, "ok");

		Recorder n = new Recorder();
		ChatApi nobody = loginOther("nobody", n);
		awaitEvent(n, "status 12");
		nobody.myProfileChanged(n);
		awaitEvent(n, "fail network:404");
	}
}
