/*
 * Runs a prize-wheel screen that allows five spins, records the rewards in DataStore and then
 * opens SpinTotalActivity. Each tap first picks the reward from the spin count (random only on the
 * first and fifth spin), then turns that reward into a stopping angle and rotates the wheel to it.
 * When the rotation ends, handleSpinEnd stores the reward and playEndAnim shows it. That animation
 * then either re-enables the controls or leaves for the summary screen. mCurTimes, mCurAngles and
 * mCurReward carry state from the tap to the end-of-animation callbacks.
 */
package com.github.shadowsocks.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.NativeServer
import com.github.shadowsocks.server.UiServer
import com.github.shadowsocks.utils.ActionServer
import com.github.shadowsocks.widget.ElasticityInterpolator
import com.github.shadowsocks.widget.SpinCloseDialog

import java.util.Date

import proxy.vpn.network.safe.R

class SpinActivity : AppCompatActivity() {
    companion object {
        /**
         * Starts the screen from any Context; the from value is passed on as the SPIN_FROM extra
         * that onCreate reports.
         */
        fun goSpin(activity: Context, from: String) {
            val intent = Intent(activity, SpinActivity::class.java)
            intent.putExtra("SPIN_FROM", from)
            activity.startActivity(intent)
        }
    }

    private var mCloseView: View? = null
    private var mSpinBgView: View? = null
    private var mTitle: TextView? = null
    private var mSpinBtn: Button? = null
    private var mSpinEndTitle: TextView? = null
    private var mSpinEndContent: TextView? = null
    private var mSpinTimes: TextView? = null
    private var mSpinTimesTips: TextView? = null
    private var mSpinView: View? = null
    private var mSpinMidArrow: View? = null
    private var mEndAnimView: View? = null
    private var mEndAnimMidView: View? = null

    /**
     * Number of spins allowed; changeTimes shows TOTAL_TIMES minus mCurTimes, and the click
     * handlers stop spinning once mCurTimes reaches it.
     */
    private val TOTAL_TIMES = 5

    /**
     * Spins already started; it rises before the spin's animation finishes, so it also selects
     * which computeXAngle runs next.
     */
    @Volatile
    private var mCurTimes = 0

    /**
     * End angle of the last rotation, in degrees past zero (for example 1750); the next spin
     * starts from this value mod 360.
     */
    @Volatile
    private var mCurAngles = 0f

    /**
     * Written by the angle methods when a spin starts and read by handleSpinEnd when that spin's
     * rotation ends.
     */
    @Volatile
    private var mCurReward = SpinReward.ONE

