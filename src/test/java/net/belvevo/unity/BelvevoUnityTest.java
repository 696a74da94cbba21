/*
 * Drives the Unity-facing banner and interstitial bridges under Robolectric against a launched
 * sample activity. Each listener callback is recorded as a short tag in one shared list, and the
 * list's order is checked after each step. The banner tests find the placed banner as the last
 * child of the activity's content frame, then check its gravity, visibility, parent and identity
 * across show, hide and destroy. The interstitial test reaches the ad through the latest dialog
 * Robolectric saw. Both tests also pass an empty frame id, which the SDK's load turns into a
 * failure callback.
 */
package net.belvevo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import com.example.revolab.samplelib.goodADSamplePlugin;
import net.belvevo.view.AdBanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Belvevo banner and interstitial, driven through the bridges as Unity script calls them. */
@RunWith(RobolectricTestRunner.class)
public class BelvevoUnityTest {
    /**
     * Both listeners write into this one list, so its order shows how banner or interstitial
     * callbacks interleave; JUnit builds a new test instance per test method, so each test starts
     * with it empty.
     */
    private final List<String> events = new ArrayList<>();
    private ViewGroup content;

    private final UnityAdBannerListener bannerListener = new UnityAdBannerListener() {
        public void onReceiveAd() { events.add("receive"); }
        public void onTapAd() { events.add("tap"); }
        public void onFailure() { events.add("failure"); }
    };

    private final UnityAdInterstitialListener interstitialListener = new UnityAdInterstitialListener() {
        public void onReceiveAd() { events.add("receive"); }
        public void onShowAd() { events.add("show"); }
        public void onCancelDisplayRate() { events.add("cancelDisplayRate"); }
        public void onTapAd() { events.add("tap"); }
        public void onDismissAd() { events.add("dismiss"); }
        public void onLoadFailAd() { events.add("loadFail"); }
        public void onShowFailAd() { events.add("showFail"); }
    };

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the content frame
        // already exists when a bridge adds a banner to it.
        content = Robolectric.buildActivity(goodADSamplePlugin.class).setup().get().findViewById(android.R.id.content);
    }

    private AdBanner banner() {
        // Only the most recently added child is checked, so a banner added behind another view
        // reads as null here and the caller's next dereference fails.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof AdBanner ? (AdBanner) last : null;
    }

    @Test
    public void bannerIsPlacedLoadedTappedAndShownAgainAfterHide() {
        BelvevoUnityAdBanner bridge = new BelvevoUnityAdBanner();
        // A non-empty frame id lets the banner load, which reports "receive"; position arguments 2
        // and 2 are expected to land the banner at RIGHT|BOTTOM.
        bridge.showBanner("frame-1", 2, 2, bannerListener, true, "2022.3", "1.0");
        AdBanner banner = banner();
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // performClick returns true only because a successful load set a click listener, and that
        // listener reports "tap".
        assertTrue(banner.performClick());
        assertEquals(List.of("receive", "tap"), events);

        bridge.hideBanner();
        bridge.showBanner("frame-1", 0, 0, bannerListener, true, "2022.3", "1.0");
        // Showing again after hide is expected to reuse the same view, and the list checked below
        // shows it must not load again and add a second "receive".
        assertSame(banner, banner());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A fresh bridge with an empty frame id makes load report "failure" instead of "receive".
        new BelvevoUnityAdBanner().showBanner("", 0, 0, bannerListener, true, "2022.3", "1.0");
        assertEquals(List.of("receive", "tap", "failure"), events);
    }

    @Test
    public void hiddenBannerIsGoneAndDestroyedOneIsRebuilt() {
        BelvevoUnityAdBanner bridge = new BelvevoUnityAdBanner();
        bridge.showBanner("frame-1", 1, 1, bannerListener, false, "2022.3", "1.0");
        AdBanner banner = banner();
        bridge.hideBanner();
        // Hide is expected to use GONE rather than INVISIBLE, so the hidden banner takes no layout
        // space.
        assertEquals(View.GONE, banner.getVisibility());

        bridge.destroyBanner();
        // Destroy must detach the view from its parent, so the next show builds and loads a new
        // banner, giving the second "receive".
        assertNull(banner.getParent());
        bridge.showBanner("frame-1", 1, 1, bannerListener, false, "2022.3", "1.0");
        assertNotSame(banner, banner());
        assertEquals(List.of("receive", "receive"), events);
    }

    @Test
    public void interstitialLoadsShowsTapsAndDismisses() {
        BelvevoUnityAdInterstitial bridge = new BelvevoUnityAdInterstitial();
        bridge.showInterstitial();
        // Showing before any load must open no dialog, and the list checked later shows it must
        // report nothing either.
        assertNull(ShadowDialog.getLatestDialog());

        bridge.loadInterstitial("frame-2", interstitialListener, "2022.3", "1.0");
        bridge.showInterstitial();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        bridge.dismissInterstitial();
        // Dialog dismissal posts its dismiss-listener message to the main looper, so the looper
        // must be idled before "dismiss" can reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isShowing());
        assertEquals(List.of("receive", "show", "tap", "dismiss"), events);

        events.clear();
        BelvevoUnityAdInterstitial empty = new BelvevoUnityAdInterstitial();
        empty.loadInterstitial("", interstitialListener, "2022.3", "1.0");
        empty.showInterstitial();
        // With an empty frame id, load reports "loadFail", and the later show finds nothing loaded
        // and reports "showFail".
        assertEquals(List.of("loadFail", "showFail"), events);
    }
}
