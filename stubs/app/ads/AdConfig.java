package app.ads;

import android.content.Context;

/**
 * Stand-in for the ads service's ad unit ids; the stand-in AdHelper ignores them.
 */
public class AdConfig {

    public static String getBannerId(Context context) {
        return "banner";
    }

    public static String getInterstitialId(Context context) {
        return "interstitial";
    }
}
