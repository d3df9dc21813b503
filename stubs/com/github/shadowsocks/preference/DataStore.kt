// Stand-in for the proxy core's DataStore: publicStore is a PreferenceDataStore kept in the app's
// SharedPreferences that tells its listeners about every put.
package com.github.shadowsocks.preference

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.Core

object DataStore {
    val publicStore = PublicStore()
}

class PublicStore : PreferenceDataStore() {
    private val prefs: SharedPreferences get() = Core.app.getSharedPreferences("publicStore", Context.MODE_PRIVATE)
    private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) { listeners += listener }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) { listeners -= listener }

    internal fun reset() = listeners.clear()

    private fun put(key: String, edit: (SharedPreferences.Editor) -> Unit) {
        prefs.edit().also(edit).apply()
        listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
    }

    /**
     * Only these four kinds are kept. Puts of floats and string sets fall to androidx's
     * PreferenceDataStore, which throws UnsupportedOperationException, and their gets give the
     * default, unlike the core library's store, which keeps them.
     */
    override fun putString(key: String, value: String?) = put(key) { it.putString(key, value) }
    override fun putInt(key: String, value: Int) = put(key) { it.putInt(key, value) }
    override fun putLong(key: String, value: Long) = put(key) { it.putLong(key, value) }
    override fun putBoolean(key: String, value: Boolean) = put(key) { it.putBoolean(key, value) }

    override fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)
    override fun getInt(key: String, defValue: Int) = prefs.getInt(key, defValue)
    override fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)
    override fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

    fun getString(key: String): String? = prefs.getString(key, null)
    fun getInt(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null
    fun getLong(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0) else null
    fun getBoolean(key: String): Boolean? = if (prefs.contains(key)) prefs.getBoolean(key, false) else null
}
