// Stand-in for the Belvevo ad SDK (an ad service, not part of this project): a banner that serves no real ad.
// A loaded banner is a plain placeholder, one solid blue box with the word AD.
package net.belvevo.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import net.belvevo.internal.common.Platform;
import net.belvevo.listener.AdBannerListener;

public class AdBanner extends TextView {
    private final String frameId;
    private AdBannerListener listener;

    public AdBanner(Activity activity, String frameId, AdBannerListener listener, boolean adjustSize) {
        super(activity);
        this.frameId = frameId;
        this.listener = listener;
    }

    public void setPlatform(Platform platform, String platformVersion, String pluginVersion) {
    }

    public void load() {
        if (TextUtils.isEmpty(frameId)) {
            listener.onFailure(this, new IllegalArgumentException("no frameId"));
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setText("AD");
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF1565C0);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (320 * density));
        setMinHeight((int) (50 * density));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTapAd(AdBanner.this);
            }
        });
        listener.onReceiveAd(this);
    }

    public void destroy() {
        setOnClickListener(null);
        listener = null;
    }
}
