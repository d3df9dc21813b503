// Stand-in for the MoPub SDK's MoPubLog: only the log level setting; the ad service can't be had here.
package com.mopub.common.logging

object MoPubLog {
    enum class LogLevel { DEBUG }
}
