// Stand-in for the Audience Network SDK's AdOptionsView: an empty view; the ad service can't be had here.
package com.facebook.ads

import android.content.Context
import android.view.View

class AdOptionsView(context: Context, ad: NativeAd, layout: NativeAdLayout?) : View(context)
