package net.belvevo.unity;

/**
 * Implemented by Unity script and handed to BelvevoUnityAdBanner.showBanner.
 */
public interface UnityAdBannerListener {
    /**
     * Callbacks to the script: an ad received, tapped, or failed.
     */
    void onReceiveAd();

    void onTapAd();

    void onFailure();
}
