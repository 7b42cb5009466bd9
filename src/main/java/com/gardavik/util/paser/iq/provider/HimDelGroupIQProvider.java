/*
 * Registers one shared provider that reads himgroupchat:group:delete replies through
 * BaseHimResultIQ. Its child list is empty, so the query it builds has no children once the
 * closing query tag is reached.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimResultIQ;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class HimDelGroupIQProvider implements IQProvider {
	private static HimDelGroupIQProvider instance = new HimDelGroupIQProvider();

	public static HimDelGroupIQProvider getInstance() {
		return instance;
	}
	
	public static final List<String> CHILD_ELEMENTS = new ArrayList<String>();
	
	public IQ parseIQ(XmlPullParser parser)
            throws Exception {
        return new BaseHimResultIQ("himgroupchat:group:delete",CHILD_ELEMENTS,parser);
    }

}
