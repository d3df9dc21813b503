// Stand-ins for GeTui's push message types: the push server can't be had here, so none is ever made.
package com.igexin.sdk.message

open class GTCmdMessage
open class GTNotificationMessage
open class GTTransmitMessage
