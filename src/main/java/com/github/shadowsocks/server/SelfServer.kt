package com.github.shadowsocks.server

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import com.github.shadowsocks.Core

/**
 * Facts about this device and process, and lookups of the app's own resources by name.
 */
object SelfServer {

    val brand: String
        get() = Build.BRAND ?: ""

    /**
     * True in the app's main process, whose name is the package name.
     */
    fun isMainProcess(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = android.os.Process.myPid()
        val name = manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        return name == null || name == context.packageName
    }

    fun isScreenOff(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return !power.isInteractive
    }

    fun getIconId(name: String?): Int = getResId(name, "mipmap")

    fun getStringId(name: String?): Int = getResId(name, "string")

    private fun getResId(name: String?, type: String): Int {
        if (TextUtils.isEmpty(name)) {
            return 0
        }
        return Core.app.resources.getIdentifier(name, type, Core.app.packageName)
    }
}
