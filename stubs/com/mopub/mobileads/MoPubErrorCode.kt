// Stand-in for the MoPub SDK's MoPubErrorCode: the error a failed load answers; the ad service can't be had here.
package com.mopub.mobileads

enum class MoPubErrorCode { NO_FILL }
