// Stand-in for the MoPub SDK's RequestParameters: the assets asked for; the ad service can't be had here.
package com.mopub.nativeads

class RequestParameters private constructor() {
    class Builder {
        fun desiredAssets(assets: Set<NativeAdAsset>) = this
        fun build() = RequestParameters()
    }

    enum class NativeAdAsset { TITLE, TEXT, CALL_TO_ACTION_TEXT, MAIN_IMAGE, ICON_IMAGE, STAR_RATING }
}
