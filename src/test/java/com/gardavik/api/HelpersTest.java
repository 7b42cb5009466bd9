package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardavik.chat.SystemTimeExtension;
import com.gardavik.chat.WaitReceipts;
import com.gardavik.util.paser.iq.BaseHimSetIQ;
import com.gardavik.util.paser.iq.HimIQ;
import com.gardavik.util.paser.iq.model.friend.HIMAddFirend;
import com.gardavik.util.paser.iq.provider.HimAddFirendIQProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.Test;

/** The helpers callers use beside ChatApi: receipts waiting, the vtc:ts extension, friend-add replies. */
public class HelpersTest extends ChatTestBase {

	@Test
	public void waitReceiptsExpireEachIdOnce() throws Exception {
		WaitReceipts waiting = new WaitReceipts();
		assertEquals("m1", waiting.add("m1"));
		assertNull(waiting.add(null));
		waiting.add("m2");
		waiting.remove("m2");
		assertTrue(waiting.getExpired().isEmpty());
		waiting.setMaxLifeTime(0);
		assertEquals(Collections.singletonList("m1"), waiting.getExpired());
		assertTrue(waiting.getExpired().isEmpty());
	}

	@Test
	public void timestampExtensionAndFriendAddReplyArriveThroughTheirProviders() throws Exception {
		startServer();
		loginOther("alice", a);
		loginOther("bob", b);
		awaitEvent(a, "status 10");
		awaitEvent(b, "status 10");
		XMPPConnection alice = sessions.get("alice").getXmpp();
		XMPPConnection bob = sessions.get("bob").getXmpp();
		final List<Packet> got = Collections.synchronizedList(new ArrayList<Packet>());
		alice.addPacketListener(got::add, new PacketTypeFilter(Message.class));
		alice.addPacketListener(got::add, p -> p instanceof HimIQ && ((HimIQ) p).getChildElementXML().contains("himroster:add"));
		ProviderManager.getInstance().addExtensionProvider(SystemTimeExtension.ELEMENT, SystemTimeExtension.NAMESPACE,
				new SystemTimeExtension.Provider());

		Message stamped = new Message("alice@localhost", Message.Type.chat);
		stamped.setBody("stamped");
		stamped.addExtension(new SystemTimeExtension("1700000000123"));
		bob.sendPacket(stamped);

		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("jid", "bob@localhost");
		reply.put("nick", "Bob");
		reply.put("comment", "hi");
		reply.put("from", "bob");
		reply.put("status", "agree");
		reply.put("fromHeadIcon", "head-bob");
		BaseHimSetIQ iq = new BaseHimSetIQ("himroster:add", reply);
		iq.setType(IQ.Type.RESULT);
		iq.setTo(alice.getUser());
		bob.sendPacket(iq);

		await("both", () -> got.size() == 2);
		SystemTimeExtension ts = (SystemTimeExtension) got.get(0).getExtension(SystemTimeExtension.ELEMENT, SystemTimeExtension.NAMESPACE);
		assertEquals("1700000000123", ts.getTs());
		HIMAddFirend added = HimAddFirendIQProvider.getInstance().getHimAddFirend((HimIQ) got.get(1));
		assertEquals("bob@localhost", added.jid);
		assertEquals("Bob", added.nick);
		assertEquals("hi", added.comment);
		assertEquals("bob", added.from);
		assertEquals("agree", added.status);
		assertEquals("head-bob", added.headIcon);
	}
}
