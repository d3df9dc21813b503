// Stand-in for the proxy core's VPN service: the tunnel is a device-level service that is not rebuilt, so this
// only moves through the states a real one reports and tells every connected callback, later on the main thread.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection

object BaseService {
    enum class State(val canStop: Boolean = false) { Idle, Connecting(true), Connected(true), Stopping, Stopped }

    var state = State.Stopped
        private set
    internal val callbacks = LinkedHashSet<ShadowsocksConnection.Callback>()
    internal val binder = object : IShadowsocksService {
        override val state get() = BaseService.state.ordinal
    }
    internal val handler get() = Handler(Looper.getMainLooper())
    private var step = 0

    internal fun start() {
        if (state == State.Idle || state == State.Stopped) go(State.Connecting, State.Connected)
    }

    internal fun stop() {
        if (state.canStop) go(State.Stopping, State.Stopped)
    }

    internal fun reset() {
        step++
        state = State.Stopped
        callbacks.clear()
    }

    private fun go(now: State, next: State) {
        val s = ++step
        set(now)
        handler.postDelayed({ if (step == s) set(next) }, 500)
    }

    private fun set(s: State) {
        state = s
        handler.postDelayed({ callbacks.toList().forEach { it.stateChanged(s, null, null) } }, 100)
    }
}
