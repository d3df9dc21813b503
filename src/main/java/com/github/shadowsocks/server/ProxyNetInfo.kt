/*
 * Holds a nullable network name that callers read and replace through a getter and setter.
 */
package com.github.shadowsocks.server

class ProxyNetInfo {
    private var mNetName: String? = null

    fun getName(): String? {
        return mNetName
    }

    fun setName(name: String?) {
        mNetName = name
    }

    fun setRssi(rssi: Int?) {

    }
}
