// Stand-in for the proxy core's profile database: the profiles are kept as Gson JSON in the app's
// SharedPreferences.
package com.github.shadowsocks.database

import android.content.Context
import com.github.shadowsocks.Core
import com.google.gson.Gson

object ProfileManager {
    private val prefs get() = Core.app.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    /**
     * This stub never gives null, even though the type allows it, and gives an empty list when
     * nothing is saved, unlike the core library, which can give null on a database error.
     */
    fun getAllProfiles(): List<Profile>? =
        prefs.getString("list", null)?.let { Gson().fromJson(it, Array<Profile>::class.java).toList() } ?: emptyList()

    private fun save(list: List<Profile>) = prefs.edit().putString("list", Gson().toJson(list)).apply()

    fun getProfile(id: Long) = getAllProfiles()!!.find { it.id == id }

    fun getProfileByServer(serverId: String?) = getAllProfiles()!!.find { it.serverId == serverId }

    fun createProfile(profile: Profile): Profile {
        val all = getAllProfiles()!!
        profile.id = (all.maxOfOrNull { it.id } ?: 0L) + 1
        save(all + profile)
        return profile
    }

    fun updateProfile(profile: Profile) = save(getAllProfiles()!!.map { if (it.id == profile.id) profile else it })

    fun delProfile(id: Long) = save(getAllProfiles()!!.filter { it.id != id })

    fun ensureNotEmpty() {
        if (getAllProfiles()!!.isEmpty()) Core.switchProfile(createProfile(Profile()).id)
    }
}
