/*
 * Opens an AlertDialog whose view is a JavaScript-enabled WebView loading the server's dialog page
 * for this app key, with one positive button that only closes it.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * NO_AD時に表示するダイアログ広告
 */
class DialogAd {
	static void show(final Activity activity) {
		final WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		final String url = Metadata.getMiddleServerBaseUrl() + "/iav1/dialog?os=android" + Metadata.getKeyQueryString(activity);
		Util.log("ダイアログ広告:" + url, LogType.DEBUG);
		webView.loadUrl(url);
		new AlertDialog.Builder(activity)
				.setView(webView)
				.setPositiveButton("閉じる", null)
				.show();
	}
}
