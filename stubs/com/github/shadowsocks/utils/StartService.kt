// Stand-in for the proxy core's StartService contract: asks for VPN permission and, once it is there,
// starts the stand-in proxy service; the result tells whether permission was granted.
package com.github.shadowsocks.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import com.github.shadowsocks.Core

class StartService : ActivityResultContract<Void?, Boolean>() {
    override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
        if (VpnService.prepare(context) != null) return null
        Core.startService()
        return SynchronousResult(true)
    }

    override fun createIntent(context: Context, input: Void?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
        (resultCode == Activity.RESULT_OK).also { if (it) Core.startService() }
}
