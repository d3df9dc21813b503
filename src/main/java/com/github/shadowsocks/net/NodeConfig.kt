package com.github.shadowsocks.net

/**
 * The server config that NodeServer.parseConfig reads with Gson and turns into proxy profiles.
 */
class NodeConfig {
    var nodeConfigs: List<NodeConfigInfo>? = null
}

class NodeConfigInfo {
    var serverId: String = ""
    var server: String = ""
    var serverPort: Int = 0
    var password: String = ""
    var method: String = ""
}
