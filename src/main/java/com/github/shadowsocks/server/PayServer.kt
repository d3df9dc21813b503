/*
 * Wraps the Play Billing client for subscriptions. init builds the client with a purchase listener
 * and connects; a successful connection runs syncPaid, then syncPayInfo, and a disconnect triggers
 * a new connection. queryPay fetches SkuDetails and startPay launches the purchase flow. The
 * listener's results then go through handlePurchase, which acknowledges each purchase and sets the
 * paid flag on success. Each step reports an event through ActionServer.report.
 */
package com.github.shadowsocks.server

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.shadowsocks.utils.ActionServer

object PayServer {

    /**
     * Gets the outcome of purchases and acknowledgements. Only one instance is held at a time.
     */
    interface PayCallback {
        fun paid()
        fun payFailed()
    }

    interface PaySkuQueryCallback {
        fun queried(skuInfo: SkuDetails)
        fun queryFailed()
    }

    /**
     * Null until init runs. Every use is a safe call, so queryPay before init never calls its
     * callback.
     */
    private var billingClient: BillingClient? = null
    /**
     * Replaced on each startPay. Acknowledgements started from syncPaid also call it, so the last
     * caller of startPay gets those results too.
     */
    private var payCallback: PayCallback? = null

    /**
     * Holds entries under "weekly" and "monthly", filled by syncPayInfo when its asynchronous
     * queries succeed.
     */
    private val payInfoMap = LinkedHashMap<String, SkuDetails>()

    fun init(context: Context) {
        ActionServer.report("PAY_INIT")
        val cliBuilder = BillingClient.newBuilder(context)
        cliBuilder.setListener(object : PurchasesUpdatedListener {
            // A non-OK code, which includes a user who cancels the flow, or an empty purchase
            // list, calls payFailed. Success is reported only later, from the acknowledgement.
            override fun onPurchasesUpdated(purRes: BillingResult, purList: MutableList<Purchase>?) {
                ActionServer.report("PAY_UPDATED")
                if (purRes.responseCode != BillingClient.BillingResponseCode.OK) {
                    //fail
                    ActionServer.report("PAY_UPDATED_CODE_NOT", "code_${purRes.responseCode}")
                    payCallback?.payFailed()
                } else if (purList == null || purList.size == 0) {
                    //fail
                    ActionServer.report("PAY_UPDATED_PUR_NULL")
                    payCallback?.payFailed()
                } else {
                    ActionServer.report("PAY_UPDATED_PUR_OK")
                    for (purc in purList) {
                        handlePurchase(purc)
                    }
                }
            }
        })
        // Pending purchases are accepted by the client, but handlePurchase acts only on the
        // PURCHASED state, so a pending purchase leads to no callback.
        cliBuilder.enablePendingPurchases()
        billingClient = cliBuilder.build()
        connectGp()
    }

