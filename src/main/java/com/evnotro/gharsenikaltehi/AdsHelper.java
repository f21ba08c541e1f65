package com.evnotro.gharsenikaltehi;

/**
 * Keeps the app's interstitial loaded: after each interstitial event the next ad starts loading
 * when none is ready.
 */
final class AdsHelper {
    static InterstitialHelperBase interstitial;
    
    static void onInterstitialEvent() {
        if ((interstitial != null) && !interstitial.isLoaded())
            interstitial.load();
    }
}
