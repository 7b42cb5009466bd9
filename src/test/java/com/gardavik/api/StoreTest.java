package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardavik.chat.DbManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The local store through ChatApi, with no server: login opens the user's store. */
public class StoreTest extends ChatTestBase {

	private ChatApi openStore(String user) {
		ChatApi api = ChatApi.getInstance(ctx, new TestBase(user));
		api.login(user, "pw", HOST);
		return api;
	}

	private static ChatMessage text(String from, String to, long ts, String body, int isGroup) {
		return new ChatMessage(0, 0, isGroup, from, to, ts, "", body, "n", "h", 1.5, 2.5);
	}

	@Test
	public void messageStoreSavesPagesCountsAndDeletes() {
		ChatApi api = openStore("alice");
		assertTrue(api.isDbReady());
		for (int i = 1; i <= 5; i++) {
			assertEquals(1, api.saveMessage(text(i % 2 == 0 ? "alice" : "bob", i % 2 == 0 ? "bob" : "alice", 1000 + i, "m" + i, 0)));
		}
		api.saveMessage(text("alice", "carol", 2000, "to carol", 0));
		long id = api.saveMessageGetId(text("alice", "bob", 3000, "last", 0));
		assertTrue(id > 0);

		List<ChatMessage> withBob = api.getVtcMessages("bob", "alice");
		assertEquals(6, withBob.size());
		assertEquals("last", withBob.get(0).getBody());
		assertEquals(id, withBob.get(0).getId());
		assertEquals(2.5, withBob.get(0).getLat(), 0);
		assertEquals(7, api.getAllVtcMessages("alice").size());
		assertEquals(6, api.getVtcMessagesCount("bob", "alice"));

		List<ChatMessage> page = api.getVtcMessagesWithLimit("bob", "alice", 2, 1);
		assertEquals(2, page.size());
		assertEquals("m5", page.get(0).getBody());
		assertEquals("m4", page.get(1).getBody());

		ChatMessage first = withBob.get(0);
		first.setBody("edited");
		assertTrue(api.updateMessage(first));
		assertEquals("edited", api.getVtcMessages("bob", "alice").get(0).getBody());

		api.deleteVtcMessage((int) id);
		assertEquals(5, api.getVtcMessagesCount("bob", "alice"));
		api.clearAllVtcMessages("bob@localhost");
		assertEquals(0, api.getVtcMessagesCount("bob", "alice"));
		assertEquals(1, api.getAllVtcMessages("carol").size());
	}

	@Test
	public void invalidMessagesAreRefused() {
		ChatApi api = openStore("alice");
		assertEquals(0, api.saveMessage(text("alice", "bob", 1, null, 0)));
		assertEquals(0, api.saveMessageGetId(text("alice", "bob", 0, "no time", 0)));
		assertEquals(0, api.saveMessage(text("bob", "carol", 1, "not mine", 0)));
		ChatMessage noId = text("alice", "bob", 1, null, 0);
		assertFalse(api.updateMessage(noId));
		assertEquals(1, api.saveMessage(text("g1", "alice", 5, "group one", 1)));
		assertEquals(1, api.saveMessage(text("bob", "carol", 6, "group other", 1)));
		assertEquals(0, api.getAllVtcMessages("bob").size());
	}

	@Test
	public void groupMessagesAreKeptApartFromOneToOne() {
		ChatApi api = openStore("alice");
		for (int i = 1; i <= 3; i++) {
			api.saveMessage(text("g1", "alice", 100 + i, "g" + i, 1));
		}
		api.saveMessage(text("alice", "g1", 200, "own", 0));
		assertEquals(3, api.getGroupAllVtcMessagesCount("g1@himgroupchat.localhost"));
		assertEquals("g3", api.getGroupAllVtcMessages("g1").get(0).getBody());
		List<ChatMessage> page = api.getGroupAllVtcMessagesWithLimit("g1", 1, 2);
		assertEquals(1, page.size());
		assertEquals("g1", page.get(0).getBody());
		api.clearGroupAllVtcMessages("g1");
		assertEquals(0, api.getGroupAllVtcMessagesCount("g1"));
		assertEquals(1, api.getAllVtcMessages("g1").size());
	}

