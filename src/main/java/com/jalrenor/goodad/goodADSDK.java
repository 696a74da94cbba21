package com.jalrenor.goodad;

import android.app.Activity;

/**
 * Entry point of the SDK for the app.
 */
public class goodADSDK {
	/** 広告イベントの通知先 **/
	public static GoodAdEventNotify eventNotify;

	/**
	 * Replaces the notify target for every later ad, not just one.
	 */
	public static void setNotify(final GoodAdEventNotify notify) {
		eventNotify = notify;
	}

	/**
	 * 全画面広告を表示する
	 *
	 * @param activity
	 *            Activity
	 * @param notify
	 *            通知先(nullの場合は setNotify で登録済みのものを使う)
	 * @param movieFlag
	 *            動画広告を受け付けるか
	 * @param distributionFlag
	 *            静止画広告を受け付けるか
	 */
	public static void showInterstitialV2(final Activity activity, final GoodAdEventNotify notify, final boolean movieFlag, final boolean distributionFlag) {
		// A null notify keeps the one registered earlier.
		if(notify != null) {
			setNotify(notify);
		}
		// The server URL and key used to fetch the ad come from the manifest settings.
		Metadata.load(activity);
		FMCommonAd.show(activity, true, movieFlag, distributionFlag, true);
	}
}
