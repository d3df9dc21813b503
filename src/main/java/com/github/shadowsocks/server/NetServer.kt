/*
 * Collects network and device details: the current Wi-Fi name and signal level, ping round-trip
 * times, phone brand and OS version, and whether the device appears to be in China. The ping
 * probes run the system ping command on a new thread and parse its "avg" summary line. The
 * overload with parameters stores the whole-millisecond part under one of three region keys in
 * DataStore.publicStore. A signal-strength value is held in a field that callers set from outside.
 */
package com.github.shadowsocks.server

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.github.shadowsocks.preference.DataStore
import java.util.Locale
import kotlin.random.Random

object NetServer {

    fun scanCurWifi(context: Context): ProxyNetInfo {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val wifiInfo = wifiManager?.connectionInfo
        val rssi = wifiInfo?.rssi

        val manager = (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
        val extraInfo = manager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.extraInfo
        val netInfo = ProxyNetInfo()
        // When the SSID comes back as the unknown placeholder, the name falls back to the
        // extraInfo of the Wi-Fi NetworkInfo. Without a Wi-Fi manager, both the name and rssi are
        // null.
        netInfo.setName(if ("<unknown ssid>" == wifiInfo?.ssid) extraInfo else wifiInfo?.ssid)
        netInfo.setRssi(rssi)

        return netInfo
    }

    fun enableAutoScan() {
    }

    fun scanConnection() {
        val th = Thread {
            // nextInt(6) yields 0..5, one index for each of the six URLs below.
            val pos = Random.nextInt(6)
            val urlList = ArrayList<String>()
            urlList.add("https://www.google.com")
            urlList.add("https://www.facebook.com")
            urlList.add("https://www.instagram.com")
            urlList.add("https://twitter.com")
            urlList.add("https://www.github.com")
            urlList.add("https://www.yahoo.com")
            // ping takes a host name, so the scheme is dropped.
            val host = urlList[pos].substringAfter("://")
            val p = Runtime.getRuntime().exec("ping -c 1 -w 1 $host")
            // Blocks only the worker thread; -c 1 -w 1 sends one probe and caps the wait at about
            // one second.
            p.waitFor()//status
            val lines = p.inputStream.bufferedReader().use { it.readLines() }

            for (tline in lines) {
                if (tline.contains("avg")) {
                    val sIdx = tline.indexOf("/", 20)
                    val eIdx = tline.indexOf(".", sIdx)
                    tline.substring(sIdx + 1, eIdx)
                }
            }
        }
        th.start()
    }

    fun scanConnection(url: String, type: Int) {
        val th = Thread {
            // 以参数数组执行，避免url被拆分成额外的ping参数
            val p = Runtime.getRuntime().exec(arrayOf("ping", "-c", "1", "-w", "1", url))
            p.waitFor()//status
            val lines = p.inputStream.bufferedReader().use { it.readLines() }

            for (tline in lines) {
                if (tline.contains("avg")) {
                    // The search starts at index 20 to skip the slashes in the "min/avg/max/mdev"
                    // label. For "rtt min/avg/max/mdev = 12.345/23.456/34.567/1.234 ms", sIdx is
                    // 29 and eIdx is 32, so ms is "23".
                    val sIdx = tline.indexOf("/", 20)
                    val eIdx = tline.indexOf(".", sIdx)
                    val ms = tline.substring(sIdx + 1, eIdx)

                    // Types 1, 2 and 3 choose the US, Europe or Asia key; any other type parses
                    // the line but stores nothing.
                    when (type) {
                        1 -> {
                            DataStore.publicStore.putInt("lastUsPing", ms.toInt())
                        }
                        2 -> {
                            DataStore.publicStore.putInt("lastEuroPing", ms.toInt())
                        }
                        3 -> {
                            DataStore.publicStore.putInt("lastAsiaPing", ms.toInt())
                        }
                    }
                }
            }
        }
        th.start()
    }

    /**
     * Holds the last value passed to setSignalStrength; it stays null until that call.
     */
    private var mSignalStrength: SignalStrength? = null

    fun setSignalStrength(mSignalStrength: SignalStrength?) {
        this.mSignalStrength = mSignalStrength
    }

    fun getPhoneBrand(): String {
        // Brand and model are joined by a double underscore, giving "BRAND__MODEL".
        return android.os.Build.BRAND + "__" + android.os.Build.MODEL
    }

    fun getPhoneVersion(): String {
        return android.os.Build.VERSION.RELEASE
    }

    /**
     * 根据SIM卡国家代码或系统地区判断是否为中国
     */
    @SuppressLint("HardwareIds")
    fun needsRegionLock(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            // The SIM's ISO country code is uppercased with Locale.US, so the comparison with "CN"
            // does not depend on the device locale.
            var strName = tm.simCountryIso
            if (!TextUtils.isEmpty(strName)) {
                strName = strName.toUpperCase(Locale.US)
                if (strName == "CN") {
                    return true
                }
            }
            if (!TextUtils.isEmpty(strName)) {
                strName = strName.toUpperCase(Locale.US)
                if (strName.contains("CN")) {
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Fallback for when the SIM gives no match: a default locale of zh_CN has country "CN" and
        // returns true, while en_US returns false.
        val locale = Locale.getDefault()
        val country = locale.country
        if (country.contains("CN")) {
            return true
        }
        return false
    }
}
