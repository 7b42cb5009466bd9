/*
 * Routes broadcast intents to the static chat entry points in ChatApi: a heartbeat action triggers
 * the XMPP keep-alive, a relogin action restarts XMPP, and a network connectivity change notifies
 * ChatApi. Any other action is logged and then ignored.
 */
package com.gardavik.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gardavik.chat.Log;

public class VtcReceiver extends BroadcastReceiver {
	/**
	 * The action strings are public so the code that schedules heartbeat and relogin broadcasts
	 * can address this receiver with exactly matching values.
	 */
	public final static String XMPP_HB_ACTION="com.gardavik.api.ChatApi.XMPP_HB_ACTION";
	public final static String XMPP_RELOGIN_ACTION="com.gardavik.api.ChatApi.XMPP_RELOGIN_ACTION";
	private final static String TAG="CHATRCV";
	@Override
	public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        // An intent with no action can't be matched, so it is logged as an error and dropped
        // before any equals call could throw.
        if(null==action){
        	Log.e(TAG,"why null action?");
        	return;
        }
		Log.d(TAG,"action="+action);
		if (action.equals(XMPP_HB_ACTION)) {
			ChatApi.xmppKeepAlive();
		} else if (action.equals(XMPP_RELOGIN_ACTION)) {
			ChatApi.restartXmpp();
		} else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			ChatApi.notifyNetworkChanged();
		}

	}

}
