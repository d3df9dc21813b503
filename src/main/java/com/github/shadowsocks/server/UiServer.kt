/*
 * Gives a TextView gradient-coloured text. setSpinFont loads a bundled font and two colour
 * resources, then hands them to setGradientFont. setGradientFont measures the view without
 * constraints and puts a horizontal linear gradient shader on its paint that spans the measured
 * width.
 */
package com.github.shadowsocks.server

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import proxy.vpn.network.safe.R

object UiServer {
    fun setSpinFont(context: Context, textView: TextView) {
        val path = "fonts/lilita_one.ttf"
        val typeface = Typeface.createFromAsset(context.assets, path)
        val startColor =
            ContextCompat.getColor(context, R.color.spin_title_start)
        val endColor = ContextCompat.getColor(context, R.color.spin_title_end)
        textView.typeface = typeface
        setGradientFont(textView, startColor, endColor)
    }

    fun setGradientFont(textView: TextView, startColor: Int, endColor: Int) {
        // UNSPECIFIED specs measure the text's natural width even before layout has run, so the
        // gradient's end point matches the text's full width rather than zero.
        textView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
            )
        )
        val measuredWidth: Int = textView.measuredWidth
        textView.setTextColor(startColor)
        // The gradient runs left to right, from x 0 to the measured width, at y 0. CLAMP repeats
        // the end colours beyond that range if the view is laid out wider.
        val shader = LinearGradient(
            0F, 0F, measuredWidth.toFloat(), 0F,
            startColor, endColor, Shader.TileMode.CLAMP
        )
        textView.paint.shader = shader
        textView.invalidate()
    }
}
