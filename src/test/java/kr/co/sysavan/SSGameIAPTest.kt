/*
 * Exercises the in-app purchase bridge SSGameIAP end to end under Robolectric, with PlayStore
 * serving two products. Each test resets the PurchaseManager singleton and the store. It routes
 * the engine queue through a wrapper that flags when a task runs on it, so any engine callback
 * arriving outside the queue is collected in offQueue. purchase and restore clear the callbacks,
 * start the request, then pump with runUntil until the result arrives and every store screen has
 * closed. PurchaseManager works by starting GoogleStoreV3 activities, which the test must build
 * and end itself. payWith sets the key the store signs purchases with, and that key decides
 * whether they verify against the key given to initIAP.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.ProgressDialog
import android.os.Looper
import com.android.billingclient.api.PlayStore
import gameengine.EngineCallbacks
import gameengine.EngineQueue
import kr.co.sysavan.SSGameIAP.SSGameIAPItemType
import kr.co.sysavan.SSGameIAP.SSGameIAPPurchaseType
import kr.co.sysavan.ssiap.GoogleStoreV3
import kr.co.sysavan.ssiap.PurchaseManager
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SSGameIAPTest {
    private lateinit var game: Activity
    /**
     * Store screens built from started intents and still open; runUntil adds and removes them, and
     * purchase and restore wait for the list to be empty.
     */
    private val stores = mutableListOf<ActivityController<GoogleStoreV3>>()
    /**
     * One RSA pair per test instance; its public half, Base64-encoded below, is what initIAP is
     * given to check purchase signatures.
     */
    private val keys = newKeys()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    /**
     * True only while a task runs inside the engine queue wrapper set in start; the listener reads
     * it to sort each callback.
     */
    private var onEngineQueue = false
    /** Engine callbacks that arrived outside the engine's queue. */
    private val offQueue = mutableListOf<String>()

    @Before
    fun start() {
        val app = freshApplication()
        // Clears the private static instance so each test initializes PurchaseManager anew;
        // otherwise state from an earlier test would carry over.
        PurchaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        PlayStore.reset()
        // Amounts are in micros: 990000 becomes 0.99 and 4990000 becomes 4.99, as the product info
        // test expects.
        PlayStore.addProduct("gems", "Gems", "$0.99", 990000, "USD")
        PlayStore.addProduct("premium", "Premium", "$4.99", 4990000, "USD")
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SSGameIAP.setActivity(game)
        SSGameIAP.setApplication(app)
        val engine = EngineQueue()
        // Each task is wrapped so the flag is set just for the time it runs on the engine queue
        // and reset after.
        SSGameIAP.setQueueMessage { task -> engine.run(Runnable { onEngineQueue = true; task.run(); onEngineQueue = false }) }
        EngineCallbacks.setListener { if (!onEngineQueue) offQueue += it.toString() }
        // Cleared because INSTANCE outlives a single test, so a store chosen earlier would
        // otherwise remain.
        SSGameIAP.INSTANCE.publishingStore = null
        EngineCallbacks.clear()
    }

    @After
    fun stop() = EngineCallbacks.setListener(null)

    /**
     * A 1024-bit RSA pair; one test calls this again to get a second, unrelated key.
     */
    private fun newKeys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()

    /**
     * Plays Android's part until cond holds: builds the store screen PurchaseManager starts from the
     * started intent, ends the screens that finish, and lets the main looper's clock run.
     */
    private fun runUntil(what: String, cond: () -> Boolean) {
        // Gives up after 20 seconds, so a result that never comes fails with its name instead of
        // hanging.
        val deadline = System.currentTimeMillis() + 20000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Robolectric records started intents without launching them, so each store screen
            // PurchaseManager asked for is built and set up here.
            shadowOf(game).nextStartedActivity?.let { stores += Robolectric.buildActivity(GoogleStoreV3::class.java, it).setup() }
            // Screens that called finish are taken through pause, stop and destroy, then dropped
            // from the list.
            stores.removeAll { store -> store.get().isFinishing.also { if (it) store.pause().stop().destroy() } }
            // Advances the main looper's clock by 50 ms so delayed posts run, then sleeps briefly
            // so other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun purchase(id: String, type: SSGameIAPItemType): SSGameIAPPurchaseType {
        EngineCallbacks.clear()
        // The id is passed as both id and name, with an empty price, and the type by its ordinal.
        SSGameIAP.purchaseItem(id, id, "", type.ordinal)
        runUntil("the purchase of $id") { EngineCallbacks.calls().isNotEmpty() && stores.isEmpty() }
        // single() also checks that exactly one result was reported.
        val call = EngineCallbacks.calls().single()
        assertEquals("SSGameIAP_PurchaseProductResult", call.name)
        assertEquals(id, call.args[0])
        // Every callback must have arrived on the engine queue.
        assertEquals(listOf<String>(), offQueue)
        // The second argument is the SSGameIAPPurchaseType ordinal, turned back into the enum.
        return SSGameIAPPurchaseType.values()[call.args[1] as Int]
    }

    private fun restore(): List<Any> {
        EngineCallbacks.clear()
        SSGameIAP.restoreNonConsumableItems()
        runUntil("the restore") { EngineCallbacks.calls().isNotEmpty() && stores.isEmpty() }
        // The result's arguments are a JSON array of restored item ids and a purchase type
        // ordinal.
        return EngineCallbacks.calls("SSGameIAP_RestoreProductResult").single().args
    }

    /** Switches the billing stand-in to paid: only tests do this, from here. */
    private fun payWith(key: PrivateKey) =
        PlayStore::class.java.getDeclaredField("signingKey").apply { isAccessible = true }.set(null, key)

    /**
     * Item ids PurchaseManager still holds as consumables; a completed consumable purchase leaves
     * this empty.
     */
    private val storedConsumables get() = PurchaseManager.getInstance().storedConsumables.map { it.storeItemId }

    @Test
    fun unpaidNothingIsBoughtPaidAConsumableIsRecordedReportedAndConsumedAndAnOwnedItemIsPurchased() {
        SSGameIAP.initIAP(publicKey)
        // Before payWith the store signs nothing, and the purchase reports PurchaseTypeNone.
        assertEquals(SSGameIAPPurchaseType.PurchaseTypeNone, purchase("gems", SSGameIAPItemType.SSGameIAPItemTypeConsumable))

        payWith(keys.private)
        EngineCallbacks.clear()
        SSGameIAP.purchaseItem("gems", "Gems", "$0.99", SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal)
        // The consumable shows up here before its result is reported and is gone afterwards.
        runUntil("the purchase recorded") { storedConsumables == listOf("gems") }
        runUntil("the purchase reported") { EngineCallbacks.calls().isNotEmpty() && stores.isEmpty() }
        assertEquals("[SSGameIAP_PurchaseProductResult[gems, ${SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal}]]",
            EngineCallbacks.calls().toString())
        assertEquals(listOf<String>(), storedConsumables)
        // consumed in the store too, so it can be bought again
        assertEquals(SSGameIAPPurchaseType.PurchaseTypePurchased, purchase("gems", SSGameIAPItemType.SSGameIAPItemTypeConsumable))

        // premium is marked owned in the store, yet buying it still reports PurchaseTypePurchased.
        PlayStore.own(game.packageName, "premium")
        assertEquals(SSGameIAPPurchaseType.PurchaseTypePurchased, purchase("premium", SSGameIAPItemType.SSGameIAPItemTypeNonConsumable))
    }

    @Test
    fun aPaidNonConsumableHandsBackItsValidationDataAndStaysOwnedWhenAConsumableIsBoughtAfterIt() {
        SSGameIAP.initIAP(publicKey)
        payWith(keys.private)
        assertEquals(SSGameIAPPurchaseType.PurchaseTypePurchased, purchase("premium", SSGameIAPItemType.SSGameIAPItemTypeNonConsumable))
        // The validation JSON of the last purchase holds its item id, the order text, its order id
        // and the signature.
        val validation = JSONObject(SSGameIAP.getPurchaseValidationJson())
        val order = validation.getString("marketPayloadData")
        assertEquals("premium", validation.getString("storeItemId"))
        assertEquals(JSONObject(order).getString("orderId"), validation.getString("transactionId"))
        // The signature is checked with SHA1withRSA over the order text's bytes, against the
        // test's own public key.
        assertTrue(Signature.getInstance("SHA1withRSA").apply { initVerify(keys.public); update(order.toByteArray()) }
            .verify(Base64.getDecoder().decode(validation.getString("signatureData"))))

        // Buying a consumable afterwards leaves nothing stored and does not drop premium from the
        // restore.
        assertEquals(SSGameIAPPurchaseType.PurchaseTypePurchased, purchase("gems", SSGameIAPItemType.SSGameIAPItemTypeConsumable))
        assertEquals(listOf<String>(), storedConsumables)
        assertEquals(listOf("[\"premium\"]", SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal), restore())
    }

    @Test
    fun productInfoReportsNamePriceAmountAndCurrencyOfEachCataloguedProduct() {
        SSGameIAP.initIAP(publicKey)
        SSGameIAP.requestProducts("[\"gems\", \"premium\", \"unknown\"]")
        // Two results, one per catalogued product; "unknown" yields none.
        runUntil("the product info") { EngineCallbacks.calls().size == 2 }
        assertEquals(setOf("gems, Gems, $0.99, 0.99, USD", "premium, Premium, $4.99, 4.99, USD"),
            EngineCallbacks.calls("SSGameIAP_ProductInfoResult").map { it.args.take(5).joinToString() }.toSet())
    }

    @Test
    fun restoreReportsTheOwnedNonConsumablesAndFailsBeforeInit() {
        // Before initIAP, a restore fails with an empty array.
        assertEquals(listOf("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal), restore())

        SSGameIAP.initIAP(publicKey)
        PlayStore.own(game.packageName, "premium")
        assertEquals(listOf("[\"premium\"]", SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal), restore())
    }

    @Test
    fun withoutARestoreHistoryARestoreRunsBeforeTheFirstPurchaseAndOnlyThePurchaseIsReported() {
        SSGameIAP.initIAP(publicKey)
        // With the server check flag set, the unpaid purchase still reports None, but premium
        // becomes active and a restore history is recorded.
        PurchaseManager.StoreKeys.useServerCheck = true
        PlayStore.own(game.packageName, "premium")
        assertEquals(SSGameIAPPurchaseType.PurchaseTypeNone, purchase("gems", SSGameIAPItemType.SSGameIAPItemTypeConsumable))
        assertEquals(setOf("premium"), PurchaseManager.getInstance().getActiveItemIds())
        assertEquals(true, PurchaseManager.getInstance().hasRestoreHistory())
    }

    @Test
    fun aPurchaseSignedWithAnotherKeyFailsAndIsNotRecorded() {
        SSGameIAP.initIAP(publicKey)
        // The store signs with a fresh key that does not match publicKey.
        payWith(newKeys().private)
        assertEquals(SSGameIAPPurchaseType.PurchaseTypeFailed, purchase("gems", SSGameIAPItemType.SSGameIAPItemTypeConsumable))
        assertEquals(listOf<String>(), storedConsumables)
    }

    @Test
    fun aRequestWithNoGameActivityStartsNothing() {
        PurchaseManager.initialize(game.application, PurchaseManager.StoreType.GoogleStoreV3)
        // With null as the activity, restorePurchases must start no store screen.
        PurchaseManager.getInstance().restorePurchases(null)
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun theStoreScreenTurnedWhileAPurchaseAwaitsConfirmationShowsNoProgress() {
        SSGameIAP.initIAP(publicKey)
        PurchaseManager.StoreKeys.useLogging = true
        SSGameIAP.purchaseItem("gems", "Gems", "$0.99", SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal)
        // The unpaid purchase puts up a confirmation dialog; the screen is recreated while it
        // shows.
        runUntil("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        stores.single().recreate()
        // The recreated store screen must not put up a progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() is ProgressDialog)
    }
}
