/*
 * Creates a pinned launcher shortcut or, when started from that shortcut, toggles the proxy
 * service between running and stopped. onCreate chooses the path by intent action. The shortcut
 * path returns a result and finishes at once. The toggle path binds through the connection, and
 * onServiceConnected reads the state, starts or stops the service and then finishes. onDestroy
 * always unbinds.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService

import proxy.vpn.network.safe.R

class QuickToggleShortcut : Activity(), ShadowsocksConnection.Callback {
    private val connection = ShadowsocksConnection(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.action) {
            Intent.ACTION_CREATE_SHORTCUT -> {
                // The shortcut's intent targets this same activity with ACTION_MAIN, so tapping it
                // later takes the else branch and toggles.
                setResult(Activity.RESULT_OK,  ShortcutManagerCompat.createShortcutResultIntent(
                    this, ShortcutInfoCompat.Builder(this, "toggle")
                        .setIntent(Intent(this, QuickToggleShortcut::class.java).setAction(Intent.ACTION_MAIN))
                        .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                        .setShortLabel(getString(R.string.quick_toggle))
                        .build(),
                ))
                finish()
            }
            else -> {
                // The toggle is asynchronous, so the activity stays open until onServiceConnected
                // calls finish.
                connection.connect(this, this)
                if (Build.VERSION.SDK_INT >= 25) {
                    // The id passed here must match the "toggle" id given to the shortcut builder
                    // above.
                    ContextCompat.getSystemService(this, ShortcutManager::class.java)!!.reportShortcutUsed("toggle")
                }
            }
        }
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) { }

    override fun onServiceConnected(service: IShadowsocksService) {
        // service.state is an ordinal into State.values(); any state that neither canStop nor
        // equals Stopped leaves the service untouched.
        val state = BaseService.State.values()[service.state]
        when {
            state.canStop -> Core.stopService()
            state == BaseService.State.Stopped -> Core.startService()
            else -> { }
        }
        finish()
    }

    override fun onDestroy() {
        // Unbinds before super.onDestroy so the connection does not outlive the activity.
        connection.disconnect(this)
        super.onDestroy()
    }
}
