/*
 * Registers one shared provider that reads himgroupchat:member:delete replies through
 * BaseHimResultIQ. With the child list empty, the rebuilt query holds no children; events are
 * consumed up to the closing query tag.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimResultIQ;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class HimDelGroupMemberIQProvider implements IQProvider {
private static HimDelGroupMemberIQProvider instance = new HimDelGroupMemberIQProvider();
	
	public static HimDelGroupMemberIQProvider getInstance() {
		return instance;
	}
	
	public static final List<String> CHILD_ELEMENTS = new ArrayList<String>();
	
	public IQ parseIQ(XmlPullParser parser)
            throws Exception {
        return new BaseHimResultIQ("himgroupchat:member:delete",CHILD_ELEMENTS,parser);
    }
}
