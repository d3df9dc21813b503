// Stand-in for the proxy core's Profile: one proxy server's settings, kept by ProfileManager.
package com.github.shadowsocks.database

class Profile {
    var id = 0L
    var serverId: String? = null
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""

    // This stand-in keeps no feature settings besides the server ones, so there is nothing to copy.
    @Suppress("UNUSED_PARAMETER")
    fun copyFeatureSettingsTo(other: Profile) {}
}
