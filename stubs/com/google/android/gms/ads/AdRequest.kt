// Stand-in for the AdMob SDK's AdRequest: an empty request; the ad service can't be had here.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
