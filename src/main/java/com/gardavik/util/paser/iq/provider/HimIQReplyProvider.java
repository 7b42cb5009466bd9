/*
 * Shared provider that maps a reply onto BaseHimArrayResultIQ in the urn:xmpp:ping namespace. With
 * ARRAY_CHILDS left empty in this class, the constructor reads no events and the IQ holds just an
 * empty query.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimArrayResultIQ;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class HimIQReplyProvider implements IQProvider {
	private static HimIQReplyProvider instance = new HimIQReplyProvider();

	public static HimIQReplyProvider getInstance() {
		return instance;
	}
	
	public static final Map<String,List<String>> ARRAY_CHILDS = new HashMap<String,List<String>>();
	
	public IQ parseIQ(XmlPullParser parser)
            throws Exception{
		return new BaseHimArrayResultIQ("urn:xmpp:ping",ARRAY_CHILDS,parser);
	}

}
