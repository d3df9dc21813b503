// Stand-in for TalkingData's TCAgent: writes each event to the Android log; the analytics service can't be had here.
package com.tendcloud.tenddata

import android.content.Context
import android.util.Log

object TCAgent {
    @JvmStatic fun onEvent(context: Context, id: String) { Log.i("TCAgent", id) }

    @JvmStatic fun onEvent(context: Context, id: String, label: String, map: Map<String, *>?) {
        Log.i("TCAgent", "$id $label $map")
    }
}
