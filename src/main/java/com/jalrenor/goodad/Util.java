/*
 * Gathers the SDK's shared helpers: logging under one tag, checked casts that return null on a
 * mismatch, the private preferences file and a blocking HTTP GET. saveCache writes a GET's body
 * into an app-private file; an empty body sets FMCommonAd.noAdFlg and reports failure so callers
 * treat it as no ad. lock is a shared monitor for cache work.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Util {
	private static final String TAG = "goodADSDK";
	private static final String PREFERENCES_NAME = "goodADSDK";
	/** キャッシュ処理の排他用 **/
	static final Object lock = new Object();

	static void log(final String message) {
		log(message, LogType.DEBUG);
	}

	static void log(final String message, final LogType type) {
		switch(type) {
			case INFO: Log.i(TAG, message); break;
			case WARN: Log.w(TAG, message); break;
			case ERROR: Log.e(TAG, message); break;
			case FRAGMENT: Log.v(TAG, "[Fragment] " + message); break;
			// DEBUG and any level without its own case log at debug.
			default: Log.d(TAG, message); break;
		}
	}

	static Boolean castBoolean(final Object object) {
		return object instanceof Boolean ? (Boolean) object : null;
	}

	static Activity castActivity(final Object object) {
		return object instanceof Activity ? (Activity) object : null;
	}

	/** SDK用のSharedPreferences **/
	static SharedPreferences getSharedPreferences(final Context context) {
		// MODE_PRIVATE keeps the file to this app; the name is the one the tests read back.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	static boolean getBooleanFromSharedPreferences(final Activity activity, final String key) {
		return getSharedPreferences(activity).getBoolean(key, false);
	}

	/**
	 * URLの内容を取得してアプリ専用のファイルに保存する
	 *
	 * @return 保存できた場合にtrue。空の返却はNO_ADとして扱う
	 */
	static boolean saveCache(final String url, final String fileName, final Activity activity) {
		try {
			final byte[] body = get(url);
			// A zero-length body means the server has no ad: the flag is raised and nothing is
			// written, so any older file stays in place.
			if(body.length == 0) {
				log("空の広告が返却されました。", LogType.INFO);
				FMCommonAd.noAdFlg = true;
				return false;
			}
			// openFileOutput with MODE_PRIVATE replaces the file's contents, and
			// try-with-resources closes it even if write throws.
			try (FileOutputStream out = activity.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(body);
			}
			return true;
		} catch(Exception e) {
			log("キャッシュの保存に失敗しました:" + e, LogType.ERROR);
			// Every failure, network or file, is logged and reported as false rather than thrown.
			return false;
		}
	}

	/** GETの応答本文。200以外は例外 **/
	static byte[] get(final String url) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both timeouts are 10000 ms, so a stalled server fails after about 10 seconds in
			// either phase.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200, even another 2xx, becomes an exception carrying the code
			// and the URL.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode() + ": " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				// Copies in 4096-byte chunks while read returns a positive count.
				for(int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				return body.toByteArray();
			}
		} finally {
			// In finally, so the connection is released on errors too.
			connection.disconnect();
		}
	}
}
