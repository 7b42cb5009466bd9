/*
 * A Smack IQ that carries its payload as a dom4j element and serialises it as that element's XML,
 * or as null when none is set.
 */
package com.gardavik.util.paser.iq;

import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;

public class HimIQ extends IQ {
	
	@Override
	public String getChildElementXML() {
		if (getChildElement()!=null) {
			return getChildElement().asXML();
		}
		return null;
	}
	
	private Element childElement;


	public Element getChildElement() {
		return childElement;
	}

	public void setChildElement(Element childElement) {
		this.childElement = childElement;
	}

	
}
