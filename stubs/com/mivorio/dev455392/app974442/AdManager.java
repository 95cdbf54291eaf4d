// Stand-in for an ad service, which is not part of this build: it shows no ads.
package com.mivorio.dev455392.app974442;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    /** Leaves the ad container hidden, as no ad fills it. */
    public static void addAdView(Activity activity, LinearLayout container) {
        AdHelper.loadAd(activity, container, AdConfig.AdPosition.CONTENT);
    }

    public static void refreshAds() {
    }
}
