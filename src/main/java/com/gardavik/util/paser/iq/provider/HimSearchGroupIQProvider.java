/*
 * Supplies Smack with one shared parser for himgroupchat:group:search replies, which
 * BaseHimArrayResultIQ rebuilds as a query of item records holding only the listed children.
 * getHIMGroups reads that query's XML back with a fresh pull parser. It yields one HIMGroup per
 * item, in document order.
 */
package com.gardavik.util.paser.iq.provider;

import com.gardavik.util.paser.iq.BaseHimArrayResultIQ;
import com.gardavik.util.paser.iq.HimIQ;
import com.gardavik.util.paser.iq.model.group.HIMGroup;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HimSearchGroupIQProvider implements IQProvider {
	private static HimSearchGroupIQProvider instance = new HimSearchGroupIQProvider();

	public static HimSearchGroupIQProvider getInstance() {
		return instance;
	}
	
	/**
	 * One key, item, names the record element; its list names the children kept for each record.
	 */
	public static final Map<String,List<String>> ARRAY_CHILDS = new HashMap<String,List<String>>();
	static{
		List<String> list = new ArrayList<String>();
		list.add("groupName");
		list.add("groupType");
		list.add("nick");
		list.add("owner");
		list.add("headIcon");
		list.add("memberCount");
		list.add("callerAdminFlag");
		ARRAY_CHILDS.put("item", list);
	}
	public IQ parseIQ(XmlPullParser parser)
            throws Exception{
		return new BaseHimArrayResultIQ("himgroupchat:group:search",ARRAY_CHILDS,parser);
	}
	
	public List<HIMGroup> getHIMGroups(HimIQ iq){
		List<HIMGroup> groupList = new ArrayList<HIMGroup>();
		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();	
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(iq.getChildElementXML()));
			 
			int event = parser.getEventType();
			boolean done = false;
			String name = null; // 元素名称  
			String value = null;// 元素值  
			HIMGroup item = null;
			while (!done) {   
				event = parser.next(); 
				if(event == XmlPullParser.START_TAG) {
					name = parser.getName();
					// Each item start tag begins a new group, so the children that follow fill the
					// record most recently opened.
					if(name.equals("item")){
						item = new HIMGroup();
					}
				}  
				else if(event == XmlPullParser.TEXT){
					value = parser.getText();
				}
				else if(event == XmlPullParser.END_TAG){  
					// Example: <item><groupName>g</groupName><memberCount>3</memberCount></item>
					// calls setGroupName("g") and setMemberCount("3"), leaving the other fields
					// untouched.
					if(value != null){
						if("nick".contains(name)){
							item.setNick(value);
						}
						else if("groupName".contains(name)){
							item.setGroupName(value);
						}
						else if("groupType".contains(name)){
							item.setGroupType(value);
						}
						else if("headIcon".contains(name)){
							item.setHeadIcon(value);
						}
						else if("memberCount".contains(name)){
							item.setMemberCount(value);
						}
						else if("owner".contains(name)){
							item.setOwner(value);
						}
						else if("callerAdminFlag".contains(name)){
							item.setCallerAdminFlag(value);
						}
						//清空name，value  
						name = null;
						value = null;
					}
					// The group is added when its item tag closes; on failure the trace is printed
					// and the groups finished so far are returned.
					if (parser.getName().equals("item")){
						groupList.add(item);
					}
					else if (parser.getName().equals("query")){
						done = true;
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// An empty list means either no items were present or parsing failed before the first item
		// closed.
		return groupList;
	}
}
