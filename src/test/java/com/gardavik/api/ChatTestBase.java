/*
 * Base for the Robolectric chat tests. Before each test it clears the ChatApi singleton by
 * reflection, drops any log callback and points XMPPsession at port 25222; after each test it
 * stops any server that was started. Users log in either the app's way, through the singleton and
 * a replayed XMPPservice start, or directly with their own ChatApi and XMPPsession, so several
 * users share one process. Recorder turns callbacks into strings in synchronized lists, and await
 * polls them while idling the main looper, so tests must wait through await or awaitEvent rather
 * than check right after a call.
 */
package com.gardavik.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gardavik.chat.Log;
import com.gardavik.chat.XMPPsession;
import com.gardavik.server.ChatServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Android host's part for the tests: a fresh ChatApi singleton per test, the service
 * start that login records, the main looper, and the server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
	static final String HOST = "127.0.0.1";
	static final int PORT = 25222;
	protected Application ctx;
	protected ChatServer server;
	protected final Map<String, XMPPsession> sessions = new HashMap<String, XMPPsession>();
	protected final Recorder a = new Recorder(), b = new Recorder(), c = new Recorder();
	protected ChatApi alice, bob, carol;

	@Before
	public void resetSingleton() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Setting the static field to null lets the next getInstance build a ChatApi for this
		// test's user rather than reuse the last test's one.
		Field f = ChatApi.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		Log.logCallback = null;
		// XMPP_PORT is static, so every session created afterwards connects to 25222, where
		// startServer listens.
		XMPPsession.XMPP_PORT = PORT;
	}

	@After
	public void stopServer() {
		// Some tests never start a server, so the field can be null.
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the stand-in with users a, b, c (password "pw"+id); a and b are friends. */
	protected void startServer() throws Exception {
		server = new ChatServer(PORT);
		// Passwords follow "pw"+id, which loginOther's default relies on: bob's is pwbob.
		for (String id : new String[] {"alice", "bob", "carol"}) {
			server.addUser(id, "pw" + id, "Nick " + id, "head-" + id);
		}
		server.addFriends("alice", "bob");
		server.start();
	}

	/** Starts the stand-in and logs in alice (the app's way) and bob, and carol when asked. */
	protected void loginAll(boolean withCarol) throws Exception {
		startServer();
		alice = loginFirst("alice", "pwalice", a);
		bob = loginOther("bob", b);
		carol = withCarol ? loginOther("carol", c) : null;
		// Waiting for "status 10" from every user before clearing means each test starts with all
		// users online and empty event lists.
		for (Recorder r : withCarol ? new Recorder[] {a, b, c} : new Recorder[] {a, b}) {
			awaitEvent(r, "status 10");
			r.events.clear();
		}
	}

	/** A BaseApi of the test's; its upload answers url and preview made from the path. */
	static class TestBase implements BaseApi {
		final String id;
		boolean uploadFails;
		final List<Integer> uploadTypes = Collections.synchronizedList(new ArrayList<Integer>());

		TestBase(String id) {
			this.id = id;
		}
		public String getMyId() {
			return id;
		}
		public String getMyNick() {
			return "Nick " + id;
		}
		public String getMyPortrait() {
			return "head-" + id;
		}
		public void uploadFile(int uploadType, String path, OperateFileCallback cb) {
			uploadTypes.add(uploadType);
			if (uploadFails) {
				cb.onFailure("upload failed");
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			// The url is the path behind a fixed files root, and the preview is the same with
			// "small-" put before the path.
			params.put("url", "http://files/" + path);
			params.put("preview", "http://files/small-" + path);
			cb.onSuccess(params);
		}
	}

	/** Records what a session's callbacks receive. */
	static class Recorder implements ChatApi.LoginCallback, ChatApi.MessageCallback, ChatApi.RawMessageCallback,
			ChatApi.NoticeCallback, ChatApi.RosterCallback, BaseApi.OperateCallback, BaseApi.OperateFileCallback {
		/**
		 * The lists are synchronized because callbacks may add to them from other threads while
		 * the test thread reads; has() still locks events, since iterating a synchronized list
		 * needs the list's own lock.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final List<ChatMessage> messages = Collections.synchronizedList(new ArrayList<ChatMessage>());
		final List<ChatRawMessage> raws = Collections.synchronizedList(new ArrayList<ChatRawMessage>());
		final List<LiveSession> lives = Collections.synchronizedList(new ArrayList<LiveSession>());

		/**
		 * Called before login in both login helpers, so the first status reaches the recorder.
		 */
		void on(ChatApi api) {
			api.setLoginCallback(this);
			api.setMessageCallback(this);
			api.setRawMessageCallback(this);
			api.setNoticeCallback(this);
			api.setRosterCallback(this);
		}
		public void onStatus(int status) {
			events.add("status " + status);
		}
		public void onMessage(ChatMessage msg) {
			messages.add(msg);
		}
		public void onMessage(ChatRawMessage msg) {
			raws.add(msg);
			events.add("raw " + msg.getBody());
		}
		public void onControlMessage(ChatRawMessage msg) {
			events.add("control " + msg.getBody());
		}
		public void onFriendRequest(String user, int type, int status) {
			events.add("friend " + user + " " + type + " " + status);
		}
		public void onGroupRequest(String user, String group, int type, long timestamp) {
			events.add("group " + user + " " + group + " " + type + " " + timestamp);
		}
		public void onSystemMessage(String user, String msg, int type) {
			events.add("system " + user + " " + msg + " " + type);
		}
		public void onGroupNotice(String user, String group, String nick, String headIcon, String text) {
			events.add("notice " + group + " " + nick + " " + headIcon + " " + text);
		}
		public void onLiveVideo(String uid, LiveSession session, boolean needAck, java.util.Calendar time) {
			lives.add(session);
			events.add("live " + uid + " " + needAck);
		}
		public void onLiveAck(String uid, String liveId) {
			events.add("liveAck " + uid + " " + liveId);
		}
		public void onLiveVideoStop(String uid) {
			events.add("liveStop " + uid);
		}
		public void onRosterChanged(boolean friendChanged, boolean groupChanged) {
			events.add("roster " + friendChanged + " " + groupChanged);
		}
		public void onSuccess() {
			events.add("ok");
		}
		public void onFailure(String msg) {
			events.add("fail " + msg);
		}
		public void onSuccess(Map<String, String> params) {
			events.add("file ok");
		}
		public void onProgress(int position, int total) {
		}
		/**
		 * A prefix match lets tests wait for strings such as "group g1 bob@localhost 0 " without
		 * knowing the timestamp that follows.
		 */
		boolean has(String prefix) {
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/** The app's way in: getInstance, then login, then the service start that login asked for. */
	protected ChatApi loginFirst(String user, String password, Recorder rec) {
		ChatApi api = ChatApi.getInstance(ctx, new TestBase(user));
		rec.on(api);
		api.login(user, password, HOST);
		// Robolectric only records the started service, so its Intent is fetched and XMPPservice
		// is run by hand; the service's start command performs the login.
		Intent started = shadowOf(ctx).getNextStartedService();
		Robolectric.buildService(XMPPservice.class, started).create().startCommand(0, 1);
		// Idling runs whatever the login posted to the main looper before the caller goes on.
		idle();
		return api;
	}

	/** A second user in the same test: its own ChatApi with its own XMPPsession. */
	protected ChatApi loginOther(String user, Recorder rec) {
		return loginOther(user, "pw" + user, rec);
	}

	protected ChatApi loginOther(String user, String password, Recorder rec) {
		// Built directly, not through getInstance, so each extra user stays separate from the
		// singleton that loginFirst set up.
		ChatApi api = new ChatApi(ctx, new TestBase(user));
		XMPPsession session = new XMPPsession(api);
		// Kept so tests can reach a user's XMPPsession directly, as GroupTest does for
		// searchGroup.
		sessions.put(user, session);
		api.setXMPPSession(session);
		rec.on(api);
		api.login(user, password, HOST);
		// asyncLogin connects without any service; the outcome arrives later through onStatus, so
		// callers must awaitEvent.
		session.asyncLogin();
		return api;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls until the condition holds, idling the main looper between tries. */
	protected static void await(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 10 seconds with 20 ms between tries; the looper is idled before each
		// check so that posted callbacks have run.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			// Boolean.TRUE.equals counts a null result as false instead of throwing.
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		// Fails the test with a message naming what was awaited.
		assertTrue("timed out waiting for " + what, false);
	}

	protected static void awaitEvent(Recorder rec, String prefix) throws Exception {
		await(prefix, () -> rec.has(prefix));
	}
}
