/*
 * Keeps the orientation chosen for the next full-screen ad and deletes that orientation's cache
 * file, whose name embeds the number, for example interstitialCache.1.html for portrait.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * 向きごとの全画面広告キャッシュ(interstitialCache.&lt;向き&gt;.html)
 */
class FullScreenAd {
	/** 次に表示する広告の向き(1:縦, 2:横)。getCacheFilePathが記録する **/
	static int nextAdOrientation = Configuration.ORIENTATION_PORTRAIT;

	static void deleteAdCache(final Activity activity) {
		final String fileName = "interstitialCache." + nextAdOrientation + ".html";
		if(activity.getFileStreamPath(fileName).delete()) {
			Util.log("削除 Cache File=" + fileName, LogType.INFO);
		}
	}
}
