/*
 * Runs the Unity player and gives a Unity script static methods to register ad event callbacks and
 * to open ads. onCreate also turns on WebView remote debugging for debuggable builds on API 19 and
 * up. Each show method calls goodADSDK.showInterstitialV2 on the UI thread of
 * UnityPlayer.currentActivity. They differ only in the movie and distribution flag pair they pass:
 * static (false, true), video (true, false) and mixed (true, true).
 */
package com.example.revolab.samplelib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.jalrenor.goodad.GoodAdEventNotify;
import com.jalrenor.goodad.GoodAdListener;
import com.jalrenor.goodad.goodADSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class goodADSamplePlugin extends UnityPlayerActivity { 

	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
		
        // デバッグ可能なビルドでWebViewDebugを有効に。特にリリースバージョンを作成する場合は気をつけてね 
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		WebView.setWebContentsDebuggingEnabled(true);
		}
    }


    //コールバックをセット
	public static void registerEvent(){
    // Each call builds a new notifier whose listener methods have empty bodies, so the events it
    // receives trigger no action.
    GoodAdEventNotify goodAdEventNotify = new GoodAdEventNotify();

    //上のnewでできたgoodAdEventNotifyにnew GoodAdListener();を加えている
    goodAdEventNotify.setListener(new GoodAdListener() {
        @Override
        public void onPlayGoodAdMovie() {
            //動画の再生開始
        }

        @Override
        public void onEndedGoodAdMovie() {
            //動画の再生終了
        }

        @Override
        public void onReturnNoAd() {
            //広告の返却が無い場合
        }
    });

    //goodAdEventNotifyをセットする
    goodADSDK.setNotify(goodAdEventNotify);
    }

	
	public static void showGoodAdFullScreen(){
		final Activity unityAct = UnityPlayer.currentActivity;

		// The SDK call works with views, so it is posted to the activity's UI thread, since
		// Android views may only be used there.
		unityAct.runOnUiThread(new Runnable(){

			public void run(){
			
				boolean movieFlag = false;
				boolean distributionFlag = true;
				
				//静的な全画面広告（動画ではないよ）を呼び出し
				goodADSDK.showInterstitialV2(unityAct, null, movieFlag, distributionFlag);
			}
		});
	}
	
	public static void showGoodAdVideo(){
		//動画広告の呼び出し
		final Activity unityAct = UnityPlayer.currentActivity;

		unityAct.runOnUiThread(new Runnable(){
			public void run(){

				boolean movieFlag = true;
				boolean distributionFlag = false;
				
				//動画放映用
				goodADSDK.showInterstitialV2(unityAct, null, movieFlag, distributionFlag);
			}
		});
	}
	
	public static void showGoodAd(){
		//全画面広告(静止画と動画混在)の呼び出し
		final Activity unityAct = UnityPlayer.currentActivity;

		unityAct.runOnUiThread(new Runnable(){
			public void run(){
				
				//全画面広告の呼び出し
				goodADSDK.showInterstitialV2(unityAct, null, true, true);
			}
		});
	}

}
