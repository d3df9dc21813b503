package com.github.shadowsocks.server

/**
 * One entry of the node list that NodeServer reads from its config with Gson. The fields are plain
 * Java fields, since ProxyActivity and NodeFragment read them directly.
 */
class NodeInfo {
    @JvmField var label: String = ""
    @JvmField var nodeId: String = ""
    @JvmField var name: String? = null
    @JvmField var iconname: String? = null
    @JvmField var titlename: String? = null
    @JvmField var isvip: Boolean = false
}

class NodeList {
    var nodelist: List<NodeInfo> = ArrayList()
}
