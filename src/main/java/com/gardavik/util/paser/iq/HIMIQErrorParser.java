/*
 * Recovers an error message from an IQ by serialising it with toXML and re-reading that text with
 * a fresh pull parser until the closing iq tag. The text of the last element named text that
 * carries content lands in the public text field of a new object. That object is returned even
 * when parsing throws.
 */
package com.gardavik.util.paser.iq;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HIMIQErrorParser {

	public String text;
	
	public HIMIQErrorParser getHIMIQErrorParser(HimIQ iq){
		HIMIQErrorParser errorParser = new HIMIQErrorParser();
		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();	
			XmlPullParser parser = pullParserFactory.newPullParser();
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
						if("text".equals(name)){
							errorParser.text = value;
						}
						
						//清空name，value  
						name = null;
						value = null;
					}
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
