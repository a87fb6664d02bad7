/*
 * Robolectric test of SqlitePurchaseStore counting purchased orders per product. A repeated order
 * counts once, a refunded order not at all, and consuming an order lowers the count until the
 * product drops out.
 */
package kr.co.sysavan.ssiap

import kr.co.sysavan.ssiap.billing.Purchases.PurchaseState
import kr.co.sysavan.ssiap.impl.SqlitePurchaseStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqlitePurchaseStoreTest {
    @Test
    fun aProductCountsItsPurchasedOrdersOnceEachAndAConsumedOrderNoLonger() {
        val store = SqlitePurchaseStore(RuntimeEnvironment.getApplication())
        // Fills the time, the empty field, the JSON and the signature with fixed values, so only
        // the order, product and state vary.
        fun record(order: String, product: String, state: PurchaseState) =
            store.recordPurchase(order, product, state, 1L, "", "{}", "sig")
        fun counts() = store.getPurchases().associate { it.storeItemId to it.quantity }

        // recordPurchase returns the product's purchased-order count: o1 gives 1, o2 gives 2, the
        // refunded o3 leaves 2, and o2 again stays at 2.
        assertEquals(1, record("o1", "gems", PurchaseState.PURCHASED))
        assertEquals(2, record("o2", "gems", PurchaseState.PURCHASED))
        assertEquals(2, record("o3", "gems", PurchaseState.REFUNDED))
        assertEquals(2, record("o2", "gems", PurchaseState.PURCHASED))
        record("p1", "premium", PurchaseState.PURCHASED)
        assertEquals(mapOf("gems" to 2, "premium" to 1), counts())

        // Consuming o1 leaves gems at 1; consuming o2 then removes gems entirely, which leaves
        // only p1 purchased.
        store.consume("o1", "gems")
        assertEquals(mapOf("gems" to 1, "premium" to 1), counts())
        store.consume("o2", "gems")
        assertEquals(mapOf("premium" to 1), counts())
        assertEquals(listOf("p1"), store.getPurchasedItems().map { it.transactionId })
    }
}
