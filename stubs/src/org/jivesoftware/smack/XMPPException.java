// Stands in for the aSmack fork's org.jivesoftware.smack.XMPPException.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

/** A failure: a plain message, a stanza error, a stream error condition, or a wrapped cause. */
public class XMPPException extends Exception {
	private XMPPError error;
	private String streamErrorCondition;

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}

	public XMPPException(XMPPError error) {
		super(String.valueOf(error));
		this.error = error;
	}

	/** A stream error; the message (and so toString()) holds the condition, e.g. "stream:error (conflict)". */
	public XMPPException(String message, String streamErrorCondition) {
		super((message == null ? "" : message + ": ") + "stream:error (" + streamErrorCondition + ")");
		this.streamErrorCondition = streamErrorCondition;
	}

	public XMPPError getXMPPError() { return error; }

	public String getStreamErrorCondition() { return streamErrorCondition; }
}
