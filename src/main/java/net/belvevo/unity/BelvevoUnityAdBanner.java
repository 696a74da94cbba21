/*
 * Places one ad banner over the Unity player's current activity and controls it from Unity calls.
 * Each public method posts its work to the UI thread, so the shared mAdBanner field is only
 * touched there. showBanner creates and loads the banner on first use and afterwards only makes it
 * visible again, hideBanner hides it without discarding it, and destroyBanner detaches, releases
 * and clears it so the next showBanner builds a fresh one.
 */
package net.belvevo.unity;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import net.belvevo.internal.common.Platform;
import net.belvevo.listener.AdBannerListener;
import net.belvevo.view.AdBanner;

public class BelvevoUnityAdBanner  {
    /**
     * Null until the first showBanner runs, and again after destroyBanner.
     */
    private AdBanner mAdBanner;

    public void showBanner(final String frameId, final int x, final int y,
        final UnityAdBannerListener listener, final boolean adjustSize, final String unityVersion,
            final String pluginVersion) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first call uses the frame ID, position, listener and version arguments;
                // later calls leave the existing banner and its settings unchanged.
                if (mAdBanner == null) {
                    createBanner(frameId, x, y, listener, adjustSize, unityVersion, pluginVersion);
                    mAdBanner.load();
                } else {
                    mAdBanner.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void createBanner(final String frameId, final int x, final int y,
        final UnityAdBannerListener listener, final boolean adjustSize, final String unityVersion,
            final String pluginVersion) {

        Activity activity = UnityPlayer.currentActivity;

        // The SDK listener is adapted to the Unity listener, dropping the banner reference and the
        // failure exception.
        mAdBanner = new AdBanner(activity, frameId,
            new AdBannerListener() {
                public void onReceiveAd(final AdBanner adBanner) {
                    listener.onReceiveAd();
                }
                public void onTapAd(final AdBanner adBanner) {
                    listener.onTapAd();
                }
                public void onFailure(final AdBanner adBanner, final Exception e) {
                    listener.onFailure();
                }
            }, adjustSize);
        mAdBanner.setPlatform(Platform.UNITY, unityVersion, pluginVersion);

        FrameLayout.LayoutParams lp = positionLayout(x, y);
        // The banner is laid over the activity's content in its own layout parameters rather than
        // inserted into Unity's view.
        activity.addContentView(mAdBanner, lp);
    }

    /**
     * Placement codes sent from Unity; the vertical codes below use the same 0 to 2 scale.
     */
    private static final int POSITION_X_LEFT   = 0;
    private static final int POSITION_X_CENTER = 1;
    private static final int POSITION_X_RIGHT  = 2;

    private static final int POSITION_Y_TOP    = 0;
    private static final int POSITION_Y_MIDDLE = 1;
    private static final int POSITION_Y_BOTTOM = 2;

    // Do positioning for adView.
    private FrameLayout.LayoutParams positionLayout(int x, int y) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // decide alignment of both x-axis and y-axis.
        switch (x) {
            // A code outside 0 to 2 matches no case, so these switches set nothing for that axis.
            case POSITION_X_LEFT:   lp.gravity = Gravity.LEFT; break;
            case POSITION_X_CENTER: lp.gravity = Gravity.CENTER_HORIZONTAL; break;
            case POSITION_X_RIGHT:  lp.gravity = Gravity.RIGHT; break;
        }

        switch (y) {
            // Vertical flags are ORed onto the horizontal one, so x = 1 and y = 2 give
            // CENTER_HORIZONTAL | BOTTOM, a bottom-centred banner.
            case POSITION_Y_TOP:    lp.gravity |= Gravity.TOP; break;
            case POSITION_Y_MIDDLE: lp.gravity |= Gravity.CENTER_VERTICAL; break;
            case POSITION_Y_BOTTOM: lp.gravity |= Gravity.BOTTOM; break;
        }
        return lp;
    }

    public void hideBanner() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mAdBanner != null) {
                    // GONE keeps the loaded banner so a later showBanner can reveal it without
                    // loading again.
                    mAdBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    public void destroyBanner() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mAdBanner != null) {
                    // The view is taken out of its container before its resources are released.
                    ViewGroup container = (ViewGroup) mAdBanner.getParent();
                    if (container != null) {
                        container.removeView(mAdBanner);
                    }
                    mAdBanner.destroy();
                    // Clearing the field makes the next showBanner create and load a new banner.
                    mAdBanner = null;
                }
            }
        });
    }
}
