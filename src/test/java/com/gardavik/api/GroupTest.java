/*
 * Drives group features through alice, bob and carol logged in to the local ChatServer. It covers
 * creating, searching, renaming, membership changes and deletion; group chat with raw and control
 * messages and a group block; join requests decided by the owner; and how the search-reply parser
 * treats broken XML. Group operations answer through an OperateCallback, so call clears a
 * Recorder, runs the operation and returns the first "ok" or "fail ..." string recorded, and each
 * assertion compares that one answer.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gardavik.util.paser.iq.provider.HimSearchGroupIQProvider;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Groups, group chat and join requests against the stand-in's group component. */
public class GroupTest extends ChatTestBase {
	/** Runs one call and waits for its callback's answer, which it returns. */
	private static String call(Recorder r, Runnable op) throws Exception {
		// Without clearing, an answer left over from an earlier call could be returned.
		r.events.clear();
		op.run();
		// A failure ends the wait too, so tests assert the answer's text rather than just its
		// arrival.
		await("answer", () -> r.has("ok") || r.has("fail"));
		synchronized (r.events) {
			for (String e : r.events) {
				if (e.startsWith("ok") || e.startsWith("fail")) {
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Finds a group by its id by scanning the list and returns null when it is absent, so a
	 * missing group fails in the caller on a null.
	 */
	private static ChatGroup group(List<ChatGroup> groups, String id) {
		for (ChatGroup g : groups) {
			if (g.getGroupId().equals(id)) {
				return g;
			}
		}
		return null;
	}

	@Test
	public void groupsAreCreatedSearchedChangedAndRemoved() throws Exception {
		loginAll(true);
		assertEquals("ok", call(a, () -> alice.createGroup("g1", "0", "hg1", "Group one", a)));
		// A second create with the same id is refused; the overload without an id below still adds
		// a group, giving two after the refresh.
		assertEquals("fail Group already exists", call(a, () -> alice.createGroup("g1", "0", "x", "y", a)));
		assertEquals("ok", call(a, () -> alice.createGroup("1", "hg2", "Made id", a)));
		assertEquals("ok", call(a, () -> alice.createGroupMembers("g1", Arrays.asList("bob", "carol"), a)));
		assertEquals("ok", call(a, () -> alice.refreshGroups(a)));
		assertEquals(2, alice.getGroups().size());
		ChatGroup g1 = group(alice.getGroups(), "g1");
		assertEquals("alice@localhost", g1.getGroupOwner());
		// The owner alice has admin flag "1"; a member count of "3" is alice plus the two added
		// members.
		assertEquals("1", g1.getCallerAdminFlag());
		assertEquals("3", g1.getMemberCount());

		assertEquals("ok", call(b, () -> bob.refreshGroups(b)));
		// bob, a plain member, sees flag "0"; his rename, delete and member removal are each
		// refused, the last one with a 403 in its text.
		assertEquals("0", group(bob.getGroups(), "g1").getCallerAdminFlag());
		assertEquals("fail 更新失败", call(b, () -> bob.updateGroupName("g1", "mine", b)));
		assertTrue(call(b, () -> bob.deleteGroup("g1", b)).contains("You did not create this group"));
		assertTrue(call(b, () -> bob.deleteGroupMember("g1", "carol", b)).contains("403"));

		assertEquals("ok", call(a, () -> alice.updateGroupName("g1", "Renamed", a)));
		assertEquals("ok", call(a, () -> alice.updateGroupHeadIcon("g1", "hg9", a)));
		// searchGroup is on XMPPsession, so it is reached through the sessions map; its reply
		// updates bob's stored group, which then shows the new name.
		assertEquals("ok", call(b, () -> sessions.get("bob").searchGroup("g1", b)));
		assertEquals("Renamed", group(bob.getGroups(), "g1").getNick());
		assertEquals("ok", call(a, () -> alice.refreshGroupMembers("g1", a)));
		List<ChatGroupMember> members = alice.getGroupMembers("g1");
		assertEquals(3, members.size());
		for (ChatGroupMember m : members) {
			if (m.getMemberId().equals("bob@localhost")) {
				assertEquals("Nick bob", m.getNickName());
				// The stored member's status is overlaid from the roster; bob is online, so it
				// reads "available".
				assertEquals("available", m.getStatus());
			}
		}

		assertEquals("ok", call(a, () -> alice.deleteGroupMember("g1", "bob", a)));
		assertEquals("ok", call(c, () -> carol.quitGroup("g1", c)));
		assertEquals("ok", call(a, () -> alice.refreshGroupMembers("g1", a)));
		// With bob removed and carol gone by quitting, only alice remains.
		assertEquals(1, alice.getGroupMembers("g1").size());
		assertEquals("ok", call(a, () -> alice.refreshGroups(a)));
		assertEquals("Renamed", group(alice.getGroups(), "g1").getNick());
		assertEquals("hg9", group(alice.getGroups(), "g1").getHeadIcon());

		assertEquals("ok", call(a, () -> alice.deleteGroup("g1", a)));
		// bob's stored list keeps g1 until he refreshes, after which it is empty.
		assertEquals(1, bob.getGroups().size());
		assertEquals("ok", call(b, () -> bob.refreshGroups(b)));
		assertEquals(0, bob.getGroups().size());
		bob.logout();
		// After logout the operation answers "fail no xmpp connection" through the callback and
		// does not throw.
		assertEquals("fail no xmpp connection", call(b, () -> bob.deleteGroup("g1", b)));
	}

	@Test
	public void groupChatReachesEveryOtherMemberAndNoticesTheRemoval() throws Exception {
		loginAll(true);
		call(a, () -> alice.createGroup("g1", "0", "hg1", "Group one", a));
		call(a, () -> alice.createGroupMembers("g1", Arrays.asList("bob", "carol"), a));

		// Receivers get isGroup 1, the group id as fromId and the sender's full address as
		// senderId; the sender gets no copy, so a.messages stays empty.
		assertTrue(alice.sendGroupMessage(ChatApi.MESSAGE_TYPE_TEXT, "g1", "hi all", "Group one", 0, "hg1", null, 3.5, 4.5));
		await("bob and carol", () -> b.messages.size() == 1 && c.messages.size() == 1);
		ChatMessage in = b.messages.get(0);
		assertEquals(1, in.getIsGroup());
		assertEquals("g1", in.getFromId());
		assertEquals("alice@localhost/Smack", in.getSenderId());
		assertEquals(4.5, bob.getGroupAllVtcMessages("g1").get(0).getLat(), 0);
		assertEquals(1, bob.getGroupAllVtcMessages("g1").size());
		assertEquals(1, bob.getGroupAllVtcMessagesCount("g1"));
		assertEquals("hi all", bob.getGroupAllVtcMessagesWithLimit("g1", 5, 0).get(0).getBody());
		assertEquals(1, bob.getRecentSessions().get(0).data.getIsGroup());
		assertEquals("Group one", bob.getRecentSessions().get(0).data.getNick());
		assertTrue(a.messages.isEmpty());

		Map<String, String> props = new HashMap<String, String>();
		props.put("kind", "vote");
		// The raw message reaches carol's raw callback and the control message reaches alice's
		// control callback; carol's getAllMessages holds one entry.
		assertTrue(bob.sendGroupMessage("g1", "raw to group", props));
		assertTrue(bob.sendGroupControlMessage("g1", "group offer", new HashMap<String, String>()));
		awaitEvent(c, "raw raw to group");
		awaitEvent(a, "control group offer");
		assertEquals(1, carol.getGroupAllMessages("g1").size());

		carol.addGroupBlackList("g1");
		alice.sendGroupMessage(ChatApi.MESSAGE_TYPE_TEXT, "g1", "blocked for carol", "Group one", 0, "hg1", null, 0, 0);
		// bob's copy arriving shows the message went out; the 200 ms sleep then gives carol's copy
		// time to be dropped, so she still has 1.
		await("bob's second", () -> b.messages.size() == 2);
		Thread.sleep(200);
		assertEquals(1, c.messages.size());
		alice.deleteGroupMember("g1", "carol@localhost", a);
		// Removing carol reaches bob as a group notice; the prefix follows Recorder's field order
		// of group, nick, headIcon and text.
		awaitEvent(b, "notice g1 carol alice delete");
	}

	/**
	 * The timeout turns a parser that never returns into a failure rather than a hang.
	 */
	@Test(timeout = 10000)
	public void aGroupSearchReplyThatCannotBeReadIsRefusedNotHalfRead() throws Exception {
		String item = "<query xmlns='himgroupchat:group:search'><item><groupName>g1@group.localhost</groupName>";
		// Two broken replies: a <nick> closed by </owner>, and a reply cut off inside its item;
		// each must throw XmlPullParserException.
		for (String reply : new String[] {item + "<nick>One</owner></item></query>", item}) {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(new StringReader(reply));
			// One next() moves from the document start onto the query start tag before parseIQ
			// reads on.
			p.next();
			assertThrows(XmlPullParserException.class, () -> HimSearchGroupIQProvider.getInstance().parseIQ(p));
		}
	}

	@Test
	public void joinRequestsAreAgreedOrRefusedByTheOwner() throws Exception {
		loginAll(true);
		call(a, () -> alice.createGroup("g1", "0", "hg1", "Group one", a));
		assertEquals("ok", call(b, () -> bob.joinGroup("g1", b)));
		// The trailing space pins the type field; the request reaches the owner as 0, the
		// agreement reaches bob as 1, and the refusal reaches carol as 2.
		awaitEvent(a, "group g1 bob@localhost 0 ");
		// Split on spaces, "group g1 bob@localhost 0 <ts>" puts the timestamp at index 4.
		long ts = Long.parseLong(a.events.get(a.events.size() - 1).split(" ")[4]);
		assertTrue(ts > 0);
		alice.agreeJoinGroup("g1", "bob@localhost", ts, a);
		awaitEvent(b, "group g1 bob@localhost 1 ");

		a.events.clear();
		carol.joinGroup("g1", c);
		awaitEvent(a, "group g1 carol@localhost 0 ");
		alice.refuseJoinGroup("g1", "carol@localhost", ts, a);
		awaitEvent(c, "group g1 carol@localhost 2 ");
		assertEquals("ok", call(a, () -> alice.refreshGroupMembers("g1", a)));
		// Only bob was let in, so the members are alice and bob.
		assertEquals(2, alice.getGroupMembers("g1").size());
	}
}
