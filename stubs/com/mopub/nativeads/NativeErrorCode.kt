// Stand-in for the MoPub SDK's NativeErrorCode: the error a failed native load answers; the ad service can't be had here.
package com.mopub.nativeads

enum class NativeErrorCode { NETWORK_NO_FILL }
