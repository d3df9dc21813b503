/*
 * Shared test base: gives each test the Application, a way to advance the main looper's virtual
 * clock, and a loop that builds every service the app asked to start. After each test it clears
 * the billing library's test state, cancels ProxyServer's timer and resets the static fields of
 * the listed singletons by reflection, so the next test starts empty.
 */
package com.github.shadowsocks

import android.app.Service
import android.os.Looper
import com.github.shadowsocks.server.*
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.time.Duration

/**
 * Base of the Robolectric tests. The app's singletons outlive one test's Application, so after each
 * test their state is emptied, and the next test's App.onCreate sets them up again.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun resetStatics() {
        com.android.billingclient.api.BillingClient.purchases.clear()
        com.android.billingclient.api.BillingClient.completeNextPurchase = false
        // Cancels the timer through reflection so its scheduled tasks cannot run into the next
        // test.
        val timer = ProxyServer::class.java.getDeclaredField("mTimer").apply { isAccessible = true }
        (timer.get(ProxyServer.getServer()) as java.util.Timer).cancel()
        listOf(
            AdInnerServer::class.java, InterServer::class.java, NativeServer::class.java,
            RewardServer::class.java, AmInterServer::class.java, AmNativeServer::class.java,
            AmRewardServer::class.java, FbInterServer::class.java, FbNativeServer::class.java,
            MbInterServer::class.java, MbNativeServer::class.java, MbRewardServer::class.java,
            PayServer::class.java, NodeServer::class.java, ProxyServer::class.java,
            AppOpenManager::class.java, LockerService::class.java,
            com.google.android.gms.ads.AdMobStub::class.java, com.facebook.ads.FacebookAdsStub::class.java,
            com.mopub.common.MoPubStub::class.java, com.mopub.mobileads.MoPubRewardedAds::class.java,
        ).forEach { type ->
            for (f in type.declaredFields) {
                // Skips instance fields, the Kotlin object's INSTANCE and enum-typed fields.
                if (!Modifier.isStatic(f.modifiers) || f.name == "INSTANCE" || f.type.isEnum) continue
                f.isAccessible = true
                val v = f.get(null)
                // A Lazy is read through its value, which also creates it if it was never used, so
                // lazily held collections are cleared too.
                val inner = if (v is Lazy<*>) v.value else v
                // Maps and collections are emptied even in final fields; other final fields are
                // left alone. Non-final Booleans become false, Longs 0 and other reference fields
                // null, while other primitives such as int are left as they are.
                when {
                    inner is MutableMap<*, *> -> inner.clear()
                    inner is MutableCollection<*> -> inner.clear()
                    Modifier.isFinal(f.modifiers) -> {}
                    v is Boolean -> f.set(null, false)
                    v is Long -> f.set(null, 0L)
                    !f.type.isPrimitive -> f.set(null, null)
                }
            }
        }
    }

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Builds the services the app asked to start, as the host would. */
    fun startServices() {
        // Drains the queue of requested starts; each is built with its own intent, so a service
        // that starts another is handled in the same call.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }
}
