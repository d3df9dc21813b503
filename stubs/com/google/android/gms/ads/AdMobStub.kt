// Stand-in for the AdMob SDK's ad service: every AdMob stand-in answers through here with a plain test ad.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

object AdMobStub {
    /** Set only by tests: makes every AdMob load fail with an error. */
    @JvmStatic var failLoads = false

    internal fun fails(adUnitId: String?) = failLoads || adUnitId.isNullOrEmpty()
    internal fun noFill() = LoadAdError(3, "No fill.")
    internal fun post(answer: () -> Unit) {
        Handler(Looper.getMainLooper()).post(answer)
    }
}
