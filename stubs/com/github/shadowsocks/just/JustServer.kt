// Stand-in for the native config decoder: the project decodes none of its hidden data, so it always answers
// the failure marker NodeServer checks and the node list stays empty.
package com.github.shadowsocks.just

import android.content.Context

object JustServer {
    fun getServer() = this

    @Suppress("UNUSED_PARAMETER")
    fun transConfig(context: Context, config: String) = "00000000000000000000"
}
