/*
 * Shows an ad web page in a fragment that fills the activity's content area, keeping one shared
 * instance in a static field. addFragment adds that fragment hidden under a tag tied to the
 * activity. show then reveals it, wires back-key and focus-loss handlers and runs the page's start
 * script. hide conceals it and unhooks those handlers, and removeFragment takes it out of the
 * manager. The static closeFlg is cleared once the add is committed and set again by onStop or any
 * failed transaction, so onResume can tell a return from background and close the ad.
 */
package com.jalrenor.goodad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FMCommonAdFragment extends Fragment {

	final static String BLANK_PAGE = "about:blank";
    // Fragment識別用タグ
    private final static String IDENTIFICATION_TAG_PREFIX = "goodAdFMCommonAdFragment";
    /**
     * Shared instance used by every static method; cleared in onDestroyView and removeInstance,
     * and set again by onCreateView, onResume, or addFragment when a fragment with the tag already
     * exists.
     */
    private static FMCommonAdFragment self;
    static String adURL;
    // onResumeでバックグラウンドから復帰したことを検知するフラグ
    static boolean closeFlg = true;
    public static boolean isCloseFlg(){
        return closeFlg;
    }
    /**
     * Stays null until onCreateView builds the view, so addFragment checks it before touching
     * visibility.
     */
    WebView webView = null;
    
	/**
	 * Lazily creates the shared fragment; with createFlg false a missing instance yields null
	 * instead of a new fragment, which lets hide skip work when nothing was ever shown.
	 */
	static FMCommonAdFragment getInstance(final Activity activity, boolean createFlg) {
        if( !createFlg && self == null) return null;
    	
        if(self == null) {
	        self = new FMCommonAdFragment();
	        Util.log("FMCommonAdFragmentの生成", LogType.FRAGMENT);

        }else{
	        Util.log("FMCommonAdFragment、Fragmentを使いまわす", LogType.FRAGMENT);
        }

		return self;
    }

	/**
	 * Always returns a fragment, creating one when none is held.
	 */
	static FMCommonAdFragment getInstance(final Activity activity) {
		return getInstance(activity, true);
    }

	/**
	 * フラグメントの識別子.
	 * @param activity アクティビティ
	 * @return フラグメントの識別子
	 */
	static String getFragmentTag( final Activity activity ) {
		// A null activity gives an empty tag, so a lookup by that tag belongs to no particular
		// activity.
		if(activity == null){
			Util.log("activityがnullです。", LogType.ERROR);
			return "";
		}
        // Appending the activity's hash code gives each activity instance its own tag, e.g. the
        // prefix followed by 12345 for an activity whose hashCode is 12345.
        return IDENTIFICATION_TAG_PREFIX + activity.hashCode();
    }
	
	/**
	 * フラグメントの追加.<br>
	 * フラグメントの新規作成/既存利用/追加済みの場合の処理判断をする.<br>
	 * フラグメントのライフサイクルにもとづくため、外からは不用意にコールしないこと.<br>
	 * @param activity アクティビティ
	 */
	static void addFragment( final Activity activity ) {
		if(activity == null){
			Util.log("activityがnullです。", LogType.ERROR);
			return;
		}
		
		final String tag = getFragmentTag( activity );
        final FragmentManager fm = activity.getFragmentManager();
        // Fragment をタグ(文字列)から取得する
        final FMCommonAdFragment fragment = (FMCommonAdFragment) fm.findFragmentByTag(tag);
        Util.log("addFragmentの実行:"+(fragment == null), LogType.FRAGMENT);

        // 対象のFragmentがすでに生成されている場合はフラグメントの生成を行わない.
        if( fragment != null ) {
        	// Adopts the fragment the manager already holds, so later show and hide act on that
        	// attached fragment rather than on a detached one.
        	self = fragment;

        	Util.log("fragment.isAdded = " + fragment.isAdded(), LogType.FRAGMENT);
        	
            // 当該フラグメント中のWebViewを取得し、表示させる(Fragmentに紐ずくWebViewを取得)
            if(fragment.webView != null)
            	fragment.webView.setVisibility(View.VISIBLE);
            // リターンする
            return;
        }
        
        // Called from the UI thread, runOnUiThread runs this at once, so the add completes before
        // addFragment returns; from another thread it is queued.
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
        		
    			
    			// Fragmentの追加
    			Util.log("FMCommonAdFragmentのcontentへの追加:Start.", LogType.DEBUG);
    			try {
    				FragmentTransaction transaction = fm.beginTransaction();
    				FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity);
    				
    				//WebViewの親となるtransactionのginstance が無い場合(NullPointerException 回避)
    				if(!fragment.isAdded())
    					transaction.add(android.R.id.content, fragment, tag);

    				// The fragment enters the layout hidden; only show makes it visible.
    				transaction.hide(fragment);
    				transaction.commit();

    				// ベタなフラグ変更処理を実施.
    				closeFlg = false;
    				
    				// 処理の実行
    				fm.executePendingTransactions();
    			} catch(Exception e) {
    				// 処理が正常に終了しない場合Fragment関連の例外を許可.
    				// TODO: そのままにした場合、処理が回復しないため、原因究明が必要
    				closeFlg = true;
    				Util.log("Fragment処理中(addFragment)に問題発生.Fragment処理回避." +
    			             "Exception#getMessage=" + e.getMessage(), LogType.WARN);
    			}
    			Util.log("FMCommonAdFragmentの追加:End.", LogType.DEBUG);
            }
        });
    }

    @Override
    public void onAttach(final Activity activity) {
        Util.log("onAttach", LogType.FRAGMENT);
        super.onAttach(activity);
    }
    
    @Override
  	public void onCreate(Bundle savedInstanceState){
        Util.log("onCreate", LogType.FRAGMENT);
  		super.onCreate(savedInstanceState);
  	}
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState){
        Util.log("onActivityCreated", LogType.FRAGMENT);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart(){
        Util.log("onStart", LogType.FRAGMENT);
        super.onStart();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// 一度コンテンツ定義時に設定せずに、OSに設定を削除された場合のフラグ復帰処理.
        if(self == null){
	        Util.log("Fragmentの付け直しを行いました。", LogType.FRAGMENT);
	        self = this;

        }
    	
        Util.log("onResume", LogType.FRAGMENT);
        // バックグラウンドから復帰した場合
        if(closeFlg){
	        Util.log("広告がバックグラウンドに回っていたため、広告を閉じます。", LogType.INFO);
            FMCommonAd.closeAd( getActivity() );
			// コンバージョンの確認
	        Conversion.checkConversionOnResume( getActivity() );
	        Conversion.checkConversionPeriodically( getActivity() );
        }
    }

    @Override
    public void onPause() {
        Util.log("onPause", LogType.FRAGMENT);
        super.onPause();
    }
    
    @Override
    public void onStop(){
        Util.log("onStop", LogType.FRAGMENT);
        super.onStop();
		// Marks the next onResume as a return from background, which makes it close the ad.
		closeFlg = true;
    }

    @Override
    public void onDestroyView() {
        Util.log("onDestroyView", LogType.FRAGMENT);
        super.onDestroyView();
        // インスタンスの削除を行う
        self = null;
    }

    @Override
    public void onDestroy(){
        Util.log("onDestroy", LogType.FRAGMENT);
        super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        Util.log("onDetach", LogType.FRAGMENT);
        super.onDetach();
        // 広告をクリックした場合の戻り時の処理.
        // Fragment自体は、戻り時にデタッチされる.
        Interstitial.checkResultActivity( getActivity() );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Util.log("onCreateView", LogType.FRAGMENT);
        final Activity activity = getActivity();
        // Whichever fragment the system builds a view for becomes the shared instance.
        self = this;

        // WebView生成
        webView = createWebView( activity );
        webView.bringToFront();
        
        // The WebView is the fragment's whole view, so getView in show and hide returns this
        // WebView.
        return webView;
    }

    /**
     * WebViewの生成
     * @return WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
	static WebView createWebView(final Activity activity) {
        // WebView を生成.
        final WebView webView = new WebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        // MediaPlayerのユーザー操作チェックが厳しくなったことへの対応
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        
        // WEBページの背景色の設定
        webView.setBackgroundColor(Color.TRANSPARENT);
        // WEBViewをレイアウトに合わせるために設定.
        webView.getSettings().setLoadWithOverviewMode(true);
        // ワイドビューポートを設定する
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript の実行を許可する
        webView.getSettings().setJavaScriptEnabled(true);
        // キャッシュを利用しないように設定する
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // スクロールバーの表示位置の設定
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // キャッシュをクリアする
        webView.clearCache(true);
        // 縦スクロールに応じてバーの表示/非表示を決める
        webView.setVerticalScrollbarOverlay(true);
        // WEBViewフォーカスを当てるようにして、KEYイベントの制御ができるようにします.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        
        // 余白を0に設定する
        webView.setPadding(0, 0, 0, 0);
        // WebChromeClient と WebViewClient をセットする
        webView.setWebChromeClient(new WebChromeClient() {
        	@Override
	        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// A JavaScript alert from the page is consumed here: its message is stored as the
				// identifier and it is confirmed at once, so no dialog appears.
				Metadata.setDfpUuid( activity, message );
	        	// Confirming releases the page's blocked alert call; returning true stops the
	        	// default dialog.
	        	result.confirm();
	            return true;
	        }
		});
        webView.setWebViewClient(new InterstitialWebViewClient());

        return webView;
    }

    /**
     * フラグメント表示プロセス
     */
    static void show( final Activity activity ) {
    	if(activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
            return;
        }
        // Creates the instance if absent, but a fresh instance is not attached, which the check
        // below catches.
        final FMCommonAdFragment instance = getInstance(activity);
        
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Fragment非同期処理のため、指定の処理が完了しているか確認.
                if(instance.getActivity() == null){
                    // An instance not yet attached to an activity ends show here, so addFragment
                    // must have attached it earlier.
                    return;
                }
                
				// フラグメントマネージャの取得.
				FragmentManager fragmentManager = activity.getFragmentManager();

				// フラグメント表示処理を開始
				if(fragmentManager == null)
					return;

				// Orientation is fixed before the fragment appears; hide releases it.
				Interstitial.controlOrientationFix(activity, true);
				// On the UI thread this runs at once: an existing tagged fragment becomes the
				// shared one and its WebView visible, otherwise the fragment is added hidden.
				FMCommonAdFragment.addFragment(activity);
				
				final FragmentTransaction transaction = fragmentManager.beginTransaction();
                // フラグメントを表示させる.
				Util.log("Fragment表示", LogType.FRAGMENT);
                transaction.show(instance);
                try {
					// executePendingTransactions below applies the show now, so getView and the
					// listeners that follow work on a visible view.
					transaction.commit();
					// 他の処理(広告データの取得処理待ちなどの原因)によって、表示プロセスの進行に影響が出るのを防ぐ
					fragmentManager.executePendingTransactions();
                } catch(Exception e) {
    				// 処理が正常に終了しない場合Fragment関連の例外を許可.
    				// TODO: そのままにした場合、処理が回復しないため、根本の解決(原因究明/対応)が必要
    				closeFlg = true;
    				Util.log("Fragment処理中(show)に問題発生.Fragment処理回避." +
    			             "Exception#getMessage=" + e.getMessage(), LogType.WARN);
    				// On failure no key or focus handlers are attached and the show count and
    				// start script are skipped.
    				return;
                }
                
                // ビュー取得
                final View view = instance.getView();
                
                // 広告表示が終わった後の戻るボタン制御.
                View rootView = view.getRootView();
                if(rootView != null){
                	rootView.bringToFront();
                }

                // Focus is needed for the key listener to get the back key and for a later loss of
                // focus to close the ad.
                view.requestFocus();
                view.setOnKeyListener(new View.OnKeyListener(){
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Util.log("ボタンが押下されました。:" + keyCode,LogType.INFO);
                        // Back closes the ad and consumes the event; every other key returns false
                        // and goes on to normal handling.
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            Util.log("BACKボタンが押下されました。",LogType.INFO);
                            FMCommonAd.closeAd(activity);
                            return true;
                        }
                        return false;
                    }
                });
                view.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Util.log("FocusChangeを確認しました。", LogType.INFO);
                        // Leaving focus counts as leaving the ad: it is closed and then the result
                        // activity is checked.
                        if(!hasFocus){
                            Util.log("focusが外れたため、広告表示を終了します。", LogType.INFO);
    						FMCommonAd.closeAd(activity);
    			            Interstitial.checkResultActivity( activity );
                        }
                    }
                });

                // Counting, starting the page script and deleting the cache happen only after the
                // show transaction succeeded.
                Metadata.addShowCount(activity);
                // 初期ロードメソッドの実行
                InterstitialWebViewClient.executeJs(activity, "start();");

                // 広告表示が行われたことを確認後、キャッシュを削除.
                FMCommonAd.deleteAdCache(activity);
                Util.log("キャッシュを削除", LogType.DEBUG);
            }
        });
    }
    
	/**
     * フラグメントの非表示処理です.<br>
     * フラグメントの非表示処理を要求 hide(activity);
     */
    static void hide(final Activity activity) {
        Util.log("広告の非表示：Start.", LogType.DEBUG);
    	if(activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
            return;
        }
        // Passing false avoids creating a fragment just to hide it; with none held the runnable
        // below returns at once.
        final FMCommonAdFragment fragment = getInstance(activity, false);
        // Orientation is released even when there is no fragment to hide.
        Interstitial.controlOrientationFix(activity, false);
        
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
            	
                // Fragment非同期処理のため、指定の処理が完了しているか確認.
                if(fragment == null || fragment.getActivity() == null){
                    // A fragment no longer attached has no manager to hide it in, so nothing is
                    // done.
                    return;
                }
                
                // フラグメントマネージャの取得.
                FragmentManager fragmentManager = activity.getFragmentManager();
                if(fragmentManager != null) {
                    try {
						// フラグメント非表示処理を開始
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						
						// フラグメントを隠す.
						Util.log("Fragment非表示", LogType.FRAGMENT);
						transaction.hide(fragment);
						
						// 非同期実行
						transaction.commit();
						
	                    // 生成したフラグメントのWebView を取得.
	                    final View view = fragment.getView();
	                    // アタッチされたイベントを削除.
	                    view.setOnKeyListener(null);
	                    // Removing the listeners keeps the hidden view's later focus loss or key
	                    // events from closing the ad again.
	                    view.setOnFocusChangeListener(null);

						// 他の処理(広告データの取得処理待ちなどの原因)によって、表示プロセスの進行に影響が出るのを防ぐ
	                    fragmentManager.executePendingTransactions();
                    } catch(Exception e) {
        				// 処理が正常に終了しない場合Fragment関連の例外を許可.
        				// TODO: そのままにした場合、処理が回復しないため、根本の解決(原因究明/対応)が必要
        				closeFlg = true;
        				Util.log("Fragment処理中(hide)に問題発生.Fragment処理回避." +
        				         "Exception#getMessage=" + e.getMessage(), LogType.WARN);
                    }
                }
            }
        });
    }

    /**
     * フラグメントの削除処理.<br>
     * @param activity アクティビティ
     */
    static void removeFragment(final Activity activity) {
    	if(activity == null){
			Util.log("activityがnullです。", LogType.ERROR);
            return;
    	}
    	
        // getInstance here creates a fragment when none is held; that new one is not added, so the
        // check below stops the removal with a warning.
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Fragmentの削除
    			Util.log("FMCommonAdFragmentの削除:Start.", LogType.DEBUG);
    			try {
	                // フラグメントマネージャの取得.
	                final FragmentManager fragmentManager = activity.getFragmentManager();
	                // Fragmentのインスタンス取得
	                FMCommonAdFragment instance = FMCommonAdFragment.getInstance(activity);

					// Fragmentの追加状態による処理判断.
					if(!instance.isAdded()){
				        Util.log("広告表示枠がaddされていないため、対象のremoveを中断しました。", LogType.WARN);
						return;
					}

					FragmentTransaction transaction = fragmentManager.beginTransaction();
					
					// Fragmentを削除.
	                transaction.remove(instance);
	                transaction.commit();
	                // Runs the removal at once, so the fragment's onDestroyView clears the shared
	                // reference before this returns.
	                fragmentManager.executePendingTransactions();
    			} catch(Exception e) {
    				// 処理が正常に終了しない場合Fragment関連の例外を許可.
    				// TODO: そのままにした場合、処理が回復しないため、原因究明が必要
    				closeFlg = true;
    				Util.log("Fragment処理中に問題発生(removeFragment).Fragment処理回避." +
    						 "Exception#getMessage=" + e.getMessage(), LogType.WARN);
    			}
    			Util.log("FMCommonAdFragmentの削除:End.", LogType.DEBUG);
            }
        });
    }
    
    /**
     * Drops the shared reference without touching the manager; the next getInstance builds a new
     * fragment.
     */
    static void removeInstance(){
    	self = null;
    }
}
