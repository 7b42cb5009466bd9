// Stands in for the aSmack fork's org.jivesoftware.smackx.receipts.DeliveryReceiptRequest.
package org.jivesoftware.smackx.receipts;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.provider.EmbeddedExtensionProvider;

/** XEP-0184 request: {@code <request xmlns='urn:xmpp:receipts'/>}. */
public class DeliveryReceiptRequest implements PacketExtension {
	public static final String NAMESPACE = DeliveryReceipt.NAMESPACE;
	public static final String ELEMENT = "request";

	@Override
	public String getElementName() { return ELEMENT; }

	@Override
	public String getNamespace() { return NAMESPACE; }

	@Override
	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
	}

	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			return new DeliveryReceiptRequest();
		}
	}
}
