package com.github.shadowsocks

import android.app.Activity
import android.app.Service
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.shadowsocks.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/**
 * The start command (not a test of any job): plays the host's part under Robolectric. It launches
 * the activity the manifest names as launcher, runs the main looper, opens each activity and
 * service the app starts, and prints each screen it reaches with its visible texts.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    private fun show(activity: Activity) {
        val out = ArrayList<String>()
        texts(activity.window.decorView, out)
        println("[${activity.javaClass.simpleName}] ${out.joinToString(" | ")}")
    }

    private fun startServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
            println("[service started] ${type.simpleName}")
        }
    }

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        for (i in 0 until 4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (i == 0) 250 else 1000))
            show(splash)
        }
        var next = shadowOf(splash).nextStartedActivity
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, next).setup().get()
            startServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            show(activity)
            next = shadowOf(activity).nextStartedActivity
        }
    }
}
