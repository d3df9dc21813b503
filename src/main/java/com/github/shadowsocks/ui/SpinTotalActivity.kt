/*
 * Shows a summary screen with two stored spin counts, a native ad and a selectable toggle.
 * Pressing the button either opens the device calendar to add a five-minute reminder at 11:00
 * tomorrow, or just closes the screen. initView reads the counts and wires the toggle and button.
 * onCreate then loads the ad into the container that initView looked up, so initView must run
 * first. The reminder path picks one of three intent styles by device brand. It reports any
 * failure to start the calendar screen and finishes the activity whether or not that start worked.
 */
package com.github.shadowsocks.ui

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.AdInnerServer
import com.github.shadowsocks.server.NativeServer
import com.github.shadowsocks.server.SelfServer
import com.github.shadowsocks.server.UiServer
import com.github.shadowsocks.utils.ActionServer
import java.util.Calendar
import proxy.vpn.network.safe.R

class SpinTotalActivity : AppCompatActivity() {
    private lateinit var mSpinAd: ViewGroup
    private lateinit var mSpinTotal: TextView
    private lateinit var mSpinCheck: ImageView
    private lateinit var mSpinCheckLayout: View
    private lateinit var mSpinReceBtn: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_spin_total)
        ActionServer.report("SPIN_TOMM_SHOW")
        // This must come before the ad request below, because mSpinAd is a lateinit assigned only
        // in initView and reading it earlier would throw.
        initView()
        ActionServer.report("SPIN_NA_SHOW")
        // The ad fills mSpinAd when one is available. Only a failed show or a successful show is
        // reported; click and close do nothing.
        NativeServer.showIfAvailable(
            this, "SPIN_BAN", mSpinAd,
            object : AdInnerServer.ShowListener {
                override fun click() {

                }

                override fun close() {

                }

                override fun showErr() {
                    ActionServer.report("SPIN_NA_SHOW_NO")
                }

                override fun shown() {
                    ActionServer.report("SPIN_NA_SHOWN")
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    private fun initView() {
        // A null stored value falls back to 0, so the text shows zeros instead of failing. Both
        // numbers are formatted into spin_total_value in the order year, then day.
        val spinYear = DataStore.publicStore.getInt("spinYear") ?: 0
        val spinDay = DataStore.publicStore.getInt("spinDay") ?: 0
        mSpinTotal = findViewById(R.id.spin_total_value)
        mSpinCheck = findViewById(R.id.spin_rece_view)
        mSpinCheckLayout = findViewById(R.id.spin_rece_layout)
        mSpinReceBtn = findViewById(R.id.btn_receiver)
        mSpinAd = findViewById(R.id.spin_total_ad)
        // The toggle starts selected, so pressing the button without touching the toggle takes the
        // calendar path.
        mSpinCheck.isSelected = true
        mSpinTotal.text = getString(R.string.spin_total_value, spinYear, spinDay)
        UiServer.setSpinFont(this, mSpinTotal)
        mSpinCheckLayout.setOnClickListener {
            mSpinCheck.isSelected = !mSpinCheck.isSelected
        }
        // Only the selected state decides the branch. When selected, it reports TOMM_YES and opens
        // the calendar, which then closes this screen. When not selected, it reports TOMM_NO and
        // closes at once.
        mSpinReceBtn.setOnClickListener {
            if (mSpinCheck.isSelected) {
                ActionServer.report("SPIN_TOMM_CLICK", "TOMM_YES")
                insertCalendar()
            } else {
                ActionServer.report("SPIN_TOMM_CLICK", "TOMM_NO")
                closeTotal()
            }
        }
    }

    private fun insertCalendar() {
        // Adding one day lets Calendar roll the month and year over, so 31 December becomes 1
        // January of the next year. The rolled fields are then read back.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, 1)
        val tomYear = calendar.get(Calendar.YEAR)
        val tomMonth = calendar.get(Calendar.MONTH)
        val tomDay = calendar.get(Calendar.DATE)
        val beginCal = Calendar.getInstance()
        // This set call leaves the current seconds and milliseconds in place, and the end time
        // shares them. Begin and end are therefore 11:00 and 11:05 plus the same offset, always
        // exactly five minutes apart in local time.
        beginCal.set(tomYear, tomMonth, tomDay, 11, 0)
        val beginTime = beginCal.timeInMillis
        val endCal = Calendar.getInstance()
        endCal.set(tomYear, tomMonth, tomDay, 11, 5)
        val endTime = endCal.timeInMillis
        val title = getString(R.string.spin_calendar_title)
        val content = getString(R.string.spin_calendar_content)
        val brand = SelfServer.brand
        try {
            // The brand match ignores case. The first name is checked before the second, and any
            // other brand uses the standard insert intent.
            if (brand.contains("xiaomi",true)) {
                insertMiui(beginTime, endTime, title, content)
            } else if (brand.contains("vivo",true)) {
                insertVivo(beginTime, endTime, title, content)
            } else {
                insertNormal(beginTime, endTime, title, content)
            }
        }catch (e : Exception){
            val params =java.util.HashMap<String,String>()
            params["ERR"]= e.message?:"UNKNOWN"
            params["BRAND"]= brand
            params["SDK"]= Build.VERSION.SDK_INT.toString()
            ActionServer.report("SPIN_TOMM_ERR",params)
            e.printStackTrace()
        }
        // This runs after both success and failure, so the screen always closes once the calendar
        // path has been tried.
        closeTotal()
    }

    private fun insertNormal(beginTime: Long, endTime: Long, title: String, content: String) {
        // This is the standard calendar insert: the events URI as data, with the begin and end
        // times, title, description and busy availability passed as extras to the calendar editor.
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, content)
            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        startActivity(intent)
    }

    private fun insertVivo(beginTime: Long, endTime: Long, title: String, content: String) {
        // This carries the same extras as insertNormal, but sends them with the edit action, the
        // default category and the event item MIME type.
        val intent = Intent()
        intent.action = Intent.ACTION_EDIT
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.type = "vnd.android.cursor.item/event"
        intent.data = CalendarContract.Events.CONTENT_URI
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
        intent.putExtra(CalendarContract.Events.TITLE, title)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, content)
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        startActivity(intent)
    }

    private fun insertMiui(beginTime: Long, endTime: Long, title: String, content: String) {
        // This targets one calendar activity by an explicit component. The title, times and
        // content travel in the data URI's query instead of as extras, and the title and content
        // are appended exactly as given.
        val intent = Intent()
        intent.setComponent(
            ComponentName("com.android.calendar",
                "com.miui.calendar.insertevent.InsertEventActivity"))
        intent.setData(Uri.parse("http://calendar.miui.com/event/insert?title=" + title + "&startTimeMillis=" + beginTime
                + "&endTimeMillis=" + endTime + "&url=http%3A%2F%2Fwww.xiaomi.com&urlText=" + content))
        startActivity(intent)
    }

    /**
     * This only finishes the activity; both button branches end here, including the one that goes
     * through the calendar.
     */
    private fun closeTotal() {
        finish()
    }
}
