package com.github.shadowsocks.server

/**
 * The ad config that AdInnerServer.init reads from assets/adinfo.json: for each ad position, the
 * ads to try in order. plat 0 is AdMob, 1 Facebook and 2 MoPub.
 */
class AdList {
    var configs: Map<String, List<AdInfo>>? = null
}

class AdInfo {
    var plat: Int = -1
    var id: String = ""
}
