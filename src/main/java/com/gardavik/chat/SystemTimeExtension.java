/*
 * Defines an XMPP packet extension, built on the Smack library, that carries one timestamp string
 * as the ts attribute of a namespaced empty element. toXML writes the element for outgoing
 * packets, and the nested Provider rebuilds the extension from the parsed attributes of incoming
 * ones. To be parsed, the provider must be registered under ELEMENT and NAMESPACE.
 */
package com.gardavik.chat;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.provider.EmbeddedExtensionProvider;

public class SystemTimeExtension implements PacketExtension{
	public static final String NAMESPACE="vtc:ts";
	public static final String ELEMENT="vtcts";	
	private String ts="";
	public SystemTimeExtension(String ts) {
		this.ts=ts;
	}
	public String getTs() {
		return ts;
	}
	@Override
	public String getElementName() {
		return ELEMENT;
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
	@Override
	public String toXML() {
		// For ts "123" this produces <vtcts xmlns='vtc:ts' ts='123'/>. The value is inserted as-is
		// between single quotes.
		return "<"+ELEMENT+" xmlns='"+NAMESPACE+"' ts='"+ts+"'/>";
	}
	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement,
				String currentNamespace, Map<String, String> attributeMap,
				List<? extends PacketExtension> content) {
			// If the element has no ts attribute, the map lookup gives null, so getTs returns null
			// instead of the "" default.
			return new SystemTimeExtension(attributeMap.get("ts"));
		}		
	}
}
