/*
 * Exposes Google Play Billing subscription calls to React Native JavaScript, settling each
 * caller's Promise with plain maps built from Play Billing objects. Every billing call goes
 * through withReadyClient, which creates one shared BillingClient on first use, connects it when
 * it is not ready, and runs the callback once setup succeeds. Product details fetched by
 * getProducts or ensureProductDetails are cached by id so purchase can reuse them. purchase stores
 * its Promise in pendingPurchasePromise, and the outcome arrives later through onPurchasesUpdated,
 * which settles and clears it.
 */
package com.garrorel

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ConcurrentHashMap

class LoveBoardBillingModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), PurchasesUpdatedListener {
  /**
   * Built by withReadyClient on first use and set back to null when the service disconnects, so
   * the next call builds a fresh client.
   */
  private var billingClient: BillingClient? = null
  /**
   * Non-null while a launched billing flow awaits onPurchasesUpdated; purchase rejects new
   * requests while it is set.
   */
  private var pendingPurchasePromise: Promise? = null
  /**
   * Product details by product id. Nothing is ever removed, so an entry stays for the module's
   * lifetime and later purchases of that id skip the query.
   */
  private val productDetailsById = ConcurrentHashMap<String, ProductDetails>()

  override fun getName(): String = "LoveBoardBilling"

