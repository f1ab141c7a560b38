package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the ads service's banner and interstitial helper (no ads SDK here): banners show
 * nothing and an interstitial calls its listener at once.
 */
public class AdHelper {

    /**
     * Would load a banner of the given type into layout; the stand-in leaves layout empty.
     */
    public void loadBanner(Activity activity, ViewGroup layout, int type, String bannerId) {
    }

    /**
     * Would load an interstitial ahead of time; the stand-in has nothing to load.
     */
    public void loadInterstitial(Context context, String interstitialId) {
    }

    /**
     * Calls the listener at once, as if the interstitial had been shown and closed. A null
     * listener is allowed.
     */
    public void showInterstitial(Context context, InterstitialListener listener) {
        if (listener != null)
            listener.onAdClosed();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
