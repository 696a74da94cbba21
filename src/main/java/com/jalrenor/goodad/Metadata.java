/*
 * Reads the app's manifest meta-data into MetadataDto's static fields and builds the key query
 * string every server URL carries. The loaded flag makes later load calls return at once, and
 * getMiddleServerBaseUrl reads the field directly, so it stays null until some load succeeds. The
 * identifier from the ad page and a running show count are kept in the SDK's preferences.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * manifestの設定とSDKのSharedPreferencesに置く値を扱う
 */
class Metadata {
	private static final String SHOW_GRAY_BACK = "goodad.showGrayBack";
	private static final String ALERT_F = "goodad.alertF";
	private static final String SERVER_BASE_URL = "goodad.serverBaseUrl";
	private static final String APP_KEY = "goodad.appKey";
	private static final String DFP_UUID_KEY = "dfpUuid";
	private static final String SHOW_COUNT_KEY = "showCount";
	private static boolean loaded = false;

	/**
	 * manifestの&lt;meta-data&gt;をMetadataDtoへ一度だけ読み込む
	 */
	static synchronized void load(final Activity activity) {
		// A null activity, missing meta-data or a lookup failure leaves loaded false, so a later
		// call tries again.
		if(loaded || activity == null) {
			return;
		}
		try {
			final Bundle metaData = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(metaData == null) {
				Util.log("meta-dataがありません。", LogType.ERROR);
				return;
			}
			// aapt compiles "TRUE" to a boolean, so the flags are read as text whatever their type.
			MetadataDto.showGrayBack = String.valueOf(metaData.get(SHOW_GRAY_BACK)).toUpperCase(Locale.US);
			// Example: TRUE, true or True all enable the dialog ad, while a missing key gives the
			// text NULL, which does not.
			MetadataDto.alertF = "TRUE".equals(String.valueOf(metaData.get(ALERT_F)).toUpperCase(Locale.US));
			MetadataDto.middleServerBaseUrl = metaData.getString(SERVER_BASE_URL);
			// A numeric app key comes back from the Bundle as a number, so it is turned into text;
			// a missing key stays null.
			MetadataDto.appKey = metaData.get(APP_KEY) == null ? null : String.valueOf(metaData.get(APP_KEY));
			loaded = true;
		} catch(PackageManager.NameNotFoundException e) {
			Util.log("meta-dataの読み込みに失敗しました:" + e, LogType.ERROR);
		}
	}

	static String getMiddleServerBaseUrl() {
		return MetadataDto.middleServerBaseUrl;
	}

	static String getKeyQueryString(final Activity activity) {
		load(activity);
		if(MetadataDto.appKey == null) {
			// With no app key, URLs carry no key parameter at all.
			return "";
		}
		try {
			// Example: the key sample app key becomes &key=sample+app+key, as the tests expect.
			return "&key=" + URLEncoder.encode(MetadataDto.appKey, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			return "";
		}
	}

	static void setDfpUuid(final Activity activity, final String value) {
		Util.getSharedPreferences(activity).edit().putString(DFP_UUID_KEY, value).apply();
	}

	static void addShowCount(final Activity activity) {
		final SharedPreferences preferences = Util.getSharedPreferences(activity);
		// The count starts from 0 when absent, so the first call stores 1.
		final int count = preferences.getInt(SHOW_COUNT_KEY, 0) + 1;
		preferences.edit().putInt(SHOW_COUNT_KEY, count).apply();
		Util.log("表示回数:" + count, LogType.DEBUG);
	}
}
