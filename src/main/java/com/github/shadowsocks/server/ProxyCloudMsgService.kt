/*
 * Firebase messaging service subclass that keeps all inherited default behaviour.
 */
package com.github.shadowsocks.server

import com.google.firebase.messaging.FirebaseMessagingService

class ProxyCloudMsgService: FirebaseMessagingService() {

}
