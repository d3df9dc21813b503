/*
 * Receives the com.igexin push SDK's callbacks by extending GTIntentService. Every override has an
 * empty body, so client ids, transmitted messages, online-state and command results, and
 * notification arrivals and clicks are all accepted and dropped, with no state kept and no other
 * code called.
 */
package com.github.shadowsocks.server

import android.content.Context

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

class GePushIntentServer : GTIntentService() {

    override fun onReceiveServicePid(context: Context?, pid: Int) {}

    override fun onReceiveClientId(context: Context?, clientid: String?) {
    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {}

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {}

    override fun onNotificationMessageArrived(
        context: Context?,
        msg: GTNotificationMessage?
    ) {
    }

    override fun onNotificationMessageClicked(
        context: Context?,
        msg: GTNotificationMessage?
    ) {
    }
}