    /**
     * onBillingServiceDisconnected calls connectGp again at once, with no delay and no limit on
     * retries.
     */
    private fun connectGp() {
        ActionServer.report("PAY_CONNECT")
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    ActionServer.report("PAY_CONNECT_OK")
                    // Both calls need a connected client, which is why they run only after setup
                    // returns OK.
                    syncPaid()
                    syncPayInfo()
                } else {
                    ActionServer.report("PAY_CONNECT_ERR", "code_${billingResult.responseCode}")
                }
            }

            override fun onBillingServiceDisconnected() {
                ActionServer.report("PAY_CONNECT_DIS")
                connectGp()
            }
        })
    }

    /**
     * Always asks for the subscription type and passes only the first returned SkuDetails to the
     * callback.
     */
    fun queryPay(
        skuId: String,
        skuQueryCallback: PaySkuQueryCallback
    ) {
        ActionServer.report("PAY_QUERY", skuId)
        val skus = ArrayList<String>()
        skus.add(skuId)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skus)
            .setType(BillingClient.SkuType.SUBS)
        billingClient?.querySkuDetailsAsync(params.build()) { billingResult: BillingResult, skuDetails: MutableList<SkuDetails>? ->
            ActionServer.report("PAY_QUERY_BACK", skuId)
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                //fail
                ActionServer.report("PAY_QUERY_ERRCODE", "sku_${skuId}_code_${billingResult.responseCode}")
                skuQueryCallback.queryFailed()
            } else if (skuDetails == null || skuDetails.size == 0) {
                //fail
                ActionServer.report("PAY_QUERY_ERRLIST", skuId)
                skuQueryCallback.queryFailed()
            } else {
                ActionServer.report("PAY_QUERYED", skuId)
                skuQueryCallback.queried(skuDetails[0])
            }
        }
    }

    /**
     * Returns the code from launchBillingFlow. When init has not run, it returns 0, which is the
     * same value as BillingResponseCode.OK. The purchase result itself arrives later in the
     * listener set up in init.
     */
    fun startPay(act: Activity, skuInfo: SkuDetails, payCallback: PayCallback): Int {
        ActionServer.report("PAY_START", skuInfo.price)
        this.payCallback = payCallback
        return billingClient?.launchBillingFlow(
            act,
            BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuInfo)
                .build()
        )?.responseCode ?: 0
    }

    /**
     * Acts only on a purchase that is PURCHASED and not yet acknowledged. An already acknowledged
     * purchase causes no callback here.
     */
    private fun handlePurchase(purchase: Purchase) {
        ActionServer.report("PURCHASE_HANDLE")
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge purchase and grant the item to the user.
            if(!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                val ackListener = AcknowledgePurchaseResponseListener { billingResult ->
                    ActionServer.report("PURCHASE_HANDLE_BACK")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        //success
                        ActionServer.report("PAY_SUC")
                        payCallback?.paid()
                        handlePaid()
                    } else {
                        //fail
                        ActionServer.report("PAY_CANCEL", "code_${billingResult.responseCode}")
                        payCallback?.payFailed()
                    }
                }
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams, ackListener)
            }
        }
    }

    private fun handlePaid() {
        isPaid = true
    }

    /**
     * False at startup; set by handlePaid, or recomputed by syncPaid.
     */
    private var isPaid = false

    fun isPaid(): Boolean {
        return isPaid
    }

    /**
     * Resets the flag, then reads the cached subscriptions synchronously. The flag becomes true
     * here only for purchases that were already acknowledged. For example, a new unacknowledged
     * subscription leaves it false until the acknowledgement returns OK and handlePaid runs.
     */
    fun syncPaid() {
        ActionServer.report("PAY_SYNC")
        isPaid = false
        val result = billingClient?.queryPurchases(BillingClient.SkuType.SUBS)
        if (result == null) {
            isPaid = false
        } else if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            if (result.purchasesList == null || result.purchasesList?.size == 0) {
                //未订阅
                isPaid = false
            } else {
                result.purchasesList?.forEach{
                    handlePurchase(it)
                    if(it.isAcknowledged){
                        //已订阅
                        isPaid = true
                    }
                }
            }
        } else {
            isPaid = false
            //失败
        }
    }

    /**
     * Runs two independent queries. A failed query leaves that key's previous entry, or its
     * absence, as it was.
     */
    fun syncPayInfo(){
        queryPay("weekly", object: PaySkuQueryCallback{
            override fun queried(skuInfo: SkuDetails) {
                payInfoMap["weekly"] = skuInfo
            }

            override fun queryFailed() {
            }
        })
        queryPay("monthly", object: PaySkuQueryCallback{
            override fun queried(skuInfo: SkuDetails) {
                payInfoMap["monthly"] = skuInfo
            }

            override fun queryFailed() {
            }
        })
    }

    /**
     * Returns null until the matching query in syncPayInfo has succeeded.
     */
    fun getSkuInfo(sku: String): SkuDetails?{
        return payInfoMap[sku]
    }
}
