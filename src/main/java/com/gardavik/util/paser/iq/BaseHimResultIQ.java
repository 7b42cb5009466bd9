package com.gardavik.util.paser.iq;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a flat query element from the direct children named in CHILD_ELEMENTS, ending at the
 * query end tag.
 */
public class BaseHimResultIQ extends HimIQ {

	public BaseHimResultIQ(String nameSpace,
			List<String> CHILD_ELEMENTS,XmlPullParser parser) throws Exception{
		try {
			Element query = DocumentHelper.createElement(QName.get(
					"query",nameSpace));
			this.setChildElement(query);
			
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
				else if(event == XmlPullParser.END_DOCUMENT){
					// A stream that ends before the query end tag would otherwise loop here for ever.
					throw new XmlPullParserException("query cut short");
				}
				else if(event == XmlPullParser.END_TAG){  
					// Names not listed are skipped. With an empty list the query comes back empty.
					if(CHILD_ELEMENTS.contains(name)){
					Element e = DocumentHelper.createElement(name); 
						// An element with no text is still added, just empty.
						if(value != null){
							e.setText(value);
						}
						query.add(e);  
						
						//清空name，value  
						name = null;
						value = null;
					}
					// Ending here leaves the parser on the query end tag, where Smack expects the
					// provider to stop.
					if (parser.getName().equals("query")){
						done = true;
					}
				}
			}
		}catch (Exception e) {
			// The provider's caller gets the failure, not a half-read IQ.
			throw e;
		}
	}
}
