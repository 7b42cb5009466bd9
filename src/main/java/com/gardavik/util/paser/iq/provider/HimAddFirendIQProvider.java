/*
 * Supplies Smack with one shared parser for himroster:add replies, handing the stream to
 * BaseHimResultIQ with the list of child names to keep. A second method turns such an IQ into a
 * HIMAddFirend. It re-reads the query's XML with a new pull parser and copies each child's text
 * into the matching field.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimResultIQ;
import com.gardavik.util.paser.iq.HimIQ;
import com.gardavik.util.paser.iq.model.friend.HIMAddFirend;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HimAddFirendIQProvider implements IQProvider {
	private static HimAddFirendIQProvider instance = new HimAddFirendIQProvider();

	public static HimAddFirendIQProvider getInstance() {
		return instance;
	}
	
	/**
	 * Children with other names are dropped when the query is rebuilt, so a new field must be
	 * listed here as well as handled in getHimAddFirend.
	 */
	public static final List<String> CHILD_ELEMENTS = new ArrayList<String>();
	static{
		CHILD_ELEMENTS.add("jid");
		CHILD_ELEMENTS.add("group");
		CHILD_ELEMENTS.add("nick");
		CHILD_ELEMENTS.add("comment");
		CHILD_ELEMENTS.add("timestamp");
		CHILD_ELEMENTS.add("from");
		CHILD_ELEMENTS.add("status");
		CHILD_ELEMENTS.add("fromHeadIcon");
	}
	
	public IQ parseIQ(XmlPullParser parser)
            throws Exception {
        return new BaseHimResultIQ("himroster:add",CHILD_ELEMENTS,parser);
    }
	
	public HIMAddFirend getHimAddFirend(HimIQ iq){
		HIMAddFirend himAddFirend = new HIMAddFirend();
		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();	
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(iq.getChildElementXML()));
			 
			int event = parser.getEventType();
			boolean done = false;
			String name = null; // 元素名称  
			String value = null;// 元素值  
			// Reading ends at the closing query tag; if parsing throws, the stack trace is printed
			// and the partly filled object is returned.
			while (!done) {   
				event = parser.next(); 
				if(event == XmlPullParser.START_TAG) {
					name = parser.getName();
				}  
				else if(event == XmlPullParser.TEXT){
					value = parser.getText();
				}
				else if(event == XmlPullParser.END_TAG){  
					// Only a closing tag preceded by text assigns a field; name and value are then
					// cleared so the next child starts fresh.
					if(value != null){
					
						if("jid".contains(name)){
							himAddFirend.jid = value;
						}
						else if("group".contains(name)){
							himAddFirend.group = value;
						}
						else if("nick".contains(name)){
							himAddFirend.nick = value;
						}
						else if("comment".contains(name)){
							himAddFirend.comment = value;
						}
						else if("timestamp".contains(name)){
							himAddFirend.timestamp = value;
						}
						else if("from".contains(name)){
							himAddFirend.from = value;
						}
						else if("fromHeadIcon".contains(name)){
							himAddFirend.headIcon = value;
						}
						else if("status".contains(name)){
							himAddFirend.status = value;
						}
						//清空name，value  
						name = null;
						value = null;
					}
					if (parser.getName().equals("query")){
						done = true;
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return himAddFirend;
	}
}
