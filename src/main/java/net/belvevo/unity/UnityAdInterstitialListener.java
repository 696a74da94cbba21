package net.belvevo.unity;

/**
 * Implemented by Unity script and handed to BelvevoUnityAdInterstitial.loadInterstitial.
 */
public interface UnityAdInterstitialListener {
    /**
     * One callback per interstitial outcome: load, show, tap, dismiss, or a failure.
     */
    void onReceiveAd();

    void onShowAd();

    void onCancelDisplayRate();

    void onTapAd();

    void onDismissAd();

    void onLoadFailAd();

    void onShowFailAd();
}
