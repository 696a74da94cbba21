package com.jalrenor.goodad;

/**
 * Receives the ad events forwarded by GoodAdEventNotify.
 */
public interface GoodAdListener {
	void onPlayGoodAdMovie();

	void onEndedGoodAdMovie();

	/**
	 * The tests see this when the server returns an empty ad.
	 */
	void onReturnNoAd();
}
