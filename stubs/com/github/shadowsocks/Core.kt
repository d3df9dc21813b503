// Stand-in for the proxy core library's Core: holds the app, the selected profile and starts or stops the
// stand-in proxy service; the core library itself can't be had here.
package com.github.shadowsocks

import android.app.Application
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

object Core {
    class CurrentProfile(val main: Profile)

    lateinit var app: Application

    // A new app process starts with the service stopped and no listeners.
    fun init(app: Application) {
        this.app = app
        BaseService.reset()
        DataStore.publicStore.reset()
    }

    val currentProfile: CurrentProfile?
        get() = DataStore.publicStore.getLong("profileId")?.let { ProfileManager.getProfile(it) }?.let { CurrentProfile(it) }

    fun switchProfile(id: Long) = DataStore.publicStore.putLong("profileId", id)

    fun startService() = BaseService.start()

    fun stopService() = BaseService.stop()
}
