// Stand-in for the MoPub SDK's ad service: every MoPub stand-in answers through here with a plain test ad.
package com.mopub.common

import android.os.Handler
import android.os.Looper

object MoPubStub {
    /** Set only by tests: makes every MoPub load fail with an error. */
    @JvmStatic var failLoads = false

    internal fun fails(adUnitId: String?) = failLoads || adUnitId.isNullOrEmpty()
    internal fun post(answer: () -> Unit) {
        Handler(Looper.getMainLooper()).post(answer)
    }
}
