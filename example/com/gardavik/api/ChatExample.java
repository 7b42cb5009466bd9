/*
 * Runs a two-user chat end to end under Robolectric. A ChatServer on port 5222 is seeded with
 * alice and bob as friends. alice logs in through the ChatApi singleton and the XMPPservice start
 * that her login records; bob logs in through his own ChatApi and XMPPsession. User prints every
 * login, message and roster callback, and its online flag lets waitFor block until each login
 * succeeds. Once alice's text is in bob's store, the test prints alice's roster, bob's stored
 * messages and his recent sessions, and the finally block stops the server even when a step fails.
 */
package com.gardavik.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gardavik.chat.XMPPsession;
import com.gardavik.server.ChatServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: two friends log in to the server stand-in, one sends the other a text,
 * and each prints what its callbacks received, its friends with presence and the stored talk.
 * Robolectric is the Android host; this class does only the host's part.
 * Run: mvn -B -q test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

	/**
	 * One object per user is both the BaseApi identity handed to ChatApi and the receiver of three
	 * callback kinds; uploadFile always answers onFailure, so file messages cannot get an upload
	 * here.
	 */
	static class User implements BaseApi, ChatApi.LoginCallback, ChatApi.MessageCallback, ChatApi.RosterCallback {
		final String id;
		/**
		 * volatile so that waitFor, polling on the test thread, sees a value written by whichever
		 * thread delivers onStatus.
		 */
		volatile boolean online;

		User(String id) {
			this.id = id;
		}
		public String getMyId() { return id; }
		public String getMyNick() { return id.toUpperCase(); }
		public String getMyPortrait() { return "http://pics/" + id + ".png"; }
		public void uploadFile(int uploadType, String path, OperateFileCallback cb) { cb.onFailure("no uploads here"); }
		public void onStatus(int status) {
			System.out.println(id + ": login status " + status);
			// Any status other than LOGIN_XMPP_OK sets online to false, so a later failure or
			// conflict status clears it.
			online = status == ChatApi.LOGIN_XMPP_OK;
		}
		public void onMessage(ChatMessage msg) {
			System.out.println(id + ": message from " + msg.getFromId() + ": " + msg.getBody());
		}
		public void onRosterChanged(boolean friendChanged, boolean presenceChanged) {
			System.out.println(id + ": roster changed (friends " + friendChanged + ", presence " + presenceChanged + ")");
		}
		/**
		 * The test registers these before login, so the login status reaches onStatus; waitFor
		 * depends on that.
		 */
		void listen(ChatApi api) {
			api.setLoginCallback(this);
			api.setMessageCallback(this);
			api.setRosterCallback(this);
		}
	}

	@Test
	public void twoFriendsChat() throws Exception {
		ChatServer server = new ChatServer(5222);
		server.addUser("alice", "secret-a", "Alice", "http://pics/alice.png");
		server.addUser("bob", "secret-b", "Bob", "http://pics/bob.png");
		server.addFriends("alice", "bob");
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		try {
			User alice = new User("alice");
			ChatApi aliceApi = ChatApi.getInstance(app, alice);
			alice.listen(aliceApi);
			aliceApi.login("alice", "secret-a", "127.0.0.1");
			// Robolectric only records a started service, so the recorded Intent is fetched and
			// XMPPservice is created and started by hand with flags 0 and startId 1; its start
			// command runs the XMPP login.
			Intent started = shadowOf(app).getNextStartedService();
			Robolectric.buildService(XMPPservice.class, started).create().startCommand(0, 1);
			waitFor(() -> alice.online);

			User bob = new User("bob");
			// bob's ChatApi is built directly rather than through getInstance, so the two users
			// hold separate ChatApi objects; his XMPPsession must be set before login, and
			// asyncLogin connects without any service.
			ChatApi bobApi = new ChatApi(app, bob);
			XMPPsession bobSession = new XMPPsession(bobApi);
			bobApi.setXMPPSession(bobSession);
			bob.listen(bobApi);
			bobApi.login("bob", "secret-b", "127.0.0.1");
			bobSession.asyncLogin();
			waitFor(() -> bob.online);

			aliceApi.sendMessage(ChatApi.MESSAGE_TYPE_TEXT, "bob", "Hello Bob, lunch at noon?", "Bob", 0, "", null, 0, 0);
			// The wait is on bob's stored count, not on his callback, so the prints below run only
			// after the message is in his store.
			waitFor(() -> bobApi.getVtcMessages("alice", "bob").size() == 1);

			for (ChatFriend f : aliceApi.getFriendsFromRoster()) {
				System.out.println("alice's friend " + f.getFriendId() + " (" + f.getNick() + "): " + f.getStatus());
			}
			for (ChatMessage m : bobApi.getVtcMessages("alice", "bob")) {
				System.out.println("bob's store: " + m.getFromId() + " -> " + m.getToId() + ": " + m.getBody());
			}
			for (ChatSessionData s : bobApi.getRecentSessions()) {
				System.out.println("bob's recent session with " + s.data.getWithId() + ", unread " + s.data.getUnreadCount());
			}
		} finally {
			server.stop();
		}
	}

	interface Check {
		boolean done() throws Exception;
	}

	/**
	 * Up to 500 rounds, each idling the main looper so posted callbacks run and then sleeping 20
	 * ms, which is about 10 seconds; the final recheck counts a condition that became true in the
	 * last round.
	 */
	static void waitFor(Check check) throws Exception {
		for (int i = 0; i < 500 && !check.done(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (!check.done()) {
			throw new AssertionError("timed out");
		}
	}
}
