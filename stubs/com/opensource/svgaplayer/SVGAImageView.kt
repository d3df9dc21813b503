// Stand-in for the SVGA player's view: an ImageView that counts rounds of a fixed length; the SVGA renderer isn't available here.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

class SVGAImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {
    /** Rounds to play; 0 or less repeats until stopped. */
    var loops = 0
    private var cb: SVGACallback? = null
    private var round = 0
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            round++
            if (loops in 1..round) cb?.onFinished() else { cb?.onRepeat(); main.postDelayed(this, ROUND_MS) }
        }
    }

    fun setCallback(callback: SVGACallback?) { cb = callback }

    fun startAnimation() {
        stopAnimation()
        round = 0
        main.postDelayed(tick, ROUND_MS)
    }

    fun stopAnimation() = main.removeCallbacks(tick)

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    private companion object { const val ROUND_MS = 1000L }
}
