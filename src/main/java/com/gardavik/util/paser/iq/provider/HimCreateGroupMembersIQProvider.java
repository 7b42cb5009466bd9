/*
 * Registers one shared provider that reads himgroupchat:member:batchadd replies through
 * BaseHimResultIQ. With its child list empty, the resulting query element has no children; the
 * event stream is consumed up to the closing query tag.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimResultIQ;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class HimCreateGroupMembersIQProvider implements IQProvider {
	private static HimCreateGroupMembersIQProvider instance = new HimCreateGroupMembersIQProvider();

	public static HimCreateGroupMembersIQProvider getInstance() {
		return instance;
	}
	
	public static final List<String> CHILD_ELEMENTS = new ArrayList<String>();
	
	public IQ parseIQ(XmlPullParser parser)
            throws Exception {
        return new BaseHimResultIQ("himgroupchat:member:batchadd",CHILD_ELEMENTS,parser);
    }

}
