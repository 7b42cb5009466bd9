package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gardavik.chat.XMPPsession;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Keep-alive, notices carried in messages, and file and place messages. */
public class NoticeFileKeepAliveTest extends ChatTestBase {

	private static long lastHbTime(ChatApi api) throws Exception {
		Field xmpp = ChatApi.class.getDeclaredField("xmpp");
		xmpp.setAccessible(true);
		Field hb = XMPPsession.class.getDeclaredField("lastHbTime");
		hb.setAccessible(true);
		return hb.getLong(xmpp.get(api));
	}

	@Test
	public void heartbeatAlarmPingsAndLogsInAgainAfterADrop() throws Exception {
		startServer();
		ChatApi alice = loginFirst("alice", "pwalice", a);
		awaitEvent(a, "status 10");
		alice.setHbInterval(20);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

		long before = lastHbTime(alice);
		Thread.sleep(20);
		alarm.operation.send();
		await("pong", () -> lastHbTime(alice) > before);

		a.events.clear();
		server.drop("alice");
		awaitEvent(a, "status 12");
		assertFalse(alice.isXmppAvailable());
		alarm.operation.send();
		awaitEvent(a, "status 10");
		assertTrue(alice.isXmppAvailable());

		alice.setReConnectCallback(() -> false);
		a.events.clear();
		server.drop("alice");
		awaitEvent(a, "status 12");
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		ctx.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
		Thread.sleep(500);
		assertFalse(a.has("status 10"));

		alice.setReConnectCallback(() -> true);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ctx.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
		Thread.sleep(500);
		assertFalse(alice.isXmppAvailable());
		shadowOf(cm).setActiveNetworkInfo(network);
		ctx.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		awaitEvent(a, "status 10");
	}