	@Test
	public void recentSessionsCountUnreadAndClear() {
		ChatApi api = openStore("alice");
		DbManager db = api.getDbManager();
		long m1 = db.saveMessage(text("bob", "alice", 10, "hi", 0));
		db.updateSessionForIncoming("bob", m1, false, "Bob", "hb");
		long m2 = db.saveMessage(text("bob", "alice", 11, "again", 0));
		db.updateSessionForIncoming("bob", m2, false, "Bob", "hb");
		long m3 = db.saveMessage(text("alice", "carol", 12, "out", 0));
		db.updateSessionForOutgoing("carol", m3, false, "ignored", "hc");
		db.updateSessionForIncoming("bob", m3, true, "Group", "hg");

		List<ChatSessionData> sessions = api.getRecentSessions();
		assertEquals(3, sessions.size());
		ChatSessionData bob = find(sessions, "bob", 0);
		assertEquals(2, bob.data.getUnreadCount());
		assertEquals("again", bob.message.getBody());
		assertEquals("carol", find(sessions, "carol", 0).data.getNick());
		assertEquals(0, find(sessions, "carol", 0).data.getUnreadCount());

		api.clearUnread("bob@localhost", false);
		assertEquals(0, find(api.getRecentSessions(), "bob", 0).data.getUnreadCount());
		assertEquals(1, find(api.getRecentSessions(), "bob", 1).data.getUnreadCount());
		api.deleteRecentSession("bob", false);
		assertNull(find(api.getRecentSessions(), "bob", 0));
		assertEquals(2, api.getRecentSessions().size());
	}

	private static ChatSessionData find(List<ChatSessionData> sessions, String with, int isGroup) {
		for (ChatSessionData s : sessions) {
			if (s.data.getWithId().equals(with) && s.data.getIsGroup() == isGroup) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void blacklistKeepsUsersAndGroupsApart() {
		ChatApi api = openStore("alice");
		assertFalse(api.isBlocked("bob"));
		api.addBlackList("bob");
		assertTrue(api.isBlocked("bob"));
		assertFalse(api.isBlockedGroup("bob"));
		api.addGroupBlackList("g1");
		assertTrue(api.isBlockedGroup("g1"));
		assertFalse(api.isBlocked("g1"));
		api.removeBlackList("g1");
		assertTrue(api.isBlockedGroup("g1"));
		api.removeGroupBlackList("g1");
		api.removeBlackList("bob");
		assertFalse(api.isBlockedGroup("g1"));
		assertFalse(api.isBlocked("bob"));
	}

	@Test
	public void rawMessagesListClearAndDelete() {
		ChatApi api = openStore("alice");
		DbManager db = api.getDbManager();
		long r1 = db.saveMessage(new ChatRawMessage(0, 0, "bob", "alice", 1, 0, "i1", "one", "{}"));
		db.saveMessage(new ChatRawMessage(0, 0, "alice", "bob", 2, 0, "i2", "two", "{}"));
		db.saveMessage(new ChatRawMessage(0, 1, "bob", "alice", 3, 0, "i3", "group", "{}"));
		List<ChatRawMessage> raws = api.getAllMessages("bob@localhost/Smack");
		assertEquals(2, raws.size());
		assertEquals("two", raws.get(0).getBody());
		assertEquals(1, api.getGroupAllMessages("bob").size());
		api.deleteMessage((int) r1);
		assertEquals(1, api.getAllMessages("bob").size());
		api.clearAllMessages("bob");
		assertEquals(0, api.getAllMessages("bob").size());
		assertEquals(1, api.getGroupAllMessages("bob").size());
		api.clearGroupAllMessages("bob");
		assertEquals(0, api.getGroupAllMessages("bob").size());
	}

	@Test
	public void storeAtVersionThreeGainsSenderIdAndPropertiesAndLogsIt() {
		final List<String> lines = new ArrayList<String>();
		ChatApi.setLogCallback(new ChatApi.LogCallback() {
			public void i(String tag, String msg) { lines.add(tag + " " + msg); }
			public void e(String tag, String msg) { lines.add(tag + " " + msg); }
			public void d(String tag, String msg) { lines.add(tag + " " + msg); }
			public void v(String tag, String msg) { lines.add(tag + " " + msg); }
			public void w(String tag, String msg) { lines.add(tag + " " + msg); }
		});
		SQLiteOpenHelper v3 = new SQLiteOpenHelper(ctx, "VTC_dave", null, 3) {
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table com_gardavik_api_ChatMessage (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT)");
			}
			public void onUpgrade(SQLiteDatabase db, int o, int n) {
			}
		};
		v3.getWritableDatabase();
		v3.close();

		ChatApi api = openStore("dave");
		assertTrue(lines.contains("ChatDb database opened:" + ctx.getDatabasePath("VTC_dave").getPath()));
		assertFalse(api.isBlocked("x"));
		assertTrue(lines.contains("ChatDb v4 upgrade ChatMessage"));
		assertTrue(lines.contains("ChatDb v5 upgrade ChatMessage"));
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(ctx.getDatabasePath("VTC_dave").getPath(), null, 0);
		Cursor c = raw.rawQuery("pragma table_info(com_gardavik_api_ChatMessage)", null);
		List<String> columns = new ArrayList<String>();
		while (c.moveToNext()) {
			columns.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		raw.close();
		assertTrue(columns.contains("senderId") && columns.contains("properties"));
		api.logout();
		assertTrue(lines.contains("ChatDb database closed"));
		assertFalse(api.isDbReady());
	}
}
