/*
 * Supplies Smack with one shared parser for himgroupchat:group:add replies; its child list is
 * empty, so the rebuilt query carries no children. getCreateGroupError re-reads the full stanza
 * from toXML with a new pull parser and keeps the error text in a HIMIQErrorParser. These are the
 * same steps HIMIQErrorParser.getHIMIQErrorParser takes.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimResultIQ;
import com.gardavik.util.paser.iq.HIMIQErrorParser;
import com.gardavik.util.paser.iq.HimIQ;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HimCreateGroupIQProvider implements IQProvider {
	private static HimCreateGroupIQProvider instance = new HimCreateGroupIQProvider();

	public static HimCreateGroupIQProvider getInstance() {
		return instance;
	}
	
	/**
	 * Left empty, so every child of the reply is read past but none is kept.
	 */
	public static final List<String> CHILD_ELEMENTS = new ArrayList<String>();
	
	public IQ parseIQ(XmlPullParser parser)
            throws Exception {
        return new BaseHimResultIQ("himgroupchat:group:add",CHILD_ELEMENTS,parser);
    }
	
	/**
	 * Reads the error text from iq.toXML(), e.g.
	 * ---------------------------------------------------------------------------------------------
	 * <iq type="error" xmlns='jabber:client/'>
	 * <groupName xmlns="himgroupchat:group:add">111</groupName><nick xmlns="himgroupchat:group:add">111</nick>
	 * <groupType xmlns="himgroupchat:group:add">O</groupType>
	 * <error code="403" type="auth" xmlns="jabber:client/"><text xmlns="urn:ietf:params:xml:ns:xmpp-stanzas">You did not create this group!!!</text></error>
	 * </iq>
	 * -----------------------------------------------------------------------------------------
	 */
	public HIMIQErrorParser getCreateGroupError(HimIQ iq){
		HIMIQErrorParser errorParser = new HIMIQErrorParser();
		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();	
			XmlPullParser parser = pullParserFactory.newPullParser();
			// The whole stanza is parsed, not only the query, because the error element sits
			// beside the query under iq.
			parser.setInput(new StringReader(iq.toXML()));
			 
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
					if(value != null){
						// In the example above, text closes right after You did not create this
						// group!!! is read, so that string becomes errorParser.text; groupName and
						// nick also carry text but match nothing.
						if("text".equals(name)){
							errorParser.text = value;
						}
						
						//清空name，value  
						name = null;
						value = null;
					}
					// On failure the stack trace is printed and whatever was read so far is
					// returned.
					if (parser.getName().equals("iq")){
						done = true;
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return errorParser;
	}
}
