/*
 * Tests the billing module against the stub store. The store's state lives in the PlayStore object
 * and outlives each test, so @Before resets reachability, owned purchases and the catalogue before
 * starting the app. The catalogue holds one product with a monthly offer and one with none. A
 * purchase settles only after idleMainLooper runs the stub's posted flow end, which is why
 * purchase idles the looper before returning.
 */
package com.garrorel

import android.app.Activity
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LoveBoardBillingModuleTest {
  private lateinit var app: ActivityController<Activity>
  private lateinit var billing: LoveBoardBillingModule

  @Before
  fun start() {
    PlayStore.reachable = true
    PlayStore.owned.clear()
    PlayStore.catalogue.clear()
    PlayStore.catalogue += subscription("loveboard_monthly", "LoveBoard Pro", 4_990_000)
    // A null price gives a product with no subscription offers, which purchase must reject as
    // PLAY_BILLING_NO_OFFER.
    PlayStore.catalogue += subscription("loveboard_no_offer", "LoveBoard Old", null)
    app = startApp()
    billing = module("LoveBoardBilling")
  }

  private fun ids(vararg ids: String) = Arguments.createArray().apply { ids.forEach(::pushString) }

  private fun call(block: (Settled) -> Unit) = Settled().also(block)

  private fun purchase(productId: String) = call { billing.purchase(productId, it) }.also { idleMainLooper() }

  @Test
  fun getProductsMapsTheAskedProductsAndResolvesNoIdsWithoutConnecting() {
    // With the store unreachable, ids that are all blank still resolve to an empty list, so blank
    // ids are dropped before any connection is tried.
    PlayStore.reachable = false
    assertEquals(emptyList<Any>(), call { billing.getProducts(ids(" ", ""), it) }.value)

    PlayStore.reachable = true
    // The blank id is dropped and the stub returns catalogue entries only, so of three ids just
    // loveboard_monthly comes back.
    val products = call { billing.getProducts(ids("loveboard_monthly", " ", "unknown"), it) }.list
    // The micros come back as a Double, 4_990_000.0, and the formatted price €4.99 is 4_990_000 /
    // 1e6 from subscription.
    val offer = mapOf(
      "offerToken" to "offer-token-loveboard_monthly", "basePlanId" to "monthly", "offerId" to null,
      "formattedPrice" to "€4.99", "billingPeriod" to "P1M", "priceAmountMicros" to 4_990_000.0, "priceCurrencyCode" to "EUR",
    )
    val product = mapOf(
      "id" to "loveboard_monthly", "title" to "LoveBoard Pro", "description" to "LoveBoard Pro subscription",
      "type" to "subs", "offers" to listOf(offer),
    )
    assertEquals(listOf(product), products)
  }

  @Test
  fun theUnpaidStoreCancelsThePurchaseAndRestoresNothing() {
    // The flow end is only posted to the main looper, so the promise is still open here and
    // settles cancelled once the looper idles.
    val promise = call { billing.purchase("loveboard_monthly", it) }
    assertFalse(promise.settled)
    idleMainLooper()

    assertEquals(mapOf("status" to "cancelled"), promise.map)
    // A cancelled flow adds nothing to owned, so restore resolves an empty list.
    assertEquals(emptyList<Any>(), call { billing.restorePurchases(ids(), it) }.value)
  }

  @Test
  fun aPurchaseLetThroughIsRestoredAndAcknowledged() {
    // Must come before the purchase: launchBillingFlow takes this flow end when it runs and resets
    // the next one to cancelled.
    PlayStore.endNextFlowIn(Purchase.PurchaseState.PURCHASED)
    val bought = purchase("loveboard_monthly").map
    assertEquals("purchased", bought["status"])
    assertEquals("loveboard_monthly", bought["productId"])
    assertEquals(false, bought["isAcknowledged"])

    // Restore filters by the ids given, so the bought product's id returns the same map and the
    // offerless product's id returns nothing.
    assertEquals(listOf(bought), call { billing.restorePurchases(ids("loveboard_monthly"), it) }.value)
    assertEquals(emptyList<Any>(), call { billing.restorePurchases(ids("loveboard_no_offer"), it) }.value)
    // Acknowledging flips isAcknowledged on the stub's owned purchase, and a restore with an empty
    // id list then returns it with the flag set.
    assertEquals(mapOf("ok" to true), call { billing.acknowledgePurchase(bought["purchaseToken"] as String, it) }.map)
    assertEquals(true, call { billing.restorePurchases(ids(), it) }.list.single()["isAcknowledged"])
  }

  @Test
  fun aPendingPurchaseResolvesPending() {
    PlayStore.endNextFlowIn(Purchase.PurchaseState.PENDING)

    assertEquals("pending", purchase("loveboard_monthly").map["status"])
  }

  @Test
  fun purchaseRejectsUnknownProductMissingOfferSecondFlowAndNoActivity() {
    assertEquals("PLAY_BILLING_PRODUCT_NOT_FOUND", purchase("unknown").code)
    assertEquals("PLAY_BILLING_NO_OFFER", purchase("loveboard_no_offer").code)

    // The first flow is still waiting on the looper, so the second purchase rejects as
    // PLAY_BILLING_FLOW_ACTIVE, and the first settles cancelled once the looper idles.
    val first = call { billing.purchase("loveboard_monthly", it) }
    assertEquals("PLAY_BILLING_FLOW_ACTIVE", call { billing.purchase("loveboard_monthly", it) }.code)
    idleMainLooper()
    assertEquals("cancelled", first.map["status"])

    app.pause().stop().destroy()
    assertEquals("PLAY_BILLING_NO_ACTIVITY", purchase("loveboard_monthly").code)
  }

  @Test
  fun anUnreachableStoreFailsSetupAndAnUnknownTokenFailsAcknowledgement() {
    PlayStore.reachable = false
    val calls = listOf<(Settled) -> Unit>(
      { billing.getProducts(ids("loveboard_monthly"), it) },
      { billing.purchase("loveboard_monthly", it) },
      { billing.restorePurchases(ids(), it) },
      { billing.acknowledgePurchase("token", it) },
    )
    // Each of these four calls connects first, so each rejects with the setup failure when the
    // store can't be reached.
    calls.forEach { assertEquals("PLAY_BILLING_SETUP_FAILED", call(it).code) }

    PlayStore.reachable = true
    // An unknown token gets ITEM_NOT_OWNED from the stub, which the module must turn into
    // PLAY_BILLING_ACK_FAILED.
    assertEquals("PLAY_BILLING_ACK_FAILED", call { billing.acknowledgePurchase("never-bought", it) }.code)
  }
}
