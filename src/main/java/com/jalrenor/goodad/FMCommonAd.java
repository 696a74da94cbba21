/*
 * Shows a full-screen HTML ad in the WebView held by FMCommonAdFragment. show checks the activity,
 * stops if an ad is visible, attaches the fragment and, when its WebView is blank, calls
 * showAdWithLoading. That method registers two callbacks, checks for a cached page for the current
 * orientation, and starts AdCacheAsyncTaskProcess, which either reuses that cache or downloads the
 * ad page through getCacheFile. On the UI thread the task passes its result to the single
 * registered callback, which loads a cache file into the WebView or falls back to a dialog ad or
 * Interstitial.checkResultActivity. The callback slot, two status fields and noAdFlg are static
 * and shared by every call.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

class FMCommonAd {
	/**
	 * Shared-preferences key; when it reads true, getCacheFile skips the download and reports
	 * success using the adTmpCache.html already on disk.
	 */
	static final String AD_CACHE_FILE_ENABLED_KEY = "cacheFileEnabled";

	/**
	 * A WebView whose original URL is null or this page counts as idle; closeAd loads it so that
	 * the next show passes isDisplayable again.
	 */
	static final String BLANK_PAGE = "about:blank";
	/** CallBack **/
	private static ThreadCallBack callback = null;
	/** 広告の呼び出し状態のステータス **/
	static AsyncTaskStatus adCacheGettingStatus = AsyncTaskStatus.UnKnown;
	/** 広告の反映状態のステータス **/
	static AsyncTaskStatus adCacheLoadingStatus = AsyncTaskStatus.UnKnown;
	/** NO_AD **/
	static boolean noAdFlg = false;

	/**
	 * コールバック処理を登録する
	 *
	 * @param callback
	 *            コールバック処理
	 * @return 登録の可否
	 */
	static boolean setCallBack(final ThreadCallBack callback) {
		// The slot holds one callback: while a task's callback is pending, a new registration is
		// refused and dropped, and the slot frees only in removeCallBack after the task's
		// onPostExecute.
		if(FMCommonAd.callback == null) {
			Util.log("CallBackの登録:Success.", LogType.DEBUG);
			FMCommonAd.callback = callback;
			return true;
		}
		Util.log("CallBackの登録:Failed.", LogType.DEBUG);
		return false;
	}

	/**
	 * コールバック処理を削除する
	 */
	static void removeCallBack() {
		// Called at the end of every onPostExecute, including when doInBackground returned null,
		// so a refused or skipped task still frees the slot.
		if(callback != null) {
			Util.log("CallBackの削除:Success.", LogType.DEBUG);
			callback = null;
		}
	}

	/**
	 * Static synchronized, so calls lock on the class and run one at a time; the loading argument
	 * is only logged. Display goes ahead only if isDisplayable finds the fragment attached to this
	 * same activity with a blank WebView, otherwise control goes to
	 * Interstitial.checkResultActivity.
	 */
	static synchronized void show(final Activity activity, final boolean loading, final boolean movieFlag, final boolean distributionFlag, final boolean dialog) {
		if(activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
			return;
		}
		if(isAdShowing(activity)) {
			Util.log("広告を表示中なので処理を中断しました。", LogType.WARN);
			return;
		}
		// 既存のフラグメント有無に関わらず、常にaddまで実行する
		FMCommonAdFragment.addFragment(activity);
		Util.log("広告の準備と表示を開始します。(loading = "+loading+")", LogType.INFO);
		if(FMCommonAd.isDisplayable(activity)) {
			showAdWithLoading(activity, movieFlag, distributionFlag, dialog);
		} else {
			Interstitial.checkResultActivity(activity);
		}
	}

	private static void showAdWithLoading(final Activity activity, final boolean movieFlag, final boolean distributionFlag, final boolean dialog) {
		Util.log("広告表示", LogType.INFO);

		// 背景のグレー化判定
		if("TRUE".equals(MetadataDto.showGrayBack)) {
			// The grey backdrop is used only when the metadata string equals "TRUE" exactly, case
			// included; the callback below hides it under the same test.
			ProgressDialog.show(activity);
		}
		// InterstitialWebViewClientへcallbackを登録する。
		InterstitialWebViewClient.setCallBack(new ThreadCallBack() {
			@Override
			public void execute(final Activity activity, final Object result) {
				final Boolean r = Util.castBoolean(result);
				if (r != null && r) {
					FMCommonAdFragment.show(activity);
				}
			}
		});
		// Must be registered before the task starts, because onPostExecute reads the slot; its
		// return value is ignored.
		setCallBack(new ThreadCallBack() {

			@Override
			public void execute(final Activity activity, final Object result) {
				final Boolean r = Util.castBoolean(result);
				// Fallback runs unless the task succeeded and loadAdCache then loaded a file.
				// Example: result true and loadAdCache true skips it; result true but no cache
				// file, or result false or null, runs it.
				if((r != null && r) ? !loadAdCache(activity) : true) {
					// 背景のグレー化判定
					if("TRUE".equals(MetadataDto.showGrayBack)) {
						ProgressDialog.hide(activity);
					}
					// noAdFlg is cleared before use so a later show starts fresh; a dialog ad
					// needs both the caller's dialog flag and MetadataDto.alertF.
					if(noAdFlg) {
						noAdFlg = false;
						Util.log("NO_AD です！", LogType.INFO);
						// ダイアログ広告表示フラグによる表示判定
						if(dialog && MetadataDto.alertF) {
							Util.log("ダイアログ広告を読み込みます。", LogType.INFO);
							DialogAd.show(activity);
						} else {
							Interstitial.checkResultActivity(activity);
						}
					} else {
						Interstitial.checkResultActivity(activity);
					}
				}
			}
		});
		// 現在の向きのインタースティシャル用キャッシュがあるか確認
		boolean cacheExists = false;
		// interstitialCache.1 is portrait, .2 is landscape; a cached page only counts for the
		// orientation it was saved in, and it must be non-empty.
		int orientation = Interstitial.getOrientation(activity, true);
		// An exception here is logged and leaves cacheExists false, so the task downloads instead.
		try{
			// Example: portrait with a non-empty interstitialCache.1.html gives true; landscape
			// with only that file gives false.
			if(activity.getFileStreamPath("interstitialCache.1.html").exists()&&activity.getFileStreamPath("interstitialCache.1.html").length()>0 &&orientation == Configuration.ORIENTATION_PORTRAIT){
				cacheExists = true;
			}
			if(activity.getFileStreamPath("interstitialCache.2.html").exists()&&activity.getFileStreamPath("interstitialCache.2.html").length()>0 &&orientation == Configuration.ORIENTATION_LANDSCAPE){
				cacheExists = true;
			}
		}catch(Exception e){
			Util.log("キャッシュ確認時の例外です:"+e,LogType.ERROR);
		}
		// A true cacheExists makes the task skip the network fetch and go straight to the callback.
		FMCommonAd.getAdCacheByAsyncTask(activity, movieFlag, distributionFlag, cacheExists);
	}

	static void getAdCacheByAsyncTask(final Activity activity, final boolean movieFlag, final boolean distributionFlag, final boolean cacheExists) {
		// The task is a non-static inner class, so an outer instance is created first; the four
		// arguments are boxed in this order, and doInBackground reads them by index.
		new FMCommonAd().new AdCacheAsyncTaskProcess().execute(activity, movieFlag, distributionFlag, cacheExists);
	}

	/**
	 * 広告キャッシュを取得する
	 *
	 * @param activity
	 *            Activity
	 * @param movieFlag
	 *            movieFlag
	 * @param distributionFlag
	 *            distributionFlag
	 * @return 動作結果
	 */
	static boolean getCacheFile(final Activity activity, final boolean movieFlag, final boolean distributionFlag) {
		// Starts true so that when the preference says the cache is already fetched, the method
		// reports success without any network call.
		boolean rtn = true;
		Util.log("広告キャッシュの取得:Start.", LogType.DEBUG);
		String adCacheUrl;
		String cacheFileUrl = null;
		// Util.lock is also held by loadFileOnWebView, so writing the cache file and loading a
		// file into the WebView never overlap.
		synchronized (Util.lock) {
			int orientation = Configuration.ORIENTATION_PORTRAIT;
			// Any orientation other than landscape, including undefined, is treated as portrait.
			if(Interstitial.getOrientation(activity, true) == Configuration.ORIENTATION_LANDSCAPE){
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			// Landscape maps to screenId 1 and portrait to 2, the mapping the getAdCacheUrl
			// javadoc gives.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				adCacheUrl = getAdCacheUrl(activity, 1, movieFlag, distributionFlag);
				cacheFileUrl = adCacheUrl + "&screenId=1";
			}else{
				adCacheUrl = getAdCacheUrl(activity, 2, movieFlag, distributionFlag);
				cacheFileUrl = adCacheUrl + "&screenId=2";
			}

			if (!Util.getBooleanFromSharedPreferences(activity, AD_CACHE_FILE_ENABLED_KEY)){
				rtn = Util.saveCache(cacheFileUrl, "adTmpCache.html" ,activity);
			} else {
				Util.log("既にキャッシュ取得済みのため、取得を回避しました。(TMP_CACHE_FILE_NAME)", LogType.INFO);
			}
			if(rtn){
				Util.log("ADのキャッシュに成功しました。", LogType.INFO);
				Util.log("Cache取得元 URL: "+cacheFileUrl, LogType.DEBUG);
				adCacheGettingStatus = AsyncTaskStatus.EndThread;
			}else {
				// On failure the no-ad event is raised through goodADSDK.eventNotify and the
				// status becomes ErrorThread, while success marks EndThread.
				goodADSDK.eventNotify.returnNoAd();
				Util.log("通信エラー、または空広告が返却されました。",LogType.DEBUG);
				Util.log("ADのキャッシュに失敗しました。", LogType.WARN);
				adCacheGettingStatus = AsyncTaskStatus.ErrorThread;
			}
		}
		Util.log("広告キャッシュの取得:End.", LogType.DEBUG);
		return rtn;
	}

	/**
	 * 広告表示可能判定を行う
	 *
	 * @param activity
	 *            Activity
	 * @return 判定結果
	 */
	static boolean isDisplayable(final Activity activity) {
		// Checks run in order; the first failing one logs and returns false.
		if (activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
			return false;
		}
		final FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity);
		if (fragment == null) {
			Util.log("fragmentがnullです。", LogType.ERROR);
			return false;
		}
		if (!fragment.isAdded()) {
			Util.log("fragment no added", LogType.ERROR);
			return false;
		}
		// Hash codes are compared to confirm the fragment belongs to the activity passed in, not
		// to an older one.
		if (fragment.getActivity() == null || fragment.getActivity().hashCode() != activity.hashCode()) {
			Util.log("fragment different", LogType.ERROR);
			return false;
		}
		// A WebView already holding a page means an ad is loading or shown, so display is refused.
		if (!isBlankOnWebView(activity)) {
			Util.log("webview error", LogType.ERROR);
			return false;
		}
		return true;
	}


	// 表示中か
	static boolean isAdShowing(final Activity activity) {
		// Showing means the fragment is added and visible and its close flag is not set; the tag
		// lookup is the fallback when getInstance returns null.
		FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
		// Fragmentが取得できない場合ActivityのfindFragmentByTagを利用する
		if(fragment == null){
			fragment = (FMCommonAdFragment)activity.getFragmentManager().findFragmentByTag(FMCommonAdFragment.getFragmentTag(activity));
		}
		if(fragment != null && fragment.isAdded() && fragment.isVisible() && !FMCommonAdFragment.isCloseFlg()){
			return true;
		} else {
			return false;
		}
    }
	
	/**
	 * 広告キャッシュURLを作成する
	 *
	 * @param activity
	 *            Activity
	 * @param screenId
	 *            screenId 1:横表示,2:縦表示
	 * @param movieFlag
	 *            movieFlag
	 * @param distributionFlag
	 *            distributionFlag
	 * @return 広告キャッシュURL
	 */
	static String getAdCacheUrl(final Activity activity, final int screenId, final boolean movieFlag, final boolean distributionFlag) {
		// Built as base URL, path, os and the two flags, then key parameters; screen parameters
		// follow only for a non-null activity.
		String cacheUrl = "";

		cacheUrl += Metadata.getMiddleServerBaseUrl(); // サーバ
		cacheUrl += "/iav1/fullscreen" + "?os=android" + "&movieDistributionFlag=" + movieFlag + "&isDistributionFlag=" + distributionFlag;
		cacheUrl += Metadata.getKeyQueryString(activity);

		if(activity != null){
			cacheUrl += "&screenId="+screenId;

			final DisplayMetrics outMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			final int width = outMetrics.widthPixels;
			int height = outMetrics.heightPixels;

			final float density = outMetrics.density;
			cacheUrl += "&density="+density;
			Util.log("density = "+density);
			Util.log("width = "+width, LogType.DEBUG);
			Util.log("height = "+height, LogType.DEBUG);
			cacheUrl += "&width="+width;
			// ステータスバーとタイトルバーの高さを差し引く
			try{
				final Rect rect = new Rect();
				final Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);

				// Only positive offsets are subtracted. Example: heightPixels 1920, rect.top 72
				// and content top 0 give height 1848; width stays at its full pixel value.
				int statusBarHeight = rect.top;
				if(statusBarHeight > 0){
					height -= statusBarHeight;
				}
				int titleBarHeight = window.findViewById(android.R.id.content).getTop();
				if(titleBarHeight > 0){
					height -= titleBarHeight;
				}
			}catch(Exception e){
				Util.log("Exception:"+e);
			}
			cacheUrl += "&height="+height;
		}
		return cacheUrl;
	}

	/**
	 * WebViewにアクセス可能なURIをLoadする
	 *
	 * @param activity
	 *            Activity
	 * @param fileUri
	 *            fileUri
	 * @return 動作結果
	 */
	static boolean loadFileOnWebView(final Activity activity, final String fileUri) {
		// Always returns true, even when nothing was loaded; loadAdCache's result depends only on
		// a path being found.
		Util.log("loadCache:Start.");

		synchronized (Util.lock) {
			final FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
			if (fragment == null || fragment.webView == null) {
				Util.log("WebViewもしくはFragmentがnullです。", LogType.WARN);
			} else {
				// Loading中に処理をしない
				if (isBlankOnWebView(activity)) {
					fragment.webView.loadUrl("file://" + fileUri);
					Util.log("file://" + fileUri, LogType.DEBUG);
				} else {
					Util.log("webViewへの多重読み込みです。", LogType.WARN);
				}
			}
		}
		Util.log("loadCache:End.");
		return true;
	}

	/**
	 * WebViewのURLが未設定、もしくは初期(BLANK)URLが読み込まれている場合に,True
	 *
	 * @param activity
	 *            Activity
	 * @return 動作結果
	 */
	private static boolean isBlankOnWebView(final Activity activity) {
		// True only when the fragment and WebView exist and the original URL is null or
		// about:blank.
		if (activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
			return false;
		}
		final FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
		if (fragment == null) {
			Util.log("Fragmentがnullです。", LogType.ERROR);
			return false;
		}

		if (fragment.webView == null) {
			Util.log("WebViewがnullです。", LogType.ERROR);
			return false;
		}

		if (fragment.webView.getOriginalUrl() == null) {
			return true;
		} else if (BLANK_PAGE.equals(fragment.webView.getOriginalUrl())) {
			return true;
		}
		return false;
	}

	/**
	 * 広告を閉じる
	 *
	 * @param activity
	 *            Activity
	 */
	static void closeAd(final Activity activity) {
		if (activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
			return;
		}

		FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
		if (fragment == null) {
			// Fragmentが取得できない場合ActivityのfindFragmentByTagを利用する
			fragment = (FMCommonAdFragment)activity.getFragmentManager().findFragmentByTag(FMCommonAdFragment.getFragmentTag(activity));

			if(fragment == null){
				Util.log("closeAd : 既に広告終了処理が行われていた為、処理を中断しました。",LogType.WARN);
				return;
			}
		}
		// Cleanup order: hide the WebView, release the orientation lock, hide the fragment, clear
		// the close flag that isAdShowing reads, then load the blank page so isBlankOnWebView
		// accepts the next ad.
		if(fragment.webView!=null) fragment.webView.setVisibility(View.INVISIBLE);

		Interstitial.controlOrientationFix(activity, false);

		FMCommonAdFragment.hide(activity);
		FMCommonAdFragment.closeFlg = false;

		if (fragment != null && fragment.webView != null) {
			Util.log("BLANKの読み込み", LogType.DEBUG);
			// 初期(BLANK)URLを読み込む
			fragment.webView.loadUrl(BLANK_PAGE);
		}
	}

	/**
	 * 広告キャッシュを削除する
	 *
	 * @param activity
	 *            Activity
	 */
	static void deleteAdCache(final Activity activity) {
		// Cleared before the null check, so the flag resets even when nothing is deleted.
		noAdFlg = false;
		if (activity == null) {
			Util.log("activityがnullです", LogType.ERROR);
			return;
		}

		// A call deletes only one cache: adTmpCache.html if it exists, otherwise the cache
		// FullScreenAd handles.
		if(activity.getFileStreamPath("adTmpCache.html").exists()){
			Util.log("削除 Cache File=" + activity.getFileStreamPath("adTmpCache.html").getAbsolutePath(),LogType.INFO);
			activity.getFileStreamPath("adTmpCache.html").delete();
		}else{
			FullScreenAd.deleteAdCache(activity);
		}
	}

	/**
	 * 広告キャッシュをWebViewに読み込む
	 *
	 * @param activity
	 *            Activity
	 * @return 動作結果
	 */
	static boolean loadAdCache(final Activity activity) {
		Util.log("広告を表示:Start.", LogType.DEBUG);
		boolean rtn = false;
		// Runs only when the fragment exists and is not yet visible; the StartThread status blocks
		// a nested run, and EndThread is set afterwards whether or not a file was found.
		final FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity);
		// 既に広告表示中の場合は処理しない
		if (fragment != null && !fragment.isVisible()) {
			if (adCacheLoadingStatus == AsyncTaskStatus.StartThread) {
				Util.log("広告反映処理の多重起動を回避しました。", LogType.WARN);
				return false;
			}
			adCacheLoadingStatus = AsyncTaskStatus.StartThread;

			String cacheFilePath = null;

			if (activity != null) {
				cacheFilePath = getCacheFilePath(activity);
			}
			// True means the load was requested, not that the page finished loading; visibility
			// comes later through the WebView client callback.
			if (cacheFilePath != null) {
				loadFileOnWebView(activity, cacheFilePath);
				rtn = true;
			} else {
				Util.log("表示できる広告がありません。", LogType.WARN);
			}
			adCacheLoadingStatus = AsyncTaskStatus.EndThread;
			Util.log("広告を表示:End.", LogType.DEBUG);
			return rtn;
		}
		Util.log("広告がない、もしくは表示中のため終了しました。", LogType.WARN);
		return rtn;
	}

	/**
	 * キャッシュ取得時の呼び出し(キャッシュからのWebViewへのURI読み込み)
	 *
	 * @param activity
	 *            Activity
	 * @return キャッシュファイルのパス(ない場合はnull)
	 */
	static String getCacheFilePath(final Activity activity) {
		Util.log("getCacheFilePath:Start.", LogType.DEBUG);
		String path = null;
		// Chooses the interstitial cache matching the orientation first, then adTmpCache.html.
		// Example: landscape with an empty interstitialCache.2.html and an existing
		// adTmpCache.html returns the adTmpCache.html path.
		int orientation = Interstitial.getOrientation(activity, true);
		// キャッシュ読込時の処理フロー
		// 1.指定の向きのインタースティシャル用キャッシュがある場合はそちらを優先
		// 2.インタースティシャル用のキャッシュがない場合でメインのキャッシュがある場合にメインを利用
		try{
			if(activity.getFileStreamPath("interstitialCache.1.html").exists()&&activity.getFileStreamPath("interstitialCache.1.html").length()>0 &&orientation == Configuration.ORIENTATION_PORTRAIT){
				path = activity.getFileStreamPath("interstitialCache.1.html").getPath();
			}
			if(activity.getFileStreamPath("interstitialCache.2.html").exists()&&activity.getFileStreamPath("interstitialCache.2.html").length()>0 &&orientation == Configuration.ORIENTATION_LANDSCAPE){
				path = activity.getFileStreamPath("interstitialCache.2.html").getPath();
			}
			// Records the orientation even when no file is found.
			FullScreenAd.nextAdOrientation = orientation;

			if((path == null || path.isEmpty()) && activity.getFileStreamPath("adTmpCache.html").exists()) {
				path = activity.getFileStreamPath("adTmpCache.html").getPath();
			}
		}catch(Exception e){
			Util.log("キャッシュ読込み時の例外です:"+e,LogType.ERROR);
		}
		Util.log("getCacheFilePath:End.");
		return path;
	}

	/**
	 * 広告キャッシュの取得を非同期で行う.
	 */
	private class AdCacheAsyncTaskProcess extends AsyncTask<Object, Integer, Activity> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background step.
		 */
		Boolean result = false;

		@Override
		protected Activity doInBackground(final Object... args) {
			Util.log("広告キャッシュ取得処理:Start");

			// Returning null here makes onPostExecute skip the callback while still clearing it.
			if (adCacheGettingStatus == AsyncTaskStatus.StartThread) {
				Util.log("多重起動防止のため、処理を終了します。", LogType.WARN);
				return null;
			}

			final Activity activity = Util.castActivity(args[0]);
			final boolean movieFlag = Util.castBoolean(args[1]);
			final boolean distributionFlag = Util.castBoolean(args[2]);
			boolean cacheExists = Util.castBoolean(args[3]);
			// Reusing the cache skips getCacheFile, so neither its status update nor its no-ad
			// event happens on this path.
			if(cacheExists){

				Util.log("過去のキャッシュがあるため使用", LogType.WARN);
				result = cacheExists;
			}else{
				// 広告キャッシュの取得
				result = getCacheFile(activity, movieFlag, distributionFlag);
			}
			return activity;
		}

		@Override
		protected void onPostExecute(final Activity activity) {
			// Runs on the UI thread; the callback gets the Boolean result, and the slot is emptied
			// right after.
			if (activity != null && callback != null) {
				callback.execute(activity, result);
			}
			removeCallBack();
		}
	}
}
