// Stands in for the aSmack fork's org.jivesoftware.smack.provider.IQProvider.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/** Builds an IQ from the parser placed on the IQ child's start tag. */
public interface IQProvider {
	IQ parseIQ(XmlPullParser parser) throws Exception;
}
