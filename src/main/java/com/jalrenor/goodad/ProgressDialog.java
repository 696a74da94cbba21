/*
 * Shows at most one non-cancelable progress dialog at a time as the gray background; show
 * dismisses any earlier one first.
 */
package com.jalrenor.goodad;

import android.app.Activity;

/**
 * 広告の準備中に出すグレーの背景
 */
class ProgressDialog {
	private static android.app.ProgressDialog dialog = null;

	static void show(final Activity activity) {
		hide(activity);
		dialog = new android.app.ProgressDialog(activity);
		dialog.setCancelable(false);
		dialog.show();
	}

	static void hide(final Activity activity) {
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
