// Stand-in for the proxy core's service interface and traffic numbers: only the state ordinal is asked for.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    val state: Int
}

class TrafficStats
