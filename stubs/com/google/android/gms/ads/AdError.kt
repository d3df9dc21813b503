// Stand-in for the AdMob SDK's AdError and LoadAdError: an error code and message; the ad service can't be had here.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)
