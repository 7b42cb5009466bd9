/*
 * Supplies Smack with one shared parser for himgroupchat:member:join replies, keeping only the
 * listed children when BaseHimResultIQ rebuilds the query. getHIMGroupJoin turns such an IQ into a
 * HIMGroupJoin. It re-reads the query's XML with a fresh pull parser and passes each child's text
 * to the matching setter.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimResultIQ;
import com.gardavik.util.paser.iq.HimIQ;
import com.gardavik.util.paser.iq.model.group.HIMGroupJoin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HimJoinGroupIQProvider implements IQProvider {
	private static HimJoinGroupIQProvider instance = new HimJoinGroupIQProvider();

	public static HimJoinGroupIQProvider getInstance() {
		return instance;
	}
	
	/**
	 * A child name missing from this list is dropped from the rebuilt query, so getHIMGroupJoin
	 * never sees it.
	 */
	public static final List<String> CHILD_ELEMENTS = new ArrayList<String>();
	static{
		CHILD_ELEMENTS.add("groupName");
		CHILD_ELEMENTS.add("username");
		CHILD_ELEMENTS.add("timestamp");
		CHILD_ELEMENTS.add("status");
		CHILD_ELEMENTS.add("reason");
		CHILD_ELEMENTS.add("userNick");
	}
	
	public IQ parseIQ(XmlPullParser parser)
            throws Exception {
        return new BaseHimResultIQ("himgroupchat:member:join",CHILD_ELEMENTS,parser);
    }
	
	public HIMGroupJoin getHIMGroupJoin(HimIQ iq){
		HIMGroupJoin himGroupJoin = new HIMGroupJoin();
		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();	
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(iq.getChildElementXML()));
			 
			int event = parser.getEventType();
			boolean done = false;
			String name = null; // 元素名称  
			String value = null;// 元素值  
			while (!done) {   
				event = parser.next(); 
				if(event == XmlPullParser.START_TAG) {
					name = parser.getName();
				}  
				else if(event == XmlPullParser.TEXT){
					value = parser.getText();
				}
				else if(event == XmlPullParser.END_TAG){  
					// Example: <username>u1</username> sets username to u1, then name and value
					// clear. A following empty <reason/> sets nothing, because value was cleared
					// after the previous child.
					if(value != null){
						if("groupName".contains(name)){
							himGroupJoin.setGroupName(value);
						}
						else if("username".contains(name)){
							himGroupJoin.setUsername(value);
						}
						else if("timestamp".contains(name)){
							himGroupJoin.setTimestamp(value);
						}
						else if("status".contains(name)){
							himGroupJoin.setStatus(value);
						}
						else if("userNick".contains(name)){
							himGroupJoin.setUserNick(value);
						}
						else if("reason".contains(name)){
							himGroupJoin.setReason(value);
						}
						
						//清空name，value  
						name = null;
						value = null;
					}
					// Parsing stops at the closing query tag; on any exception the trace is
					// printed and the partly filled object is returned.
					if (parser.getName().equals("query")){
						done = true;
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return himGroupJoin;
	}

}
