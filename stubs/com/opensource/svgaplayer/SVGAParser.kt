// Stand-in for the SVGA player's parser: decodes the asset as a plain image; the SVGA renderer isn't available here.
package com.opensource.svgaplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper

class SVGAVideoEntity(val bitmap: Bitmap)

class SVGADrawable(entity: SVGAVideoEntity) : BitmapDrawable(null, entity.bitmap)

interface SVGACallback {
    fun onFinished()
    fun onRepeat()
    fun onStep(frame: Int, percentage: Double)
}

class SVGAParser(private val context: Context) {
    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)
        fun onError()
    }

    fun decodeFromAssets(name: String, callback: ParseCompletion?) {
        // Decodes on the calling thread, unlike the SVGA library, which parses in the background.
        val bmp = try { context.assets.open(name).use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
        Handler(Looper.getMainLooper()).post { if (bmp != null) callback?.onComplete(SVGAVideoEntity(bmp)) else callback?.onError() }
    }
}
