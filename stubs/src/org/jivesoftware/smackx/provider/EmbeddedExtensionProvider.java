// Stands in for the aSmack fork's org.jivesoftware.smackx.provider.EmbeddedExtensionProvider.
package org.jivesoftware.smackx.provider;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the start tag's attributes and the nested extensions that have a registered provider (others are
 * passed over) up to the end tag, then lets the subclass build the extension.
 */
public abstract class EmbeddedExtensionProvider implements PacketExtensionProvider {
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		String element = parser.getName(), namespace = parser.getNamespace();
		Map<String, String> attributes = new HashMap<>();
		for (int i = 0; i < parser.getAttributeCount(); i++) attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		List<PacketExtension> content = new ArrayList<>();
		int depth = parser.getDepth();
		for (int ev = parser.next(); !(ev == XmlPullParser.END_TAG && parser.getDepth() == depth); ev = parser.next()) {
			if (ev == XmlPullParser.END_DOCUMENT) throw new EOFException();
			if (ev == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				Object provider = ProviderManager.getInstance().getExtensionProvider(parser.getName(), parser.getNamespace());
				// A child with no registered provider is passed over and left out of content in
				// this stub, while Smack parses it with PacketParserUtils.parsePacketExtension
				// into a DefaultPacketExtension and adds that to content.
				if (provider instanceof PacketExtensionProvider) {
					PacketExtension ext = ((PacketExtensionProvider) provider).parseExtension(parser);
					if (ext != null) content.add(ext);
				}
			}
			if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) break;
		}
		return createReturnExtension(element, namespace, attributes, content);
	}

	protected abstract PacketExtension createReturnExtension(String currentElement, String currentNamespace,
			Map<String, String> attributeMap, List<? extends PacketExtension> content);
}
