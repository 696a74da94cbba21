/*
 * Locks the activity to its current orientation while a full-screen ad is up and later restores
 * the orientation it requested before. checkResultActivity ends the ad session on an activity once
 * no ad is showing, hiding the gray background and then unlocking.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * 全画面広告の画面の向きと終了処理
 */
class Interstitial {
	/** 固定する前にActivityが要求していた向き(固定中のみnull以外) **/
	private static Integer requestedOrientation = null;

	/**
	 * Activityの現在の向き
	 *
	 * @param current
	 *            現在の向きを返す(呼び出し元はすべてtrue)
	 * @return 1:縦, 2:横
	 */
	static int getOrientation(final Activity activity, final boolean current) {
		// Any configuration other than landscape, including undefined or square, is reported as
		// portrait.
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		return Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * 画面の向きを固定/解除する
	 *
	 * @param fix
	 *            trueで現在の向きに固定、falseで固定前の向きに戻す
	 */
	static synchronized void controlOrientationFix(final Activity activity, final boolean fix) {
		if(fix) {
			// Only the first fix records the prior request, so repeated fixes keep the original
			// value to restore.
			if(requestedOrientation == null) {
				requestedOrientation = activity.getRequestedOrientation();
			}
			activity.setRequestedOrientation(getOrientation(activity, true) == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(requestedOrientation != null) {
			activity.setRequestedOrientation(requestedOrientation);
			requestedOrientation = null;
		}
	}

	/**
	 * 広告が表示されていなければ、そのActivityでの広告処理を終える(グレー背景を消し、向きの固定を解除する)
	 */
	static void checkResultActivity(final Activity activity) {
		if(activity == null) {
			Util.log("checkResultActivity: activityがnullです。", LogType.ERROR);
			return;
		}
		if(!FMCommonAd.isAdShowing(activity)) {
			ProgressDialog.hide(activity);
			controlOrientationFix(activity, false);
		}
	}
}