  @ReactMethod
  fun getProducts(productIds: ReadableArray, promise: Promise) {
    val ids = productIds.toStringList()
    // Blank ids are already dropped by toStringList, so an input of only blanks also resolves an
    // empty array without touching billing.
    if (ids.isEmpty()) {
      promise.resolve(Arguments.createArray())
      return
    }

    withReadyClient(promise) { client ->
      val params = QueryProductDetailsParams.newBuilder()
        .setProductList(
          ids.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
              .setProductId(productId)
              .setProductType(BillingClient.ProductType.SUBS)
              .build()
          },
        )
        .build()

      // All ids go in one request as subscriptions. Each returned entry is cached and converted;
      // ids Play does not return are simply absent from the resolved array.
      client.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
        if (!billingResult.isOk()) {
          promise.reject("PLAY_BILLING_PRODUCTS_FAILED", billingResult.debugMessage)
          return@queryProductDetailsAsync
        }

        val products = Arguments.createArray()
        productDetailsResult.productDetailsList.forEach { productDetails ->
          productDetailsById[productDetails.productId] = productDetails
          products.pushMap(productDetails.toWritableMap())
        }
        promise.resolve(products)
      }
    }
  }

  @ReactMethod
  fun purchase(productId: String, promise: Promise) {
    // Captured before any async work, so the flow launches on the Activity that was current when
    // JavaScript called.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("PLAY_BILLING_NO_ACTIVITY", "No active Activity for billing flow.")
      return
    }

    if (pendingPurchasePromise != null) {
      promise.reject("PLAY_BILLING_FLOW_ACTIVE", "A purchase flow is already active.")
      return
    }

    // Only the first subscription offer's token is used; other offers of the product are never
    // chosen here.
    withReadyClient(promise) { client ->
      ensureProductDetails(client, productId, promise) { productDetails ->
        val offerToken = productDetails
          .subscriptionOfferDetails
          ?.firstOrNull()
          ?.offerToken

        // A product with no offers, or whose first offer has a blank token, cannot start a flow.
        if (offerToken.isNullOrBlank()) {
          promise.reject("PLAY_BILLING_NO_OFFER", "No subscription offer token found for $productId.")
          return@ensureProductDetails
        }

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
          .setProductDetails(productDetails)
          .setOfferToken(offerToken)
          .build()

        val flowParams = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(listOf(productParams))
          .build()

        // Set before launching so onPurchasesUpdated can find it; cleared on a failed launch so
        // later purchases are not blocked by the active-flow check.
        pendingPurchasePromise = promise
        val result = client.launchBillingFlow(activity, flowParams)
        if (!result.isOk()) {
          pendingPurchasePromise = null
          promise.reject("PLAY_BILLING_LAUNCH_FAILED", result.debugMessage)
        }
      }
    }
  }

  @ReactMethod
  fun restorePurchases(productIds: ReadableArray, promise: Promise) {
    // An empty set means no filter, so every subscription purchase is returned.
    val allowedProductIds = productIds.toStringList().toSet()
    withReadyClient(promise) { client ->
      val params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS)
        .build()

      client.queryPurchasesAsync(params) { billingResult, purchases ->
        if (!billingResult.isOk()) {
          promise.reject("PLAY_BILLING_RESTORE_FAILED", billingResult.debugMessage)
          return@queryPurchasesAsync
        }

        val restored = Arguments.createArray()
        // A purchase is kept if any of its product ids is allowed; with allowed {"a"}, a purchase
        // for ["a","b"] is kept and one for ["c"] is dropped.
        purchases
          .filter { purchase ->
            allowedProductIds.isEmpty() || purchase.products.any { productId -> productId in allowedProductIds }
          }
          .forEach { purchase -> restored.pushMap(purchase.toWritableMap()) }

        promise.resolve(restored)
      }
    }
  }

  @ReactMethod
  fun acknowledgePurchase(purchaseToken: String, promise: Promise) {
    withReadyClient(promise) { client ->
      val params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchaseToken)
        .build()

      client.acknowledgePurchase(params) { billingResult ->
        if (billingResult.isOk()) {
          // Success resolves {ok: true}; any other response code rejects with the billing debug
          // message.
          promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
        } else {
          promise.reject("PLAY_BILLING_ACK_FAILED", billingResult.debugMessage)
        }
      }
    }
  }

  override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    // Updates arriving with no pending purchase are ignored. The field is cleared before settling,
    // so each stored promise is settled once.
    val promise = pendingPurchasePromise ?: return
    pendingPurchasePromise = null

    when (billingResult.responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        // Only the first returned purchase is reported; an OK result with no purchases rejects.
        val purchase = purchases?.firstOrNull()
        if (purchase == null) {
          promise.reject("PLAY_BILLING_EMPTY_PURCHASE", "Billing succeeded but no purchase was returned.")
        } else {
          promise.resolve(purchase.toWritableMap())
        }
      }
      // Cancellation resolves with status "cancelled" rather than rejecting, so JavaScript can
      // tell a user's cancel apart from a failure.
      BillingClient.BillingResponseCode.USER_CANCELED -> {
        promise.resolve(
          Arguments.createMap().apply {
            putString("status", "cancelled")
          },
        )
      }
      else -> {
        promise.reject("PLAY_BILLING_PURCHASE_FAILED", billingResult.debugMessage)
      }
    }
  }

  /**
   * A ready client runs block at once. Otherwise the existing client is reused or a new one is
   * built with this module as purchase listener and pending purchases enabled, then connected;
   * block runs only after setup succeeds, and a failed setup rejects the caller's promise instead.
   */
  private fun withReadyClient(promise: Promise, block: (BillingClient) -> Unit) {
    val existingClient = billingClient
    if (existingClient != null && existingClient.isReady) {
      block(existingClient)
      return
    }

    val client = existingClient ?: BillingClient.newBuilder(reactContext)
      .setListener(this)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder()
          .enableOneTimeProducts()
          .enablePrepaidPlans()
          .build(),
      )
      .build()
      .also { billingClient = it }

    client.startConnection(
      object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
          if (billingResult.isOk()) {
            block(client)
          } else {
            promise.reject("PLAY_BILLING_SETUP_FAILED", billingResult.debugMessage)
          }
        }

        override fun onBillingServiceDisconnected() {
          billingClient = null
        }
      },
    )
  }

  /**
   * A cached entry runs block immediately. Otherwise the single id is queried as a subscription;
   * an error or an empty result rejects the promise, and block never runs.
   */
  private fun ensureProductDetails(
    client: BillingClient,
    productId: String,
    promise: Promise,
    block: (ProductDetails) -> Unit,
  ) {
    productDetailsById[productId]?.let {
      block(it)
      return
    }

    val params = QueryProductDetailsParams.newBuilder()
      .setProductList(
        listOf(
          QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build(),
        ),
      )
      .build()

    client.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
      if (!billingResult.isOk()) {
        promise.reject("PLAY_BILLING_PRODUCT_FAILED", billingResult.debugMessage)
        return@queryProductDetailsAsync
      }

      val productDetails = productDetailsResult.productDetailsList.firstOrNull()
      if (productDetails == null) {
        promise.reject("PLAY_BILLING_PRODUCT_NOT_FOUND", "Product not found: $productId")
        return@queryProductDetailsAsync
      }

      // Cached under the requested id, so the next purchase of this id skips the query.
      productDetailsById[productId] = productDetails
      block(productDetails)
    }
  }

  private fun BillingResult.isOk(): Boolean {
    return responseCode == BillingClient.BillingResponseCode.OK
  }

  /**
   * Blank entries are skipped, so ["a", " ", "b"] gives ["a", "b"]; a null entry throws through
   * the not-null assertion.
   */
  private fun ReadableArray.toStringList(): List<String> {
    val values = mutableListOf<String>()
    for (index in 0 until size()) {
      getString(index)!!.takeIf { it.isNotBlank() }?.let { values.add(it) }
    }
    return values
  }

  private fun ProductDetails.toWritableMap(): WritableMap {
    return Arguments.createMap().apply {
      putString("id", productId)
      putString("title", title)
      putString("description", description)
      putString("type", productType)
      putArray(
        "offers",
        Arguments.createArray().apply {
          subscriptionOfferDetails?.forEach { offer ->
            pushMap(
              Arguments.createMap().apply {
                putString("offerToken", offer.offerToken)
                putString("basePlanId", offer.basePlanId)
                putString("offerId", offer.offerId)
                // Price fields come from the first pricing phase only; an offer with no phases has
                // just its token and ids.
                offer.pricingPhases.pricingPhaseList.firstOrNull()?.let { phase ->
                  putString("formattedPrice", phase.formattedPrice)
                  putString("billingPeriod", phase.billingPeriod)
                  // Play Billing gives prices in micros, so 4990000 means 4.99 in
                  // priceCurrencyCode; it is sent as a double because the bridge map has no long
                  // type.
                  putDouble("priceAmountMicros", phase.priceAmountMicros.toDouble())
                  putString("priceCurrencyCode", phase.priceCurrencyCode)
                }
              },
            )
          }
        },
      )
    }
  }

  private fun Purchase.toWritableMap(): WritableMap {
    return Arguments.createMap().apply {
      putString("status", purchaseStatus())
      putString("platform", "android")
      putString("purchaseToken", purchaseToken)
      putString("orderId", orderId)
      // Only the first product id of the purchase is reported, even when it covers several.
      putString("productId", products.firstOrNull())
      // Epoch milliseconds, sent as a double for the same reason as the price micros.
      putDouble("purchaseTime", purchaseTime.toDouble())
      putInt("purchaseState", purchaseState)
      putBoolean("isAcknowledged", isAcknowledged)
      putString("signature", signature)
      putString("originalJson", originalJson)
    }
  }

  /**
   * Any purchase state other than PURCHASED or PENDING maps to "unspecified".
   */
  private fun Purchase.purchaseStatus(): String {
    return when (purchaseState) {
      Purchase.PurchaseState.PURCHASED -> "purchased"
      Purchase.PurchaseState.PENDING -> "pending"
      else -> "unspecified"
    }
  }
}
