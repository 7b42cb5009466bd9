/*
 * Logging facade for the chat code. Each level writes to the Android log only when ChatApi.LOG is
 * true, and separately forwards to the static logCallback whenever one is set. The two outputs are
 * independent, so an app can disable platform logging and still receive every message through its
 * callback.
 */
package com.gardavik.chat;

import com.gardavik.api.ChatApi;

public class Log {
	/**
	 * Static and shared by all callers. Setting it to null stops forwarding without affecting the
	 * Android log.
	 */
	public static ChatApi.LogCallback logCallback=null;
	public static void i(String tag,String string) {
		if (ChatApi.LOG)
			android.util.Log.i(tag, string);
		if(null!=logCallback) logCallback.i(tag, string);
	}
	public static void e(String tag,String string) {
		if (ChatApi.LOG)
			android.util.Log.e(tag, string);
		if(null!=logCallback) logCallback.e(tag, string);
	}	
	public static void d(String tag,String string) {
		if (ChatApi.LOG)
			android.util.Log.d(tag, string);
		if(null!=logCallback) logCallback.d(tag, string);
	}
	public static void v(String tag,String string) {
		if (ChatApi.LOG)
			android.util.Log.v(tag, string);
		if(null!=logCallback) logCallback.v(tag, string);
	}	
	public static void w(String tag,String string) {
		if (ChatApi.LOG)
			android.util.Log.w(tag, string);
		if(null!=logCallback) logCallback.w(tag, string);
	}
}
