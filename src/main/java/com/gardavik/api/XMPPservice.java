package com.gardavik.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ChatApi.login and reloginXmpp, stopped by logout; each start logs in to XMPP.
 */
public class XMPPservice extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ChatApi.startXmppLogin();
		// START_STICKY lets Android restart a killed service, and each restart logs in again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
