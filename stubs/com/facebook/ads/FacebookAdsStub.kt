// Stand-in for the Audience Network SDK's ad service: every Facebook stand-in answers through here with a plain test ad.
package com.facebook.ads

import android.os.Handler
import android.os.Looper

object FacebookAdsStub {
    /** Set only by tests: makes every Facebook load fail with an error. */
    @JvmStatic var failLoads = false

    internal fun fails(placementId: String?) = failLoads || placementId.isNullOrEmpty()
    internal fun noFill() = AdError(1001, "No fill")
    internal fun post(answer: () -> Unit) {
        Handler(Looper.getMainLooper()).post(answer)
    }
}
