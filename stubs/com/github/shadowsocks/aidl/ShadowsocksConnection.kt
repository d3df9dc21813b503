// Stand-in for the proxy core's service connection: registers the callback with the stand-in service
// (bg.BaseService) and hands it the service on a later main-thread turn, as a binding would.
package com.github.shadowsocks.aidl

import android.content.Context
import com.github.shadowsocks.bg.BaseService

@Suppress("UNUSED_PARAMETER")
class ShadowsocksConnection(listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}
    }

    private var callback: Callback? = null

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        BaseService.callbacks += callback
        BaseService.handler.post { if (this.callback === callback) callback.onServiceConnected(BaseService.binder) }
    }

    fun disconnect(context: Context) {
        callback?.let { BaseService.callbacks -= it }
        callback = null
    }
}