    /**
     * Gate for the self-restarting pulse in showBtnAnim; once false, the loop stops after its
     * current cycle.
     */
    private var needBtnAnim = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_spin)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(4002)
        DataStore.publicStore.putBoolean("spinShown", true)
        // Falls back to FROM_CONNECT when the extra is missing, so the report always has a source.
        val from = intent.getStringExtra("SPIN_FROM") ?: "FROM_CONNECT"
        ActionServer.report("SPIN_ENTER", from)
        initView()
        initEvent()
        prepareAd()
    }

    /**
     * Back opens the same confirm dialog as the close view instead of finishing at once.
     */
    override fun onBackPressed() {
        showCloseDlg()
    }

    // Ends the spin button's pulse, which would otherwise restart itself after the screen is gone.
    override fun onDestroy() {
        super.onDestroy()
        needBtnAnim = false
    }

    private fun initView() {
        mCloseView = findViewById(R.id.spin_close)
        mSpinBgView = findViewById(R.id.bg_spin_mid)
        mTitle = findViewById(R.id.spin_title)
        mSpinView = findViewById(R.id.spin_mid)
        mSpinBtn = findViewById(R.id.btn_spin)
        mSpinEndTitle = findViewById(R.id.spin_end_anim_title)
        mSpinEndContent = findViewById(R.id.spin_end_anim_content)
        mSpinTimes = findViewById(R.id.spin_times)
        mSpinTimesTips = findViewById(R.id.spin_times_tips)
        mEndAnimView = findViewById(R.id.spin_end_anim)
        mEndAnimMidView = findViewById(R.id.spin_end_anim_mid)
        mSpinMidArrow = findViewById(R.id.spin_mid_arrow_bg)
        val typeface = Typeface.createFromAsset(assets, "fonts/lilita_one.ttf")
        mTitle!!.setTypeface(typeface)
        mSpinEndTitle!!.setTypeface(typeface)
        mSpinEndContent!!.setTypeface(typeface)
        mSpinTimes!!.setTypeface(typeface)
        mSpinTimesTips!!.setTypeface(typeface)
        setFontColor(mTitle!!)
        setFontColor(mSpinEndTitle!!)
        // Runs after every view lookup, because changeTimes and the two animations dereference
        // those fields.
        changeTimes()
        showBgAnim()
        showBtnAnim()
    }

    private fun prepareAd() {
        NativeServer.prepare(this, "SPIN_BAN")
    }

    /**
     * Paints the text with a gradient between the two spin title colours; handleSpinEnd calls it
     * again after it changes the content text.
     */
    private fun setFontColor(view: TextView) {
        val titleStartColor = ContextCompat.getColor(this, R.color.spin_title_start)
        val titleEndColor = ContextCompat.getColor(this, R.color.spin_title_end)
        UiServer.setGradientFont(view, titleStartColor, titleEndColor)
    }

    /**
     * With no spins used both texts show 5; after the first spin they show 4.
     */
    private fun changeTimes() {
        mSpinTimes!!.text = (TOTAL_TIMES - mCurTimes).toString()
        mSpinBtn!!.text = getString(R.string.spin_go, TOTAL_TIMES - mCurTimes)
    }

    private fun initEvent() {
        mCloseView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showCloseDlg()
            }
        })
        mSpinBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The first tap on the button stops the pulse for good, even when no spins remain.
                needBtnAnim = false
                if (mCurTimes < TOTAL_TIMES) {
                    startRotation()
                }
            }
        })
        // The arrow also starts a spin but, unlike the button, leaves the pulse running.
        mSpinMidArrow?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mCurTimes < TOTAL_TIMES) {
                    startRotation()
                }
            }
        })
    }

    /**
     * Reports the exit tap, then shows the dialog; only closeClick leaves, going to the summary
     * screen, and confirmClick keeps the user on the wheel.
     */
    private fun showCloseDlg() {
        ActionServer.report("SPIN_EXIT_CLICK")
        val dlg = SpinCloseDialog(this, object : SpinCloseDialog.SpinCloseResult {
            override fun closeClick() {
                ActionServer.report("SPIN_EXIT_YES")
                goTotal()
            }

            override fun confirmClick() {
                ActionServer.report("SPIN_EXIT_NO")
            }
        })
        dlg.show()
    }

    private fun closeSpin() {
        finish()
    }

    private fun startRotation() {
        // Because fillAfter keeps the wheel at the old end angle, starting from that angle mod 360
        // avoids a visible jump; after a first stop at 1750 the next spin starts at 310.
        val fromAngle = (if (mCurAngles == 0f) mCurAngles else mCurAngles % 360)
        // Five full turns, stopping so that the pointer lands on the chosen reward
        val toAngle = 360f * 5 - computeAngle()
        val animation = RotateAnimation(
            fromAngle,
            toAngle,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        animation.duration = 4000
        animation.repeatCount = 0
        // Holds the wheel at toAngle after the animation, which is the position the next spin
        // starts from.
        animation.fillAfter = true
        animation.interpolator = ElasticityInterpolator(0.5f, 0.0f, 0f, 1f)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // mCurTimes was already raised when the spin started, so this is true at the end
                // of the fifth spin.
                handleSpinEnd(mCurTimes >= TOTAL_TIMES)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        })
        mSpinView?.startAnimation(animation)
        // Both controls stay disabled until the result animation ends, so a second spin cannot
        // overlap this one.
        mSpinBtn?.isEnabled = false
        mSpinMidArrow?.isEnabled = false
        // toAngle is computed before the count rises, so computeAngle sees the index of this spin
        // (0 to 4).
        mCurAngles = toAngle
        mCurTimes += 1
        changeTimes()

    }

    /**
     * Stores the reward picked when this spin started and shows it; isFinal decides whether
     * playEndAnim leaves the screen afterwards.
     */
    private fun handleSpinEnd(isFinal: Boolean) {
        DataStore.publicStore.putBoolean("spinGaid", true)
        // The current time in milliseconds is stored only when spinGaidDay is still 0, so later
        // spins keep the first timestamp.
        if (DataStore.publicStore.getLong("spinGaidDay", 0) == 0L) {
            DataStore.publicStore.putLong("spinGaidDay", Date().time)
        }

        when (mCurReward) {
            SpinReward.ONE -> {
                mSpinEndTitle!!.visibility = View.VISIBLE
                mSpinEndContent!!.text = getString(R.string.spin_reward_day, 1)
                // Day rewards add to the saved spinDay total; for example, a saved 3 plus this
                // reward gives 4.
                val save = DataStore.publicStore.getInt("spinDay") ?: 0
                DataStore.publicStore.putInt("spinDay", save + 1)
                playEndAnim(isFinal)
            }
            SpinReward.THREE -> {
                mSpinEndTitle!!.visibility = View.VISIBLE
                mSpinEndContent!!.text = getString(R.string.spin_reward_day, 3)
                val save = DataStore.publicStore.getInt("spinDay") ?: 0
                DataStore.publicStore.putInt("spinDay", save + 3)
                playEndAnim(isFinal)
            }
            SpinReward.SEVEN -> {
                mSpinEndTitle!!.visibility = View.VISIBLE
                mSpinEndContent!!.text = getString(R.string.spin_reward_day, 7)
                val save = DataStore.publicStore.getInt("spinDay") ?: 0
                DataStore.publicStore.putInt("spinDay", save + 7)
                playEndAnim(isFinal)
            }
            SpinReward.SAD -> {
                mSpinEndTitle!!.visibility = View.GONE
                mSpinEndContent!!.setText(getText(R.string.spin_reward_no))
                playEndAnim(isFinal)
            }
            SpinReward.YEAR -> {
                mSpinEndTitle!!.visibility = View.VISIBLE
                mSpinEndContent!!.text = getString(R.string.spin_reward_year, 1)
                // The year reward sets spinYear to 1 rather than adding, so winning it twice still
                // stores 1.
                DataStore.publicStore.putInt("spinYear", 1)
                playEndAnim(isFinal)
            }
            SpinReward.SAD_I -> {
                mSpinEndTitle!!.visibility = View.GONE
                mSpinEndContent!!.setText(getText(R.string.spin_reward_no))
                playEndAnim(isFinal)
            }
        }
        // Runs after each branch has set the text.
        setFontColor(mSpinEndContent!!)
    }

    /**
     * Opens the summary screen and then finishes this one, so Back from the summary does not
     * return to the wheel.
     */
    private fun goTotal() {
        startActivity(Intent(this, SpinTotalActivity::class.java))
        closeSpin()
    }

    /**
     * Expands mEndAnimView over 600 ms while mEndAnimMidView turns once in 3000 ms; the shrink
     * waits 1800 ms, so it runs from 2400 to 3000 ms and ends with the turn.
     */
    private fun playEndAnim(isFinal: Boolean) {
        val reduceAnim = ScaleAnimation(
            1f, 0f, 1f, 0f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        )
        reduceAnim.duration = 600
        reduceAnim.repeatCount = 0
        reduceAnim.fillAfter = true
        reduceAnim.interpolator = ElasticityInterpolator(0.6f, 0.0f, 0.4f, 1f)
        // 600 ms expand plus 1800 ms offset plus 600 ms shrink adds up to the 3000 ms of
        // rotateAnim.
        reduceAnim.startOffset = 1800L
        val expandAnim = ScaleAnimation(
            0f, 1f, 0f, 1f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        )
        expandAnim.duration = 600
        expandAnim.repeatCount = 0
        expandAnim.interpolator = ElasticityInterpolator(0.6f, 0.0f, 0.4f, 1f)
        expandAnim.fillAfter = true
        expandAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // Chains the shrink so it starts only after the expand has finished.
                mEndAnimView!!.startAnimation(reduceAnim)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        val rotateAnim = RotateAnimation(
            0f, 360f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        )

        rotateAnim.duration = 3000
        rotateAnim.repeatCount = 0
        rotateAnim.fillAfter = true
        rotateAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            // Only this callback decides what follows: leave after the last spin, otherwise hide
            // the result and allow the next spin.
            override fun onAnimationEnd(animation: Animation?) {
                if (isFinal) {
                    goTotal()
                } else {
                    mSpinBtn?.isEnabled = true
                    mSpinMidArrow?.isEnabled = true
                    mEndAnimView!!.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        mEndAnimMidView!!.startAnimation(rotateAnim)
        mEndAnimView!!.visibility = View.VISIBLE
        mEndAnimView!!.startAnimation(expandAnim)

    }

    /**
     * Reads mCurTimes before startRotation raises it; indexes above 3 fall to the fifth-spin
     * method.
     */
    private fun computeAngle(): Float {
        when (mCurTimes) {
            0 -> {
                return computeFirstAngle()
            }
            1 -> {
                return computeSecondAngle()
            }
            2 -> {
                return computeThirdAngle()
            }
            3 -> {
                return computeFourthAngle()
            }
            else -> {
                return computeFifthAngle()
            }
        }
    }

    private fun computeFirstAngle(): Float {
        // t00 (35，85)
        // t01 (95,145)
        // t02 (215,265)
        // t2 (275,325)
        // t3 (335,25)
        ActionServer.report("SPIN_CLICK_1")
        // Each of the three day rewards has a one in three chance; the reward is set before its
        // angle so handleSpinEnd reads the matching value.
        val percent = (0..2).random()
        when (percent) {
            0 -> {
                mCurReward = SpinReward.ONE
                return computeOneDay()
            }
            1 -> {
                mCurReward = SpinReward.THREE
                return computeThreeDay()
            }
            else -> {
                mCurReward = SpinReward.SEVEN
                return computeSevenDay()
            }
        }
    }

    /**
     * The second spin always ends on SAD, whatever the first spin gave.
     */
    private fun computeSecondAngle(): Float {
        ActionServer.report("SPIN_CLICK_2")
        mCurReward = SpinReward.SAD
        return computeSad()
    }

    private fun computeThirdAngle(): Float {
        ActionServer.report("SPIN_CLICK_3")
        mCurReward = SpinReward.YEAR
        return computeYear()
    }

    /**
     * Uses the same angle range as SAD but marks the reward SAD_I; handleSpinEnd treats both the
     * same way.
     */
    private fun computeFourthAngle(): Float {
        ActionServer.report("SPIN_CLICK_4")
        mCurReward = SpinReward.SAD_I
        return computeSad()
    }

    /**
     * Same draw as the first spin: ONE, THREE or SEVEN, one in three each.
     */
    private fun computeFifthAngle(): Float {
        ActionServer.report("SPIN_CLICK_5")
        val percent = (0..2).random()
        when (percent) {
            0 -> {
                mCurReward = SpinReward.ONE
                return computeOneDay()
            }
            1 -> {
                mCurReward = SpinReward.THREE
                return computeThreeDay()
            }
            else -> {
                mCurReward = SpinReward.SEVEN
                return computeSevenDay()
            }
        }
    }

    /**
     * Returns a whole-degree angle inside the reward's range; startRotation takes it from 1800, so
     * 50 makes the wheel stop at 1750 degrees.
     */
    private fun computeOneDay(): Float {
        return (35..85).random().toFloat()
    }

    private fun computeThreeDay(): Float {
        return (95..145).random().toFloat()
    }

    private fun computeSevenDay(): Float {
        return (215..265).random().toFloat()
    }

    private fun computeSad(): Float {
        return (275..325).random().toFloat()
    }

    /**
     * This range wraps past 0, so one of its two halves is picked with equal chance, then a degree
     * inside that half: 335 to 355 or 5 to 25.
     */
    private fun computeYear(): Float {
        val right = (0..1).random()
        if (right != 0) {
            return (335..355).random().toFloat()
        }
        return (5..25).random().toFloat()
    }

    /**
     * Turns the background once every 2 seconds at constant speed, forever; nothing here stops it.
     */
    private fun showBgAnim() {
        val animation = RotateAnimation(
            0f, 360f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        animation.duration = 2000
        animation.repeatCount = RotateAnimation.INFINITE
        animation.fillAfter = true
        animation.interpolator = LinearInterpolator()
        mSpinBgView?.startAnimation(animation)
    }

    private fun showBtnAnim() {
        // Each call plays one shrink-and-grow cycle of 600 ms; the grow set's end listener calls
        // this method again, so the pulse loops until needBtnAnim is false.
        if (!needBtnAnim) return
        val reduceXBtnAnim = ObjectAnimator.ofFloat(mSpinBtn!!, "scaleX", 1.0f, 0.9f)
        val reduceYBtnAnim = ObjectAnimator.ofFloat(mSpinBtn!!, "scaleY", 1.0f, 0.9f)
        reduceXBtnAnim.interpolator = ElasticityInterpolator(0.6f, 0.0f, 0.6f, 1f)
        reduceYBtnAnim.interpolator = ElasticityInterpolator(0.6f, 0.0f, 0.6f, 1f)
        reduceXBtnAnim.duration = 300
        reduceYBtnAnim.duration = 300
        val expandXBtnAnim = ObjectAnimator.ofFloat(mSpinBtn!!, "scaleX", 0.9f, 1.0f)
        val expandYBtnAnim = ObjectAnimator.ofFloat(mSpinBtn!!, "scaleY", 0.9f, 1.0f)
        expandXBtnAnim.interpolator = ElasticityInterpolator(0.6f, 0.0f, 0.6f, 1f)
        expandYBtnAnim.interpolator = ElasticityInterpolator(0.6f, 0.0f, 0.6f, 1f)
        expandXBtnAnim.duration = 300
        expandYBtnAnim.duration = 300
        val expandSet = AnimatorSet()
        expandSet.playTogether(expandXBtnAnim, expandYBtnAnim)
        expandSet.duration = 300
        expandSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                showBtnAnim()
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

        })
        // The grow set is started together with the shrink set but waits 300 ms, which is the
        // shrink's length, so the two play one after the other.
        expandSet.startDelay = 300
        val reduceSet = AnimatorSet()
        reduceSet.playTogether(reduceXBtnAnim, reduceYBtnAnim)
        reduceSet.duration = 300
        reduceSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

        })
        reduceSet.start()
        expandSet.start()
    }

    /**
     * Rewards a spin can end on, keyed to the angle ranges in the compute methods; SAD and SAD_I
     * use the same range and are handled alike.
     */
    enum class SpinReward {
        ONE, THREE, SEVEN, SAD, SAD_I, YEAR
    }
}
