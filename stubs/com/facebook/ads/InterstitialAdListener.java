// Stand-in for the Audience Network SDK's InterstitialAdListener: the interstitial's events; the ad service can't be had here.
package com.facebook.ads;

public interface InterstitialAdListener {
    void onInterstitialDisplayed(Ad ad);
    void onInterstitialDismissed(Ad ad);
    void onAdLoaded(Ad ad);
    void onError(Ad ad, AdError adError);
    void onAdClicked(Ad ad);
    void onLoggingImpression(Ad ad);
}
