// Stand-in for the Play Billing library: a local store that answers unpaid; the Play store can't be had here.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1 }
    object SkuType { const val SUBS = "subs" }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())
    private fun ok() = BillingResult(BillingResponseCode.OK)

    /**
     * Setup here always finishes with OK on the main thread and never reports a disconnect, while
     * Play Billing binds to the Play Store service and can fail or disconnect.
     */
    fun startConnection(l: BillingClientStateListener) { main.post { l.onBillingSetupFinished(ok()) } }

    fun querySkuDetailsAsync(params: SkuDetailsParams, l: SkuDetailsResponseListener) {
        val list = params.skus.mapNotNull { CATALOGUE[it] }.map { SkuDetails(it) }.toMutableList()
        main.post { l.onSkuDetailsResponse(ok(), list) }
    }

    /**
     * No purchase screen is shown and OK is always returned; the outcome depends only on
     * completeNextPurchase and ignores the params, whereas Play Billing opens its own purchase UI
     * for the given product.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (completeNextPurchase) {
            completeNextPurchase = false
            val p = Purchase("token-${purchases.size + 1}").also { purchases.add(it) }
            main.post { listener?.onPurchasesUpdated(ok(), mutableListOf(p)) }
        } else main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return ok()
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponseCode.OK, ArrayList(purchases))

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
        main.post {
            purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
            l.onAcknowledgePurchaseResponse(ok())
        }
    }

    companion object {
        private val CATALOGUE = mapOf("weekly" to "$2.99", "monthly" to "$7.99")

        /** Set only by tests: the next billing flow completes with a purchased, unacknowledged Purchase. */
        @JvmField var completeNextPurchase = false

        /** The purchases made in this process (tests may clear it). */
        @JvmField val purchases = ArrayList<Purchase>()

        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

class SkuDetails(val price: String)

class Purchase(val purchaseToken: String) {
    object PurchaseState { const val PURCHASED = 1 }
    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)

    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set
}

class SkuDetailsParams(val skus: List<String>) {
    class Builder {
        private var skus: List<String> = emptyList()
        fun setSkusList(list: List<String>) = apply { skus = list }
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams {
    class Builder {
        fun setSkuDetails(details: SkuDetails) = this
        fun build() = BillingFlowParams()
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(t: String) = apply { token = t }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) }
fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(result: BillingResult, details: MutableList<SkuDetails>?) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(result: BillingResult) }

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}
