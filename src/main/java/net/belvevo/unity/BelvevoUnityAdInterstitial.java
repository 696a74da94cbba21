/*
 * Loads and shows a full-screen interstitial ad for Unity, reusing one AdInterstitial kept in
 * mAdInterstitial. All work is posted to the UI thread. loadInterstitial must run before
 * showInterstitial or dismissInterstitial, which do nothing while the field is null; each
 * loadInterstitial call loads again, but only the first supplies the frame ID, listener and
 * version strings.
 */
package net.belvevo.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import net.belvevo.internal.common.Platform;
import net.belvevo.listener.AdInterstitialListener;
import net.belvevo.view.AdInterstitial;

public class BelvevoUnityAdInterstitial {

    private AdInterstitial mAdInterstitial;

    public void loadInterstitial(final String frameId,
            final UnityAdInterstitialListener listener, final String unityVersion,
            final String pluginVersion) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both branches load; the instance is built only once, so arguments from later
                // calls are not used.
                if (mAdInterstitial == null) {
                    createInterstitial(frameId, listener, unityVersion, pluginVersion);
                    mAdInterstitial.load();
                } else {
                    mAdInterstitial.load();
                }
            }
        });
    }

    private void createInterstitial(final String frameId,
            final UnityAdInterstitialListener listener, final String unityVersion,
            final String pluginVersion) {

        Activity activity = UnityPlayer.currentActivity;

        // SDK callbacks are forwarded one-to-one to the Unity listener, with close reported as
        // dismiss and failure exceptions dropped.
        mAdInterstitial = new AdInterstitial(activity, frameId,
                new AdInterstitialListener() {
                    public void onReceiveAd() {
                        listener.onReceiveAd();
                    }

                    public void onShowAd() {
                        listener.onShowAd();
                    }

                    public void onCancelDisplayRate() {
                        listener.onCancelDisplayRate();
                    }

                    public void onTapAd() {
                        listener.onTapAd();
                    }

                    public void onCloseAd() {
                        listener.onDismissAd();
                    }

                    public void onLoadFailure(Exception e) {
                        listener.onLoadFailAd();
                    }

                    public void onShowFailure(Exception e) {
                        listener.onShowFailAd();
                    }
                });
        // Runs before the first load, which loadInterstitial calls right after this method
        // returns.
        mAdInterstitial.setPlatform(Platform.UNITY, unityVersion, pluginVersion);
    }

    public void showInterstitial() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mAdInterstitial != null) {
                    mAdInterstitial.show();
                }
            }
        });
    }

    public void dismissInterstitial() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mAdInterstitial != null) {
                    // The instance is kept after dismissal, so a later loadInterstitial reuses it.
                    mAdInterstitial.dismiss();
                }
            }
        });
    }
}
