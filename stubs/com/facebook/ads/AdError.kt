// Stand-in for the Audience Network SDK's AdError: an error code and message; the ad service can't be had here.
package com.facebook.ads

class AdError(val errorCode: Int, val errorMessage: String)
