/*
 * Stand-in for Play Billing (it needs the Play Store app, which can't be had here): the members
 * LoveBoardBillingModule calls, over the in-memory PlayStore. Each params type is its own builder.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

/**
 * The store: its catalogue, the owned purchases and whether it can be reached. It answers unpaid: a
 * purchase flow ends cancelled unless a test's own call to endNextFlowIn says otherwise.
 */
object PlayStore {
  val catalogue = mutableListOf<ProductDetails>()
  val owned = mutableListOf<Purchase>()
  var reachable = true
  private var nextFlowEnd: Int? = null

  /** For tests only: the next purchase flow ends in Purchase.PurchaseState.PURCHASED or PENDING. */
  fun endNextFlowIn(purchaseState: Int) { nextFlowEnd = purchaseState }

  internal fun takeNextFlowEnd() = nextFlowEnd.also { nextFlowEnd = null }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
  fun onBillingSetupFinished(billingResult: BillingResult)

  fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

class ProductDetails(
  val productId: String,
  val title: String,
  val description: String,
  val productType: String,
  val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
  class SubscriptionOfferDetails(val offerToken: String, val basePlanId: String, val offerId: String?, val pricingPhases: PricingPhases)

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(val formattedPrice: String, val billingPeriod: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class Purchase(
  val purchaseToken: String,
  val orderId: String?,
  val products: List<String>,
  val purchaseTime: Long,
  val purchaseState: Int,
) {
  var isAcknowledged = false
    internal set
  /** The stand-in store signs nothing. */
  val signature = ""
  val originalJson: String
    get() = JSONObject()
      .put("orderId", orderId)
      .put("productId", products.first())
      .put("purchaseTime", purchaseTime)
      .put("purchaseState", purchaseState)
      .put("purchaseToken", purchaseToken)
      .put("acknowledged", isAcknowledged)
      .toString()

  object PurchaseState {
    const val UNSPECIFIED_STATE = 0
    const val PURCHASED = 1
    const val PENDING = 2
  }
}

class PendingPurchasesParams {
  fun enableOneTimeProducts() = this

  fun enablePrepaidPlans() = this

  fun build() = this

  companion object { fun newBuilder() = PendingPurchasesParams() }
}

class QueryProductDetailsParams {
  internal var productList = listOf<Product>()

  fun setProductList(products: List<Product>) = apply { productList = products }

  fun build() = this

  class Product {
    internal var productId = ""
    internal var productType = ""

    fun setProductId(id: String) = apply { productId = id }

    fun setProductType(type: String) = apply { productType = type }

    fun build() = this

    companion object { fun newBuilder() = Product() }
  }

  companion object { fun newBuilder() = QueryProductDetailsParams() }
}

class QueryPurchasesParams {
  internal var productType = ""

  fun setProductType(type: String) = apply { productType = type }

  fun build() = this

  companion object { fun newBuilder() = QueryPurchasesParams() }
}

class AcknowledgePurchaseParams {
  internal var purchaseToken = ""

  fun setPurchaseToken(token: String) = apply { purchaseToken = token }

  fun build() = this

  companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}

class BillingFlowParams {
  internal var productDetailsParamsList = listOf<ProductDetailsParams>()

  fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

  fun build() = this

  class ProductDetailsParams {
    internal var productDetails: ProductDetails? = null
    internal var offerToken = ""

    fun setProductDetails(details: ProductDetails) = apply { productDetails = details }

    fun setOfferToken(token: String) = apply { offerToken = token }

    fun build() = this

    companion object { fun newBuilder() = ProductDetailsParams() }
  }

  companion object { fun newBuilder() = BillingFlowParams() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
  object ProductType {
    const val SUBS = "subs"
  }

  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_NOT_OWNED = 8
  }

  class Builder internal constructor() {
    private var listener: PurchasesUpdatedListener? = null

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    /**
     * Builds without any checks; the real Builder.build throws when no purchases listener was set
     * or pending purchases were not enabled.
     */
    fun build() = BillingClient(listener)
  }

  var isReady = false
    private set

  /**
   * Calls back at once, inside this call, and never calls onBillingServiceDisconnected later; the
   * real client binds to the Play Store service and reports setup asynchronously.
   */
  fun startConnection(stateListener: BillingClientStateListener) {
    isReady = PlayStore.reachable
    stateListener.onBillingSetupFinished(
      if (isReady) ok() else BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "The store can't be reached."),
    )
  }

  /**
   * Answers at once from the catalogue without looking at isReady, while the real client queries
   * Google Play asynchronously over its connection.
   */
  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, QueryProductDetailsResult) -> Unit) {
    val found = PlayStore.catalogue.filter { details ->
      params.productList.any { it.productId == details.productId && it.productType == details.productType }
    }
    listener(ok(), QueryProductDetailsResult(found))
  }

  /** The flow's end reaches the listener later, on the main looper, as when the store's screen closes. */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val productId = params.productDetailsParamsList.first().productDetails!!.productId
    val flowEnd = PlayStore.takeNextFlowEnd()
    Handler(Looper.getMainLooper()).post {
      if (flowEnd == null) {
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was cancelled."), null)
      } else {
        val purchase = Purchase(UUID.randomUUID().toString(), "GPA." + UUID.randomUUID(), listOf(productId), System.currentTimeMillis(), flowEnd)
        PlayStore.owned += purchase
        listener?.onPurchasesUpdated(ok(), mutableListOf(purchase))
      }
    }
    return ok()
  }

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) {
    val owned = PlayStore.owned.filter { purchase ->
      PlayStore.catalogue.any { it.productId in purchase.products && it.productType == params.productType }
    }
    listener(ok(), owned)
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: (BillingResult) -> Unit) {
    val purchase = PlayStore.owned.find { it.purchaseToken == params.purchaseToken }
    if (purchase == null) {
      listener(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has that token."))
    } else {
      purchase.isAcknowledged = true
      listener(ok())
    }
  }

  private fun ok() = BillingResult(BillingResponseCode.OK)

  companion object {
    // The context is ignored here, while the real client uses it to bind to the Play Store
    // service.
    fun newBuilder(context: Context) = Builder()
  }
}
