// Stand-in for the Audience Network SDK's NativeAdLayout: a plain layout root for a native ad; the ad service can't be had here.
package com.facebook.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class NativeAdLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
