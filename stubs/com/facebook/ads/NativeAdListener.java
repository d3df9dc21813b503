// Stand-in for the Audience Network SDK's NativeAdListener: the native ad's events; the ad service can't be had here.
package com.facebook.ads;

public interface NativeAdListener {
    void onMediaDownloaded(Ad ad);
    void onAdLoaded(Ad ad);
    void onError(Ad ad, AdError adError);
    void onAdClicked(Ad ad);
    void onLoggingImpression(Ad ad);
}
