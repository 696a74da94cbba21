/*
 * Runs one Robolectric test that drives the sample plug-in activity through each public ad call in
 * turn and prints what every step yields rather than asserting it. run launches the activity,
 * reads the server base URL from the app's manifest meta-data and starts an AdServer with a given
 * stock. The helpers showAd, adWebView, waitFor and idle play the WebView engine's and main
 * looper's part: they poll the activity's content frame and fire the client callbacks by hand. The
 * first server is stopped before a second, dialog-only one starts, and the Belvevo banner and
 * interstitial wrappers run last without starting an AdServer.
 */
package com.example.revolab.samplelib;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.Callable;

import adserver.AdServer;
import com.jalrenor.goodad.GoodAdListener;
import com.jalrenor.goodad.goodADSDK;
import net.belvevo.unity.BelvevoUnityAdBanner;
import net.belvevo.unity.BelvevoUnityAdInterstitial;
import net.belvevo.unity.UnityAdBannerListener;
import net.belvevo.unity.UnityAdInterstitialListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The start: plays the host's part, Android (Robolectric), Unity's script and the WebView engine, around
 * the plug-in, against the ad server stand-in, and prints what each step gives.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Kept as a field so the later lifecycle step can pause, stop, restart and resume this same
     * activity.
     */
    private ActivityController<goodADSamplePlugin> launched;
    /**
     * The activity's content frame; adWebView and belvevo find the views the SDKs add by scanning
     * its direct children.
     */
    private ViewGroup content;

    @Test
    public void run() throws Exception {
        // setup drives the activity to the resumed, visible state before any ad call is made.
        launched = Robolectric.buildActivity(goodADSamplePlugin.class).setup();
        Activity activity = launched.get();
        content = activity.findViewById(android.R.id.content);
        // Read from the same meta-data key Metadata.load uses, so the server listens at the
        // address the SDK will call.
        String baseUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("goodad.serverBaseUrl");
        // The trailing arguments name the stock the server is given; this first server offers both
        // still and movie.
        AdServer server = new AdServer(baseUrl, "still", "movie");
        try {
            // Registered before the listener is set, because goodADSDK.eventNotify is a static
            // field that stays null until a notify object is stored.
            step("registerEvent");
            goodADSamplePlugin.registerEvent();
            goodADSDK.eventNotify.setListener(new GoodAdListener() {
                public void onPlayGoodAdMovie() { print("event", "onPlayGoodAdMovie"); }
                public void onEndedGoodAdMovie() { print("event", "onEndedGoodAdMovie"); }
                public void onReturnNoAd() { print("event", "onReturnNoAd"); }
            });

            step("showGoodAdFullScreen");
            goodADSamplePlugin.showGoodAdFullScreen();
            // Returns once the page has been loaded from a local file and its finish has been
            // reported.
            WebView ad = showAd(server);
            // GoodAdTest expects this temporary cache file to be deleted once the page has
            // finished loading.
            print("cached page left", activity.getFileStreamPath("adTmpCache.html").exists());
            print("page raises an alert", "uuid-of-this-device");
            // Plays the page's part: the ad page passes its identifier in a JavaScript alert, and
            // the empty JsResult lambda ignores the confirm or cancel outcome.
            shadowOf(ad).getWebChromeClient().onJsAlert(ad, ad.getUrl(), "uuid-of-this-device", new JsResult(r -> { }));
            // Reads the SDK's own preferences file (mode 0 is MODE_PRIVATE) and the key
            // Metadata.setDfpUuid writes, showing the alert text was stored.
            print("identifier stored", activity.getSharedPreferences("goodADSDK", 0).getString("dfpUuid", null));

            step("BACK on the shown ad");
            // The @Direct reflector calls View's own dispatchKeyEvent, as the engine does with a
            // key it does not use, so the view's key listener gets BACK.
            reflector(EngineKeys.class, ad).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Runs the work posted to the main looper by the key handling before the state is
            // printed.
            idle();
            print("ad fragment shown", ad.isShown());
            print("WebView url", ad.getUrl());
            print("requested orientation", activity.getRequestedOrientation());

            step("showGoodAdVideo");
            goodADSamplePlugin.showGoodAdVideo();
            ad = showAd(server);
            // Captured once because both movie navigations and the later click go through this
            // same client.
            WebViewClient client = shadowOf(ad).getWebViewClient();
            print("page navigates to", "goodad://movie/start");
            // Custom-scheme URLs are caught by the client, which forwards start and end to
            // goodADSDK.eventNotify and so to the listener above.
            client.shouldOverrideUrlLoading(ad, "goodad://movie/start");
            print("page navigates to", "goodad://movie/end");
            client.shouldOverrideUrlLoading(ad, "goodad://movie/end");

            step("tap on the ad's link");
            // An http(s) link is not loaded in the WebView; the client starts an ACTION_VIEW
            // intent, which Robolectric records instead of launching.
            client.shouldOverrideUrlLoading(ad, baseUrl + "/iav1/click?kind=movie");
            Intent browser = shadowOf(activity).getNextStartedActivity();
            print("started", browser.getAction() + " " + browser.getDataString());

            step("leave the activity and come back");
            // The full pause, stop, restart and resume sequence is what returning from the browser
            // looks like to the activity.
            launched.pause().stop().restart().resume();
            // The conversion request is sent from a background thread, so the last logged request
            // is polled rather than read at once.
            waitFor(() -> server.requests.get(server.requests.size() - 1).startsWith("/iav1/conversion"));
            print("ad fragment shown", ad.isShown());
            print("server got", server.requests.get(server.requests.size() - 1));
        } finally {
            // In finally so the server stops even if a step throws.
            server.stop();
        }

        // A server whose only stock is the dialog kind, so the full-screen request comes back
        // without an ad.
        AdServer dialogServer = new AdServer(baseUrl, "dialog");
        try {
            step("showGoodAd with no still or movie ad in stock");
            goodADSamplePlugin.showGoodAd();
            // The SDK first shows its gray ProgressDialog, which is itself an AlertDialog; once
            // the latest alert dialog is no longer one, the dialog ad has opened.
            waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            print("server got", dialogServer.requests.get(0));
            AlertDialog dialogAd = ShadowAlertDialog.getLatestAlertDialog();
            // getView gives back the WebView that DialogAd set as the dialog's view, so its URL
            // shows which page was requested.
            print("dialog ad opened", dialogAd.isShowing() + ", loading " + ((WebView) shadowOf(dialogAd).getView()).getUrl());
            dialogAd.dismiss();
        } finally {
            dialogServer.stop();
        }

        belvevo();
    }

    /**
     * Exercises the Belvevo Unity wrappers, printing each listener callback and the view state
     * after every call.
     */
    private void belvevo() {
        UnityAdBannerListener bannerListener = new UnityAdBannerListener() {
            public void onReceiveAd() { print("banner event", "onReceiveAd"); }
            public void onTapAd() { print("banner event", "onTapAd"); }
            public void onFailure() { print("banner event", "onFailure"); }
        };
        BelvevoUnityAdBanner banner = new BelvevoUnityAdBanner();
        step("showBanner(\"frame-1\", 2, 2, ...)");
        banner.showBanner("frame-1", 2, 2, bannerListener, true, "2022.3", "1.0");
        // The banner's view is taken to be the last child added to the content frame.
        View bannerView = content.getChildAt(content.getChildCount() - 1);
        // Printed in hex beside 0x55, which is Gravity.RIGHT (0x05) combined with Gravity.BOTTOM
        // (0x50), so the placement can be compared by eye.
        print("banner gravity", "0x" + Integer.toHexString(((FrameLayout.LayoutParams) bannerView.getLayoutParams()).gravity)
                + " (RIGHT|BOTTOM is 0x55)");
        print("banner visible", bannerView.isShown());
        step("tap on the banner");
        bannerView.performClick();
        step("hideBanner");
        banner.hideBanner();
        // Checks that hiding only changes visibility and keeps the view in place.
        print("banner visibility is GONE", bannerView.getVisibility() == View.GONE);
        step("showBanner again");
        banner.showBanner("frame-1", 2, 2, bannerListener, true, "2022.3", "1.0");
        // The same bannerView reference is checked, so this shows whether showing again reuses the
        // hidden view.
        print("banner visible", bannerView.isShown());
        step("destroyBanner");
        banner.destroyBanner();
        // A non-null parent means the view is still attached to the activity after destroyBanner.
        print("banner still in the activity", bannerView.getParent() != null);
        step("showBanner with an empty frameId");
        // A fresh instance with an empty frameId exercises the empty-input path; any result shows
        // up through the listener prints.
        new BelvevoUnityAdBanner().showBanner("", 0, 0, bannerListener, true, "2022.3", "1.0");

        UnityAdInterstitialListener interstitialListener = new UnityAdInterstitialListener() {
            public void onReceiveAd() { print("interstitial event", "onReceiveAd"); }
            public void onShowAd() { print("interstitial event", "onShowAd"); }
            public void onCancelDisplayRate() { print("interstitial event", "onCancelDisplayRate"); }
            public void onTapAd() { print("interstitial event", "onTapAd"); }
            public void onDismissAd() { print("interstitial event", "onDismissAd"); }
            public void onLoadFailAd() { print("interstitial event", "onLoadFailAd"); }
            public void onShowFailAd() { print("interstitial event", "onShowFailAd"); }
        };
        BelvevoUnityAdInterstitial interstitial = new BelvevoUnityAdInterstitial();
        step("loadInterstitial, showInterstitial");
        interstitial.loadInterstitial("frame-2", interstitialListener, "2022.3", "1.0");
        interstitial.showInterstitial();
        // The interstitial is shown as a Dialog, so the latest one Robolectric recorded is the one
        // just opened.
        Dialog shown = ShadowDialog.getLatestDialog();
        print("dialog opened", shown.isShowing());
        step("tap on the interstitial");
        ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0).performClick();
        step("dismissInterstitial");
        interstitial.dismissInterstitial();
        // Lets work posted to the main looper by the dismissal finish before isShowing is read.
        idle();
        print("dialog open", shown.isShowing());
        step("loadInterstitial and showInterstitial with an empty frameId");
        // A new instance, so the empty frameId does not reuse the frame-2 load above.
        BelvevoUnityAdInterstitial empty = new BelvevoUnityAdInterstitial();
        empty.loadInterstitial("", interstitialListener, "2022.3", "1.0");
        empty.showInterstitial();
    }

    /** Waits for the ad page to load, then does the engine's part: the page finished loading. */
    private WebView showAd(AdServer server) throws Exception {
        waitFor(() -> adWebView() != null && String.valueOf(adWebView().getUrl()).startsWith("file://"));
        WebView ad = adWebView();
        print("server got", server.requests.get(server.requests.size() - 1));
        print("WebView loads", ad.getUrl());
        // Robolectric's WebView loads nothing, so the engine's onPageFinished call is made here by
        // hand.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, ad.getUrl());
        idle();
        print("ad fragment shown", ad.isShown());
        // Shows the script the SDK evaluated after the load; GoodAdTest expects start();.
        print("script run", shadowOf(ad).getLastEvaluatedJavascript());
        print("requested orientation", ((Activity) ad.getContext()).getRequestedOrientation());
        return ad;
    }

    /** The ad fragment's view, which the SDK adds to the activity's content. */
    private WebView adWebView() {
        // Returns the first WebView among the content frame's direct children, or null while none
        // has been added; deeper descendants are not searched.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        }
        return null;
    }

    /** The WebView engine hands the keys it does not use to View, which calls the key listener. */
    @ForType(View.class)
    interface EngineKeys {
        @Direct
        boolean dispatchKeyEvent(KeyEvent event);
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper after each
     * sleep so posted callbacks can run; one last check after the loop throws AssertionError if
     * the condition still fails.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!condition.call()) throw new AssertionError("timed out");
    }

    /**
     * Runs the tasks queued on the main looper, which callbacks posted by the SDK need before
     * their effects can be seen.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts each step's block with a blank line and a "== name" header so the output reads as a
     * log.
     */
    private static void step(String name) {
        System.out.println();
        System.out.println("== " + name);
    }

    /**
     * Indents each value under the current step header as "what: value".
     */
    private static void print(String what, Object value) {
        System.out.println("   " + what + ": " + value);
    }
}
