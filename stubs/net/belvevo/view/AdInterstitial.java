// Stand-in for the Belvevo ad SDK (an ad service, not part of this project): an interstitial that serves no real ad.
// A shown ad is a plain placeholder, a full-screen dialog of solid green with the word AD.
package net.belvevo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import net.belvevo.internal.common.Platform;
import net.belvevo.listener.AdInterstitialListener;

public class AdInterstitial {
    private final Activity activity;
    private final String frameId;
    private final AdInterstitialListener listener;
    private boolean loaded;
    private Dialog dialog;

    public AdInterstitial(Activity activity, String frameId, AdInterstitialListener listener) {
        this.activity = activity;
        this.frameId = frameId;
        this.listener = listener;
    }

    public void setPlatform(Platform platform, String platformVersion, String pluginVersion) {
    }

    public void load() {
        loaded = !TextUtils.isEmpty(frameId);
        if (loaded) {
            listener.onReceiveAd();
        } else {
            listener.onLoadFailure(new IllegalArgumentException("no frameId"));
        }
    }

    public void show() {
        if (!loaded) {
            listener.onShowFailure(new IllegalStateException("no ad loaded"));
            return;
        }
        loaded = false;
        TextView ad = new TextView(activity);
        ad.setText("AD");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(48);
        ad.setBackgroundColor(0xFF2E7D32);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTapAd();
            }
        });
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(ad);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onCloseAd();
            }
        });
        dialog.show();
        listener.onShowAd();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
