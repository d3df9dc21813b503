/*
 * Holds one shared year-month-day date format fixed to US locale.
 */
package com.github.shadowsocks.utils

import java.text.SimpleDateFormat
import java.util.Locale

object CommonUnit {
    val DAY_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)
}
