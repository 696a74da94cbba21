/*
 * Asks the ad server for the click conversion result on a background thread and logs the reply,
 * either on every resume or at most about once a day.
 */
package com.jalrenor.goodad;

import android.app.Activity;

/**
 * 広告クリック後の成果(コンバージョン)確認
 */
class Conversion {
	/** 定期確認の間隔(ミリ秒) **/
	private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;
	/**
	 * Preferences key holding the epoch millis of the last check; check stamps it before sending,
	 * so a failed request still counts.
	 */
	private static final String LAST_CHECK_KEY = "lastConversionCheck";

	static void checkConversionOnResume(final Activity activity) {
		check(activity);
	}

	static void checkConversionPeriodically(final Activity activity) {
		final long last = Util.getSharedPreferences(activity).getLong(LAST_CHECK_KEY, 0);
		// CHECK_INTERVAL is 24*60*60*1000 = 86,400,000 ms, so with no stamp stored (0) the check
		// runs, and after that only once the stamp is over a day old.
		if(System.currentTimeMillis() - last > CHECK_INTERVAL) {
			check(activity);
		}
	}

	/** 確認を一度UIスレッド外で送り、応答をログに出す **/
	private static void check(final Activity activity) {
		Util.getSharedPreferences(activity).edit().putLong(LAST_CHECK_KEY, System.currentTimeMillis()).apply();
		final String url = Metadata.getMiddleServerBaseUrl() + "/iav1/conversion?os=android" + Metadata.getKeyQueryString(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Util.log("コンバージョン確認:" + new String(Util.get(url), "UTF-8"), LogType.INFO);
				} catch(Exception e) {
					Util.log("コンバージョン確認に失敗しました:" + e, LogType.WARN);
				}
			}
		}).start();
	}
}
