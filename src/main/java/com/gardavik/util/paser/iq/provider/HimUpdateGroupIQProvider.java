/*
 * Supplies the Smack provider for group update results: parseIQ hands the parser, a label and
 * CHILD_ELEMENTS to BaseHimResultIQ through one shared singleton.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimResultIQ;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class HimUpdateGroupIQProvider implements IQProvider {

	private static HimUpdateGroupIQProvider instance = new HimUpdateGroupIQProvider();

	public static HimUpdateGroupIQProvider getInstance() {
		return instance;
	}

	/**
	 * Never filled in this class, but it is public and mutable, so entries added elsewhere reach
	 * every parse.
	 */
	public static final List<String> CHILD_ELEMENTS = new ArrayList<String>();

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new BaseHimResultIQ("himgroupchat:group:update", CHILD_ELEMENTS, parser);
	}

}
