// Stands in for the aSmack fork's org.jivesoftware.smack.provider.PacketExtensionProvider.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/** Builds an extension from the parser placed on the extension's start tag. */
public interface PacketExtensionProvider {
	PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
