// Stands in for the aSmack fork's org.jivesoftware.smackx.receipts.ReceiptReceivedListener.
package org.jivesoftware.smackx.receipts;

public interface ReceiptReceivedListener {
	void onReceiptReceived(String fromJid, String toJid, String receiptId);
}
