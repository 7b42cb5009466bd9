package com.gardavik.api;

import java.util.Map;

/**
 * What the app hands in to ChatApi.getInstance: who the user is, and how files are uploaded.
 */
public interface BaseApi {
	String getMyId();

	String getMyNick();

	String getMyPortrait();

	/**
	 * uploadType 0 is an image or a location, 1 a voice, 2 a video; on success the map holds
	 * url and preview.
	 */
	void uploadFile(int uploadType, String path, OperateFileCallback cb);

	/**
	 * This answers an operation that returns nothing. In the tests onFailure carries the reason
	 * text, such as "no xmpp connection".
	 */
	interface OperateCallback {
		void onSuccess();

		void onFailure(String msg);
	}

	interface OperateFileCallback {
		void onSuccess(Map<String, String> params);

		void onFailure(String msg);

		void onProgress(int position, int total);
	}
}
