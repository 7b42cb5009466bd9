/*
 * Pairs a session row with a message, as getRecentSessions returns.
 */
package com.gardavik.api;

public class ChatSessionData {
	public ChatSession data;
	public ChatMessage message;
	
	
}
