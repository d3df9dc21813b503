// Stand-in for the MoPub SDK's SdkConfiguration: nothing to configure; the ad service can't be had here.
package com.mopub.common

import com.mopub.common.logging.MoPubLog

class SdkConfiguration private constructor() {
    class Builder(adUnitId: String) {
        fun withLogLevel(level: MoPubLog.LogLevel) = this
        fun build() = SdkConfiguration()
    }
}
