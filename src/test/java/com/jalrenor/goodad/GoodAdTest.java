package com.jalrenor.goodad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;
import com.example.revolab.samplelib.goodADSamplePlugin;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The goodad full-screen ads, driven through goodADSamplePlugin's static calls as Unity script makes them. */
@RunWith(RobolectricTestRunner.class)
public class GoodAdTest {
    private ActivityController<goodADSamplePlugin> controller;
    private Activity activity;
    private AdServer server;
    /**
     * Filled by the listener in order of arrival, so tests compare it with an exact list.
     */
    private final List<String> events = new ArrayList<>();

    private void launch(String... stock) throws IOException {
        controller = Robolectric.buildActivity(goodADSamplePlugin.class).setup();
        activity = controller.get();
        // Loaded here so the server can be started at the manifest's base URL before any ad call
        // is made.
        Metadata.load(activity);
        server = new AdServer(Metadata.getMiddleServerBaseUrl(), stock);
        // Must come before setListener, since goodADSDK.eventNotify is null until a notify object
        // is registered.
        goodADSamplePlugin.registerEvent();
        goodADSDK.eventNotify.setListener(new GoodAdListener() {
            public void onPlayGoodAdMovie() { events.add("play"); }
            public void onEndedGoodAdMovie() { events.add("ended"); }
            public void onReturnNoAd() { events.add("noAd"); }
        });
    }

    @After
    public void tearDown() {
        // The null checks cover tests that never call launch, such as onlyOneCallBackWaitsAtATime.
        if (server != null) server.stop();
        // Takes the activity through pause, stop and destroy so each test ends its lifecycle.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Same polling as the sample: up to 200 tries 50 ms apart with the main looper idled each
     * time; the final assertTrue fails the test with "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private WebView webView() {
        // Assumes the fragment exists; it is only called after loaded's wait or behind the null
        // check inside the wait condition.
        return FMCommonAdFragment.getInstance(activity, false).webView;
    }

    /** Waits for the fetched page to be loaded into the ad's WebView. */
    private WebView loaded() throws Exception {
        // The null check short-circuits before webView() is called, and String.valueOf keeps a
        // null URL from throwing while the page is still being fetched.
        waitFor(() -> FMCommonAdFragment.getInstance(activity, false) != null
                && String.valueOf(webView().getUrl()).startsWith("file://"));
        return webView();
    }

    /** The WebView engine's part: it tells the client the page finished loading. */
    private WebViewClient finish(WebView webView) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Fires onPageFinished with the current URL, then idles so work it posts runs before the
        // caller checks anything.
        client.onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void fullScreenAdIsFetchedCachedAndShown() throws Exception {
        launch("still");
        goodADSamplePlugin.showGoodAdFullScreen();
        WebView webView = loaded();

        // Only one ad call has been made, so index 0 is the full-screen request.
        String request = server.requests.get(0);
        // Example: showGoodAdFullScreen asks for a still ad only, giving
        // movieDistributionFlag=false and isDistributionFlag=true, and the manifest's app key is
        // URL-encoded as sample+app+key.
        assertTrue(request, request.startsWith("/iav1/fullscreen?os=android&movieDistributionFlag=false&isDistributionFlag=true&key=sample+app+key&screenId=2"));
        // Width and height depend on the emulated screen, so only their form is matched.
        assertTrue(request, request.matches(".*&width=\\d+&height=\\d+.*"));
        File cache = activity.getFileStreamPath("adTmpCache.html");
        // The page is loaded from the cache file's own path rather than from the server.
        assertEquals("file://" + cache.getPath(), webView.getUrl());
        assertTrue(cache.exists());

        finish(webView);
        assertTrue(FMCommonAd.isAdShowing(activity));
        // After the load the SDK has evaluated start(); in the page.
        assertEquals("start();", shadowOf(webView).getLastEvaluatedJavascript());
        // The temporary cache is deleted once the page has been loaded from it.
        assertFalse(cache.exists());
        // The ad fixes the activity to the current orientation, portrait in the default
        // configuration.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The page hands its identifier over in a JavaScript alert.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, webView.getUrl(), "uuid-1", new JsResult(r -> { })));
        // The alert text lands under the dfpUuid key in the SDK's preferences.
        assertEquals("uuid-1", Util.getSharedPreferences(activity).getString("dfpUuid", null));
    }

