package app.ads;

/**
 * Stand-in for the ads service's interstitial callback: told when the interstitial is closed (the
 * stand-in AdHelper tells it at once).
 */
public interface InterstitialListener {
    void onAdClosed();
}
