/*
 * Callback run with the activity and a result once asynchronous work ends.
 */
package com.jalrenor.goodad;

import android.app.Activity;

/**
 * 非同期処理の終了時に呼ばれるコールバック
 */
interface ThreadCallBack {
	void execute(Activity activity, Object result);
}
