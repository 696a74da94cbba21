// Stand-in for the Belvevo ad SDK (an ad service, not part of this project): what a banner reports.
package net.belvevo.listener;

import net.belvevo.view.AdBanner;

public interface AdBannerListener {
    void onReceiveAd(AdBanner adBanner);

    void onTapAd(AdBanner adBanner);

    void onFailure(AdBanner adBanner, Exception e);
}