	private static Map<String, String> props(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void noticesInMessagesReachTheNoticeCallback() throws Exception {
		startServer();
		ChatApi bob = loginFirst("bob", "pwbob", b);
		awaitEvent(b, "status 10");
		bob.sendControlMessage("alice", "live", props("type", "liveVideo", "user_name", "Bob", "user_id", "bob", "calltype", "1", "videoValue", "v1"));
		Thread.sleep(200);

		ChatApi alice = loginOther("alice", a);
		awaitEvent(a, "status 10");
		awaitEvent(a, "live bob true");
		assertEquals("Bob", a.lives.get(0).getAuthor());

		bob.sendControlMessage("alice", "n", props("type", "count_notice", "notice_kind", "add_focus", "count", "3"));
		bob.sendControlMessage("alice", "n", props("type", "count_notice", "notice_kind", "add_ack", "action", "accept"));
		bob.sendControlMessage("alice", "n", props("type", "count_notice", "notice_kind", "add_ack", "action", "deny"));
		bob.sendControlMessage("alice", "n", props("type", "count_notice", "notice_kind", "refuse_count"));
		bob.sendControlMessage("alice", "n", props("type", "count_notice", "notice_kind", "remove_count"));
		bob.sendMessage("alice", "maintenance tonight", props("ttype", "10", "msgflag", "2"));
		bob.sendControlMessage("alice", "live", props("type", "liveVideo", "user_name", "Bob", "user_id", "bob", "groupname", "g1"));
		bob.sendControlMessage("alice", "ack", props("type", "liveAck", "user_name", "Bob", "response", "live-7"));
		bob.sendControlMessage("alice", "stop", props("type", "channelStop", "user_id", "bob"));
		awaitEvent(a, "liveStop bob");
		String[] expected = {"friend bob 4 3", "friend bob 7 1", "friend bob 6 1", "friend bob 6 0", "friend bob 5 0",
				"system bob maintenance tonight 2", "live bob false", "liveAck Bob live-7", "liveStop bob"};
		List<String> got = new java.util.ArrayList<String>();
		for (String e : a.events) {
			if (!e.startsWith("roster") && !e.startsWith("status")) {
				got.add(e);
			}
		}
		got = got.subList(got.size() - expected.length, got.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], got.get(i));
		}
		assertEquals("g1", a.lives.get(1).getGroupId());
		assertTrue(a.raws.isEmpty());
		assertTrue(alice.getAllMessages("bob").isEmpty());
	}

	@Test
	public void filesAndPlacesAreUploadedSentAndResent() throws Exception {
		loginAll(false);
		TestBase base = (TestBase) alice.baseApi;

		alice.sendMessage(ChatApi.MESSAGE_TYPE_IMAGE, "bob", "pic.jpg", "Bob", 0, "", a, 0, 0);
		alice.sendMessage(ChatApi.MESSAGE_TYPE_VOICE, "bob", "say.amr", "Bob", 7, "", a, 0, 0);
		alice.sendMessage(ChatApi.MESSAGE_TYPE_VIDEO, "bob", "clip.mp4", "Bob", 0, "", a, 0, 0);
		alice.sendLocation("bob", false, "map.png", "Bob", "", 10.5, 20.5, "Main St", a, 1, 2);
		await("four", () -> b.messages.size() == 4);
		assertEquals("[0, 1, 2, 0]", base.uploadTypes.toString());
		assertEquals("http://files/pic.jpg;http://files/small-pic.jpg;pic.jpg", b.messages.get(0).getBody());
		assertEquals("7", b.messages.get(1).getPreviewURL());
		assertEquals("clip.mp4", b.messages.get(2).getLocalPath());
		assertEquals(ChatApi.MESSAGE_TYPE_LOCATION, b.messages.get(3).getType());
		assertTrue(b.messages.get(3).getBody().endsWith(";map.png;10.5;20.5;Main St"));

		base.uploadFails = true;
		assertTrue(alice.sendnSaveMessage(ChatApi.MESSAGE_TYPE_IMAGE, false, "bob", "lost.jpg", "Bob", 0, "", a, 0, 0));
		assertTrue(a.has("fail upload failed"));
		ChatMessage failed = alice.getVtcMessages("bob", "alice").get(0);
		assertEquals(-1, failed.getStatus());
		assertEquals(";;lost.jpg", failed.getBody());
		base.uploadFails = false;
		int rows = alice.getVtcMessages("bob", "alice").size();
		assertTrue(alice.resendMessage(failed, a));
		ChatMessage resent = alice.getVtcMessages("bob", "alice").get(0);
		assertEquals(failed.getId(), resent.getId());
		assertEquals(0, resent.getStatus());
		assertEquals("lost.jpg", resent.getLocalPath());
		assertEquals(rows, alice.getVtcMessages("bob", "alice").size());

		assertTrue(alice.sendMessageOnly(ChatApi.MESSAGE_TYPE_TEXT, "bob", "only", "Bob", 0, "", a, 0, 0, false, false, 0));
		assertTrue(alice.forwardMessage(b.messages.get(0), "bob", false, "Bob", "", 0, 0));
		await("seven", () -> b.messages.size() == 7);
		assertEquals("lost.jpg", b.messages.get(4).getLocalPath());
		assertEquals("only", b.messages.get(5).getBody());
		assertTrue(b.messages.get(6).getBody().endsWith(";pic.jpg;fwd"));
		assertNull(b.messages.get(5).getLocalPath());

		bob.createGroup("g1", "0", "", "G", b);
		awaitEvent(b, "ok");
		bob.createGroupMembers("g1", java.util.Arrays.asList("alice"), b);
		Thread.sleep(300);
		bob.sendGroupMessage(ChatApi.MESSAGE_TYPE_VOICE, "g1", "group.amr", "G", 3, "", b, 0, 0);
		await("group voice", () -> a.messages.size() == 1);
		assertEquals(1, a.messages.get(0).getIsGroup());
		assertEquals("3", a.messages.get(0).getPreviewURL());
	}
}
