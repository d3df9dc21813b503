// Stand-in for the AdMob SDK's NativeAdOptions: no options; the ad service can't be had here.
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
