/*
 * Serves as the ad fragment's WebViewClient: when a real page finishes loading it hides the gray
 * background and runs the one static callback, and it turns the page's navigations into SDK events
 * or browser launches. executeJs runs script in the current fragment's WebView without navigating
 * it. The callback is static, so setCallBack replaces it for every instance at once.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 広告フラグメントのWebViewClient。広告ページの読み込み完了と、ページからの遷移を扱う
 */
class InterstitialWebViewClient extends WebViewClient {
	private static final String MOVIE_START = "goodad://movie/start";
	private static final String MOVIE_END = "goodad://movie/end";
	/** ページの読み込み完了時に呼ぶ処理 **/
	private static ThreadCallBack callback = null;

	static void setCallBack(final ThreadCallBack callback) {
		InterstitialWebViewClient.callback = callback;
	}

	/**
	 * 広告フラグメントのWebViewでJavaScriptを実行する(表示中のURLは変えない)
	 */
	static void executeJs(final Activity activity, final String js) {
		final FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
		if(fragment == null || fragment.webView == null) {
			Util.log("JavaScriptを実行するWebViewがありません。", LogType.WARN);
			return;
		}
		Util.log("JavaScriptの実行:" + js, LogType.DEBUG);
		fragment.webView.evaluateJavascript(js, null);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		Util.log("onPageFinished:" + url, LogType.DEBUG);
		// The blank page is loaded to clear the ad, so its finish must not hide the background or
		// run the callback.
		if(FMCommonAd.BLANK_PAGE.equals(url)) {
			return;
		}
		final Activity activity = Util.castActivity(view.getContext());
		ProgressDialog.hide(activity);
		if(callback != null) {
			// Passes true as the result, marking the page load as successful.
			callback.execute(activity, true);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		Util.log("shouldOverrideUrlLoading:" + url, LogType.DEBUG);
		if(MOVIE_START.equals(url)) {
			goodADSDK.eventNotify.startMovieAd();
			return true;
		}
		if(MOVIE_END.equals(url)) {
			goodADSDK.eventNotify.endMovieAd();
			return true;
		}
		if(url.startsWith("http://") || url.startsWith("https://")) {
			// 広告のクリック: アプリの外で開く
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		return false;
	}
}
