/*
 * Offers weekly and monthly subscriptions, and shows each one only once its SkuDetails is known.
 * onCreate first asks PayServer for stored details by product id. If they are missing, it hides
 * that option and queries for them, and shows the option from the callback on success; a failed
 * query leaves it hidden. Clicking a shown option starts the purchase flow with its SkuDetails,
 * and a completed payment closes the screen.
 */
package com.github.shadowsocks.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.SkuDetails
import com.github.shadowsocks.server.PayServer
import com.github.shadowsocks.utils.ActionServer

import proxy.vpn.network.safe.R

class PayActivity : AppCompatActivity() {
    private var mCloseView: View? = null
    private var mWeekView: View? = null
    private var mWeekMoney: TextView? = null
    /**
     * Set either from PayServer's stored details or from the query callback. It must be non-null
     * before payWeek can start a purchase.
     */
    private var mWeekSku : SkuDetails?= null
    private var mMonthView: View? = null
    private var mMonthMoney: TextView? = null
    private var mMonthSku:SkuDetails ?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_pay)
        ActionServer.report("PAY_ENTER")
        mCloseView = findViewById(R.id.pay_close_icon)
        mWeekView = findViewById(R.id.pay_week_ll)
        mWeekMoney = findViewById(R.id.week_money)
        mMonthView = findViewById(R.id.pay_month_ll)
        mMonthMoney = findViewById(R.id.month_money)
        mCloseView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ActionServer.report("PAY_CLOSE_CLICK")
                payClose()
            }
        })

        // These product ids must match the ones passed to queryPay below, or the stored and
        // queried details would describe different products.
        mWeekSku = PayServer.getSkuInfo("weekly")
        mMonthSku = PayServer.getSkuInfo("monthly")
        if (mWeekSku != null) {
            showWeek()
        } else {
            ActionServer.report("PAY_WEEK_SKU_QUERY")
            // INVISIBLE rather than GONE keeps the option's space, so the layout does not shift
            // when the price arrives.
            mWeekView?.visibility = View.INVISIBLE
            PayServer.queryPay("weekly", object : PayServer.PaySkuQueryCallback {
                override fun queried(skuDetail: SkuDetails) {
                    ActionServer.report("PAY_WEEK_QUERY_SUC")
                    mWeekSku = skuDetail
                    if (mWeekSku != null) {
                        ActionServer.report("PAY_WEEK_QUERY_SUCSHOW")
                        showWeek()
                    }
                }

                override fun queryFailed() {
                    ActionServer.report("PAY_WEEK_QUERY_FAILED")
                }
            })
        }
        if (mMonthSku != null) {
            showMonth()
        } else {
            ActionServer.report("PAY_MONTH_SKU_QUERY")
            mMonthView?.visibility = View.INVISIBLE
            PayServer.queryPay("monthly", object : PayServer.PaySkuQueryCallback {
                override fun queried(skuDetail: SkuDetails) {
                    ActionServer.report("PAY_MONTH_QUERY_SUC")
                    mMonthSku = skuDetail
                    if (mMonthSku != null) {
                        ActionServer.report("PAY_MONTH_QUERY_SUCSHOW")
                        showMonth()
                    }
                }

                override fun queryFailed() {
                    ActionServer.report("PAY_MONTH_QUERY_FAILED")
                }
            })
        }
    }

    private fun payClose() {
        this.finish()
    }

    private fun showWeek() {
        ActionServer.report("PAY_WEEK_SHOW")
        mWeekView?.visibility = View.VISIBLE
        // price is the store's formatted price string for the product, shown as is.
        mWeekMoney?.text = mWeekSku?.price
        // The click listener is attached only here, so the option cannot start a purchase before
        // its details are known.
        mWeekView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ActionServer.report("PAY_W_CLICK")
                payWeek()
            }
        })
    }

    private fun payWeek() {
        // This check guards the !! below. showWeek only runs after mWeekSku is set, so the else
        // branch just reports the null state.
        if (mWeekSku != null) {
            ActionServer.report("PAY_ACT_WEEK_GO")
            PayServer.startPay(this, mWeekSku!!, object : PayServer.PayCallback {
                override fun paid() {
                    payClose()
                }
                override fun payFailed() {

                }
            })
        } else {
            ActionServer.report("PAY_WEEK_ERR_SKUNULL")
        }
    }

    private fun showMonth() {
        ActionServer.report("PAY_MONTH_SHOW")
        mMonthView?.visibility = View.VISIBLE
        mMonthMoney?.text = mMonthSku?.price
        mMonthView?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                ActionServer.report("PAY_M_CLICK")
                payMonth()
            }
        })
    }

    /**
     * Unlike payWeek, this reports a start event before the null check, so the start and go counts
     * can be compared.
     */
    private fun payMonth() {
        ActionServer.report("PAY_ACT_MONTH_START")
        if (mMonthSku != null) {
            ActionServer.report("PAY_ACT_MONTH_GO")
            PayServer.startPay(this, mMonthSku!!, object : PayServer.PayCallback {
                override fun paid() {
                    payClose()
                }
                override fun payFailed() {

                }
            })
        } else {
            ActionServer.report("PAY_MONTH_ERR_SKUNULL")
        }
    }
}
