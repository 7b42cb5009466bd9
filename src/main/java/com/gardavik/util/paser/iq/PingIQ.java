/*
 * Builds a get-type IQ addressed to the given recipient whose only payload is an empty ping
 * element in the urn:xmpp:ping namespace.
 */
package com.gardavik.util.paser.iq;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class PingIQ extends HimIQ {
	
	public static final String  ELEMENT = "ping";
	public static final String  NAMESPACE = "urn:xmpp:ping";
	
	
	public PingIQ(String to){
		this.setType(Type.GET);
		this.setTo(to);
		Element get = DocumentHelper.createElement(QName.get(
        		ELEMENT,NAMESPACE));  
		this.setChildElement(get);
	}
}