    @Test
    public void backClosesTheAdAndTheNextShowWorks() throws Exception {
        // Both kinds are stocked so the second, combined request can be served too.
        launch("still", "movie");
        goodADSamplePlugin.showGoodAdFullScreen();
        WebView webView = loaded();
        finish(webView);

        // BACK is sent through View's own dispatch, as the engine passes on a key it does not use.
        reflector(EngineKeys.class, webView).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FMCommonAd.isAdShowing(activity));
        // Closing loads the blank page into the WebView, whose finish the client ignores.
        assertEquals(FMCommonAd.BLANK_PAGE, webView.getUrl());
        // UNSPECIFIED is what the activity requested before the ad fixed portrait, so the
        // orientation has been restored.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        goodADSamplePlugin.showGoodAd();
        finish(loaded());
        assertTrue(FMCommonAd.isAdShowing(activity));
        // showGoodAd accepts either kind, which the second logged request shows as both flags
        // true.
        assertTrue(server.requests.get(1).contains("movieDistributionFlag=true&isDistributionFlag=true"));
    }

    /** The WebView engine hands the keys it does not use to View, which calls the key listener. */
    @ForType(View.class)
    interface EngineKeys {
        @Direct
        boolean dispatchKeyEvent(KeyEvent event);
    }

    @Test
    public void noAdReachesTheListenerAndOpensTheDialogAd() throws Exception {
        // Only the dialog kind is stocked, so the full-screen request gets no ad.
        launch("dialog");
        goodADSamplePlugin.showGoodAd();
        // The gray ProgressDialog is itself an AlertDialog, so the wait ends only when a different
        // alert dialog has become the latest.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        // Exactly one noAd event, with no play or ended.
        assertEquals(List.of("noAd"), events);
        // The first dialog shown is the gray background, which must be gone by the time the dialog
        // ad opens.
        android.app.Dialog grayBack = ShadowDialog.getShownDialogs().get(0);
        assertTrue(grayBack instanceof android.app.ProgressDialog);
        assertFalse(grayBack.isShowing());
        AlertDialog dialogAd = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogAd.isShowing());
        WebView dialogView = (WebView) shadowOf(dialogAd).getView();
        // Example: the dialog page URL is the base URL plus /iav1/dialog?os=android and the
        // encoded key, with no screen or size fields.
        assertEquals(Metadata.getMiddleServerBaseUrl() + "/iav1/dialog?os=android&key=sample+app+key", dialogView.getUrl());
        assertFalse(FMCommonAd.isAdShowing(activity));
    }

    @Test
    public void movieNavigationsReachTheListener() throws Exception {
        launch("movie");
        goodADSamplePlugin.showGoodAdVideo();
        WebView webView = loaded();
        WebViewClient client = finish(webView);

        assertTrue(client.shouldOverrideUrlLoading(webView, "goodad://movie/start"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "goodad://movie/end"));
        assertEquals(List.of("play", "ended"), events);
        // Movie start and end are handled in the client without new requests, so the log still
        // holds only the one ad request.
        assertEquals(server.requests.toString(), 1, server.requests.size());
    }

    @Test
    public void clickOpensTheBrowserAndComingBackClosesTheAdAndChecksConversion() throws Exception {
        launch("still");
        goodADSamplePlugin.showGoodAdFullScreen();
        WebView webView = loaded();
        WebViewClient client = finish(webView);

        // A link on the server's own host still counts as external, because the client opens any
        // http(s) URL in a browser.
        String link = Metadata.getMiddleServerBaseUrl() + "/iav1/click?kind=still";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        // Returning from the browser passes through restart and resume, after which no ad is
        // showing.
        controller.pause().stop().restart().resume();
        assertFalse(FMCommonAd.isAdShowing(activity));
        // Polled because the conversion request is sent from a background thread; the exact URL
        // carries the encoded key.
        waitFor(() -> server.requests.contains("/iav1/conversion?os=android&key=sample+app+key"));
    }

    @Test
    public void adCacheUrlCarriesTheFlagsKeyAndScreenOnlyWithAnActivity() throws Exception {
        // No stock is needed; launch only provides the activity and the loaded meta-data.
        launch();
        String base = Metadata.getMiddleServerBaseUrl() + "/iav1/fullscreen?os=android&movieDistributionFlag=true&isDistributionFlag=false&key=sample+app+key";
        // With a null activity only the flags and key are added; example: movie true and still
        // false give movieDistributionFlag=true&isDistributionFlag=false, and the screen argument
        // 1 does not appear.
        assertEquals(base, FMCommonAd.getAdCacheUrl(null, 1, true, false));
        // With an activity the screen argument 1 appears as screenId=1, followed by density, width
        // and height whose values depend on the emulated screen.
        assertTrue(FMCommonAd.getAdCacheUrl(activity, 1, true, false).matches(
                java.util.regex.Pattern.quote(base) + "&screenId=1&density=[0-9.]+&width=\\d+&height=\\d+"));
    }

    @Test
    public void onlyOneCallBackWaitsAtATime() {
        ThreadCallBack first = (a, r) -> { };
        // The callback slot is static, so the first registration succeeds and a second one is
        // refused while it is held.
        assertTrue(FMCommonAd.setCallBack(first));
        assertFalse(FMCommonAd.setCallBack((a, r) -> { }));
        // Removing frees the slot; the final removal leaves it empty for other tests.
        FMCommonAd.removeCallBack();
        assertTrue(FMCommonAd.setCallBack(first));
        FMCommonAd.removeCallBack();
    }

    @Test
    public void cacheFileIsChosenByOrientationWithTheTmpCacheAsFallback() throws Exception {
        launch();
        // Three candidates: a non-empty portrait cache, an empty landscape cache and the temporary
        // cache.
        write("interstitialCache.1.html", "portrait");
        write("interstitialCache.2.html", "");
        write("adTmpCache.html", "tmp");
        // In portrait the portrait file is chosen and nextAdOrientation records 1.
        assertEquals(activity.getFileStreamPath("interstitialCache.1.html").getPath(), FMCommonAd.getCacheFilePath(activity));
        assertEquals(1, FullScreenAd.nextAdOrientation);

        // The +land qualifier switches the emulated configuration to landscape.
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape file exists but is empty, so the temporary cache is chosen and
        // nextAdOrientation becomes 2.
        assertEquals("an empty file does not count", activity.getFileStreamPath("adTmpCache.html").getPath(), FMCommonAd.getCacheFilePath(activity));
        assertEquals(2, FullScreenAd.nextAdOrientation);

        activity.getFileStreamPath("adTmpCache.html").delete();
        // With the temporary cache gone and the landscape file still empty, no path is returned.
        assertNull(FMCommonAd.getCacheFilePath(activity));
    }

    private void write(String name, String text) throws IOException {
        // Mode 0 is MODE_PRIVATE, the same mode the SDK writes its cache files with.
        try (FileOutputStream out = activity.openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }
}
