// Stands in for the aSmack fork's org.jivesoftware.smackx.receipts.DeliveryReceipt.
package org.jivesoftware.smackx.receipts;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.provider.EmbeddedExtensionProvider;

/** XEP-0184 receipt: {@code <received xmlns='urn:xmpp:receipts' id='...'/>}. */
public class DeliveryReceipt implements PacketExtension {
	public static final String NAMESPACE = "urn:xmpp:receipts";
	public static final String ELEMENT = "received";
	private final String id;

	public DeliveryReceipt(String id) {
		this.id = id;
	}

	public String getId() { return id; }

	@Override
	public String getElementName() { return ELEMENT; }

	@Override
	public String getNamespace() { return NAMESPACE; }

	@Override
	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'" + (id == null ? "" : " id='" + StringUtils.escapeForXML(id) + "'") + "/>";
	}

	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			return new DeliveryReceipt(attributeMap.get("id"));
		}
	}
}
