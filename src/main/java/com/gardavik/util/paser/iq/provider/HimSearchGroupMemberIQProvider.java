/*
 * Turns group-member search results into objects in two ways. parseIQ passes the Smack pull
 * parser, a search label and ARRAY_CHILDS to BaseHimArrayResultIQ. getHIMGroupMember instead
 * re-reads an IQ's child element XML with a fresh pull parser and builds one HIMGroupMember per
 * item element. The singleton instance and the static ARRAY_CHILDS map are shared by every caller.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimArrayResultIQ;
import com.gardavik.util.paser.iq.HimIQ;
import com.gardavik.util.paser.iq.model.group.HIMGroupMember;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HimSearchGroupMemberIQProvider implements IQProvider{
	/**
	 * Created eagerly at class load, so getInstance always returns this same object.
	 */
	private static HimSearchGroupMemberIQProvider instance = new HimSearchGroupMemberIQProvider();
	
	public static HimSearchGroupMemberIQProvider getInstance(){
		return instance;
	}
	
	/**
	 * Maps the repeated element name "item" to the child tag names that make up each entry; the
	 * map is public and mutable.
	 */
	public static final Map<String,List<String>> ARRAY_CHILDS = new HashMap<String,List<String>>();
	
	static{
		List<String> list = new ArrayList<String>();
		list.add("groupName");
		list.add("username");
		list.add("role");
		list.add("nick");
		list.add("headIcon");
		list.add("user_nick");
		ARRAY_CHILDS.put("item", list);
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new BaseHimArrayResultIQ("himgroupchat:member:search",ARRAY_CHILDS,parser);
	}

	/**
	 * Returns an empty list when nothing parses, and whatever was collected so far when an
	 * exception interrupts the loop.
	 */
	public List<HIMGroupMember> getHIMGroupMember(HimIQ iq){
		List<HIMGroupMember> memberList = new ArrayList<HIMGroupMember>();
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(iq.getChildElementXML()));
			int event = parser.getEventType();
			// cachedName holds the latest start tag's name and cachedValue the latest text, so a
			// field is set only at an end tag after text has been read.
			String cachedName = null;
			String cachedValue = null;
            boolean done = false;
            HIMGroupMember item = null;
            while (!done) {
                event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                	cachedName = parser.getName();
                	if(cachedName.equals("item")){
                		item = new HIMGroupMember();
                	}
                } else if (event == XmlPullParser.TEXT) {
                	cachedValue = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                	if(cachedValue!=null){
                		// Each literal is tested with contains(cachedName), so the tag name picks
                		// the setter: <role>admin</role> leads to setRole("admin").
                		if("nick".contains(cachedName)){
                			item.setNick(cachedValue);
                		}else if("groupName".contains(cachedName)){
                			item.setGroupName(cachedValue);
                		}else if("role".contains(cachedName)){
                			item.setRole(cachedValue);
                		}else if("username".contains(cachedName)){
                			item.setUsername(cachedValue);
                		}else if("user_nick".contains(cachedName)){
                			item.setUser_nick(cachedValue);
                		}else if("headIcon".contains(cachedName)){
                			item.setHeadIcon(cachedValue);
                		}
                		// Cleared so the same text is not applied again at an enclosing end tag.
                		cachedName = null;
                		cachedValue = null;
                	}
                	// A member is added at its closing </item>, and the loop stops at </query>.
                	if(parser.getName().equals("item")){
                		memberList.add(item);
                	}else if(parser.getName().equals("query")){
                		done = true;
                	}	
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return memberList;
	}
}
