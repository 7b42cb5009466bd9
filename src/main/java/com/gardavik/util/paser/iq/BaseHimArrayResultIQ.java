/*
 * Rebuilds a list-shaped reply as a query element in the given namespace by reading pull-parser
 * events until the query end tag. A start tag matching a map key opens a new record. Each listed
 * child tag that closes becomes an element of that record, carrying the last text read. The record
 * is added to the query when its own tag closes.
 */
package com.gardavik.util.paser.iq;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseHimArrayResultIQ extends HimIQ{

	public BaseHimArrayResultIQ(String nameSpace,
			Map<String,List<String>> ARRAY_CHILD_ELEMENTS,XmlPullParser parser) throws Exception{
		try {
			Element query = DocumentHelper.createElement(QName.get(
					"query",nameSpace));
			this.setChildElement(query);
			
			int event = parser.getEventType();
			boolean done = false;
			String name = null; // 元素名称  
			String value = null;// 元素值  
			Element item = null;
			// An empty map, as HimIQReplyProvider passes, skips this loop, so no events are read
			// and the query stays empty.
			for(String field:ARRAY_CHILD_ELEMENTS.keySet()){
				List<String> itemsChild = ARRAY_CHILD_ELEMENTS.get(field);
				while (!done) {   
					event = parser.next(); 
					if(event == XmlPullParser.START_TAG) {
						name = parser.getName();
						if (name.equals(field)) {
							item = DocumentHelper.createElement(field);
						} 
					}  
					else if(event == XmlPullParser.TEXT){
						value = parser.getText();
					}
					else if(event == XmlPullParser.END_DOCUMENT){
						// A stream that ends before the query end tag would otherwise loop here for ever.
						throw new XmlPullParserException("query cut short");
					}
					else if(event == XmlPullParser.END_TAG){ 
						if(itemsChild.contains(name)){
						Element e = DocumentHelper.createElement(name); 
							if(value != null){
								e.setText(value);
							}
							item.add(e);  
							
							//清空name，value  
							name = null;
							value = null;
						}
						// Uses the parser's current tag name rather than name, which may have been
						// cleared just above.
						if (parser.getName().equals(field)) { 
							query.add(item);
						}else if (parser.getName().equals("query")){
							done = true;
						}
					}
				}
			}
		}catch (Exception e) {
			// The provider's caller gets the failure, not a half-read IQ.
			throw e;
		}
	}
	
}
