/*
 * Runs Google Play in-app billing for PurchaseManager from inside an Activity, using an IabHelper
 * that is created in onCreate and started on the first onResume. When setup finishes, the activity
 * marks itself Done and asks PurchaseManager to dispatch queued requests. startRestore,
 * consumeItems and purchaseItem2 each run only after a successful setup. Their results are written
 * to the SqlitePurchaseStore, logged as JSON events through WebLog, and reported back through
 * onStoreActivityProcessing2. The setup flags and flagOnStop survive activity recreation through
 * the saved Bundle. A main-thread timeout reports ERROR_TIMEOUT unless cancelTimeout removes it
 * first.
 */
package kr.co.sysavan.ssiap

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Window
import com.android.billingclient.api.Purchase
import java.util.Locale
import kr.co.sysavan.ssiap.PurchaseManager.ItemPrice
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRecord
import kr.co.sysavan.ssiap.PurchaseManager.ResultCode
import kr.co.sysavan.ssiap.billing.IabException
import kr.co.sysavan.ssiap.billing.IabHelper
import kr.co.sysavan.ssiap.billing.IabResult
import kr.co.sysavan.ssiap.billing.Inventory
import kr.co.sysavan.ssiap.billing.Purchases.PurchaseState
import kr.co.sysavan.ssiap.billing.PurchaseInfo
import kr.co.sysavan.ssiap.impl.SqlitePurchaseStore
import kr.co.sysavan.sspatcher.Logger
import kr.co.sysavan.sspatcher.WebLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance owns the billingHelper used for restore, consume and purchase, while queryItemInfo
 * builds its own short-lived helper, so it does not depend on this activity's setup state.
 */
open class GoogleStoreV3 : Activity(), PurchaseManager.IStoreActivity {
    /**
     * Read together with setupState in isSetupDone, so a finished but failed setup still blocks
     * every request.
     */
    private var setupSuccess: Boolean = false
    /**
     * onResume moves this from Ready to StartSetup once, so later resumes never restart setup, and
     * the setup callback moves it to Done. It is saved and restored by ordinal.
     */
    private var setupState: SetupState = SetupState.Ready
    /**
     * Makes cancelTimeout idempotent, because both onPause (when finishing) and onDestroy call it,
     * and PurchaseManager must be detached only once.
     */
    private var timeoutCancelled: Boolean = false
    private var billingHelper: IabHelper? = null
    private var progressHelper: ProgressHelper? = null
    /**
     * Set by onStop and checked by onStart, so the timeout is armed only when the activity returns
     * after having been stopped at least once. It is persisted across recreation.
     */
    private var flagOnStop: Boolean = false

    /**
     * Assigned in onCreate by casting PurchaseManager's store, and a store of any other type makes
     * that cast throw.
     */
    lateinit var db: SqlitePurchaseStore

    /**
     * Posted on mainHandler by onStart with a delay of TIMEOUT_IN_SEC * 1000 ms (600 s gives
     * 600000 ms). When it fires, it logs a timeout event and then fails the current operation.
     */
    private var timeoutTask = Runnable {
        try {
            val ss = JSONObject()
            ss.put("event", "err")
            ss.put("type", "timeout")
            ss.put("msg1", String.format(Locale.US, "timeout=%d", TIMEOUT_IN_SEC))
            ss.put("time", WebLog.getTimestamp())
            WebLog.getInstance().enqueueLog(ss.toString())
        } catch (e: JSONException) {
            Logger.e(TAG, "", e)
        }

        // Store listeners are notified before the timeout result is delivered.
        PurchaseManager.getInstance().notifyStoreChanged()
        PurchaseManager.getInstance().onStoreActivityProcessing2(PurchaseManager.ResultCode.ERROR_TIMEOUT, "")
    }

    /**
     * Clears the store first so it mirrors the fresh inventory, then records only purchases with
     * quantity 1, yet it returns the count of all purchases. For example, three owned purchases
     * where one has quantity 2 give two rows and a return value of 3.
     */
    private fun saveOwnedPurchases(inventory: Inventory): Int {
        db.clear()
        val ownedItems = inventory.allPurchases
        for (item in ownedItems) {
            Logger.d(TAG, item.sku + " " + item.packageName + " " + item.quantity)
            if (item.quantity == 1) {
                db.recordPurchase(item.orderId, item.sku, PurchaseState.PURCHASED,
                        item.purchaseTime, item.developerPayload, item.originalJson, item.signature)
            }
        }
        return ownedItems.size
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.i(TAG, "onConfigurationChanged $newConfig")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(TAG, "onCreate $savedInstanceState")

        // The title-less feature is requested before super.onCreate and before any content is set,
        // which Android requires for requestWindowFeature, and the background drawable is removed.
        window?.run {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(null)
        }

        super.onCreate(savedInstanceState)

        // Registered first so PurchaseManager can reach this activity through its IStoreActivity
        // methods.
        PurchaseManager.getInstance().setStoreActivity(this)

        // The helper gets savedInstanceState so it can restore its own saved state.
        // purchaseListener is already built here because property initializers run at
        // construction, before onCreate.
        billingHelper = IabHelper(this, PurchaseManager.StoreKeys.storeVersion, savedInstanceState).apply {
            setPurchaseListener(purchaseListener)
            setDebugLogging(Logger.isDebugMode)
        }
        db = PurchaseManager.getInstance().getDbBase() as SqlitePurchaseStore

        // This is the default for a fresh start and is overwritten below when a saved Bundle
        // exists.
        flagOnStop = false

        progressHelper = ProgressHelper()
        progressHelper?.restoreState(this, savedInstanceState)

        // Restore state
        if (savedInstanceState != null) {
            flagOnStop = savedInstanceState.getBoolean("mFlagOnStop", false)
            // A missing key gives 0, which is Ready, so setup runs again on resume. A restored
            // StartSetup or Done makes onResume skip startSetup.
            setupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)]
            setupSuccess = savedInstanceState.getBoolean("mSetupSuccess", false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.i(TAG, "onDestory")

        // Nulling the field lets callbacks that read billingHelper later see that the helper is
        // gone.
        billingHelper?.dispose()
        billingHelper = null

        cancelTimeout()
    }

    override fun onPause() {
        super.onPause()
        Logger.i(TAG, "onPause " + isFinishing)

        // Only a finishing pause cancels the timeout, so a pause that leaves the activity alive
        // keeps it pending.
        if (isFinishing) {
            cancelTimeout()
        }
    }

    override fun onResume() {
        super.onResume()
        // This guard lets setup start at most once per Ready state.
        if (setupState == SetupState.Ready) {
            setupState = SetupState.StartSetup
            billingHelper?.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    Logger.d(TAG, "Setup finished.")
                    setSetupState(SetupState.Done)

                    // Queued requests are dispatched whenever setup finishes, whether it succeeded
                    // or failed.
                    PurchaseManager.getInstance().dispatchRequest()
                    setSetupSuccess(result.isSuccess)

                    // A failed setup is logged as an "err" event that carries the helper's message
                    // and response code.
                    if (!isSetupSuccess()) {
                        Logger.e(TAG, "Problem setting up in-app billing: $result")
                        try {
                            val ss = JSONObject()
                            ss.put("event", "err")
                            ss.put("type", "failed_setting up")
                            ss.put("msg1", result.message)
                            ss.put("msg2", result.responseCode)
                            ss.put("time", WebLog.getTimestamp())
                            WebLog.getInstance().enqueueLog(ss.toString())
                        } catch (e: JSONException) {
                            Logger.e(TAG, "", e)
                        }
                    }
                }
            })
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        Logger.i(TAG, "onSaveInstanceState")
        progressHelper?.saveState(savedInstanceState)

        // These keys must match the ones read back in onCreate.
        savedInstanceState.putBoolean("mFlagOnStop", flagOnStop)
        // Stored as an ordinal, so reordering the SetupState entries changes what a restored value
        // means.
        savedInstanceState.putInt("mSetupState", setupState.ordinal)
        savedInstanceState.putBoolean("mSetupSuccess", setupSuccess)

        billingHelper?.saveState(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Each qualifying onStart posts another copy of timeoutTask, and removeCallbacks in
        // cancelTimeout drops every pending copy.
        if (flagOnStop) {
            Logger.i(TAG, "onStart")
            mainHandler.postDelayed(timeoutTask, TIMEOUT_IN_SEC * 1000L)
        }
    }

    override fun onStop() {
        super.onStop()
        // Only onCreate resets this flag, so once the activity has been stopped it stays set for
        // later starts.
        flagOnStop = true
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private var inventoryListener: IabHelper.OnInventoryListener = object : IabHelper.OnInventoryListener {
        override fun onInventoryQueried(result: IabResult, inv: Inventory) {
            Logger.d(TAG, "Query inventory finished.")

            var resCode = ResultCode.ERROR_ETC

            if (result.isFailure) {
                Logger.e(TAG, "Failed to query inventory: $result")
                try {
                    val ss = JSONObject()
                    ss.put("event", "err")
                    ss.put("type", "failed_to_query_inventory")
                    ss.put("msg1", result.message)
                    ss.put("msg2", result.responseCode)
                    ss.put("time", WebLog.getTimestamp())
                    WebLog.getInstance().enqueueLog(ss.toString())
                } catch (e: JSONException) {
                    Logger.e(TAG, "", e)
                }

            } else {
                Logger.d(TAG, "Query inventory was successful.")
                val itemCount = saveOwnedPurchases(inv)
                resCode = if (itemCount == 0) {
                    ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM
                } else {
                    ResultCode.SUCCESS
                }
            }

            // Purchases are exported on both success and failure.
            with(StoreImplMain.Companion) { exportPurchases(applicationContext) }

            // Items are refreshed only on success, and always before the result is reported.
            if (resCode !== ResultCode.ERROR_ETC) {
                PurchaseManager.getInstance().refreshItems()
            }
            PurchaseManager.getInstance().onStoreActivityProcessing2(resCode, "")
        }
    }

    /**
     * Maps a purchase result to a ResultCode. Response codes -1005 and 1 become
     * ERROR_PURCHASE_CANCEL, 7 becomes ERROR_PURCHASED_ALREADY, any other failure becomes
     * ERROR_ETC, and a non-null success list becomes SUCCESS when it holds at least one purchase.
     */
    private var purchaseListener: IabHelper.OnPurchaseFinishedListener =
            object : IabHelper.OnPurchaseFinishedListener {
                override fun onPurchaseFinished(result: IabResult, purchases: List<Purchase>?) {
                    var resultCode = ResultCode.ERROR_ETC

                    Logger.d(TAG, "Purchase finished: $result, purchase: $purchases")
                    if (result.isFailure) {
                        Logger.e(TAG, "Error purchasing: $result")
                        when (result.responseCode) {
                            -1005, 1 -> {
                                resultCode = ResultCode.ERROR_PURCHASE_CANCEL
                                try {
                                    val purchaseItem = PurchaseManager.getInstance().getPendingPurchase()
                                    if (purchaseItem != null) {
                                        val ss = JSONObject()
                                        ss.put("event", "lb_btn")
                                        ss.put("uid", purchaseItem.itemUid)
                                        ss.put("time", WebLog.getTimestamp())
                                        WebLog.getInstance().enqueueLog(ss.toString())
                                    }
                                } catch (e: JSONException) {
                                    Logger.e(TAG, "", e)
                                }
                            }
                            // The store is queried for only the pending item's sku. That query is
                            // asynchronous, so its callback runs after ERROR_PURCHASED_ALREADY has
                            // already been reported below.
                            7 -> {
                                resultCode = ResultCode.ERROR_PURCHASED_ALREADY
                                try {
                                    val skuList = ArrayList<String>()
                                    val purchaseItem = PurchaseManager.getInstance().getPendingPurchase()
                                    if (purchaseItem != null) {
                                        val sku = purchaseItem.itemId
                                        skuList.add(sku)
                                        billingHelper?.queryInventoryAsync(true, skuList, object : IabHelper.OnInventoryListener {
                                            override fun onInventoryQueried(result: IabResult, inv: Inventory) {
                                                val purchase = inv.getPurchase(sku)
                                                if (purchase != null && purchase.quantity == 0) {
                                                    db.recordPurchase(purchase.orderId, purchase.sku, PurchaseState.PURCHASED,
                                                            purchase.purchaseTime, purchase.developerPayload, purchase.originalJson, purchase.signature)
                                                }
                                            }
                                        })
                                    }
                                } catch (e: IabException) {
                                    e.printStackTrace()
                                }
                            }
                            else -> resultCode = ResultCode.ERROR_ETC
                        }
                    } else if (purchases != null) {
                        // An empty or null list leaves resultCode at ERROR_ETC. Every sku of every
                        // purchase is recorded in the store and handed to PurchaseManager for
                        // validation.
                        for (p in purchases) {
                            resultCode = ResultCode.SUCCESS
                            for (sku in p.skus) {
                                db.recordPurchase(p.orderId, sku, PurchaseState.PURCHASED,
                                        p.purchaseTime, p.developerPayload, p.originalJson, p.signature)
                                PurchaseManager.getInstance().setPurchaseValidationData(PurchaseManager.PurchaseData(
                                        p.orderId, sku, p.developerPayload, p.originalJson, p.signature))
                            }
                            val purchaseItem: PurchaseManager.PendingPurchase?
                            purchaseItem = PurchaseManager.getInstance().getPendingPurchase()
                            if (purchaseItem != null) {
                                // The pending item's developerPayload is replaced by the Play
                                // order id before the "rb_btn" event is logged with that id as
                                // tid.
                                purchaseItem.developerPayload = p.orderId
                                try {
                                    val ss = JSONObject()
                                    ss.put("event", "rb_btn")
                                    ss.put("uid", purchaseItem.itemUid)
                                    ss.put("tid", p.orderId)
                                    ss.put("sid", purchaseItem.itemId)
                                    ss.put("time", WebLog.getTimestamp())
                                    WebLog.getInstance().enqueueLog(ss.toString())
                                } catch (e: JSONException) {
                                    Logger.e(TAG, "", e)
                                }

                            }
                        }
                    }

                    // Unlike inventoryListener, this path reports the result first and refreshes
                    // items afterwards.
                    with(StoreImplMain.Companion) { exportPurchases(applicationContext) }
                    PurchaseManager.getInstance().onStoreActivityProcessing2(resultCode, "")
                    if (resultCode !== ResultCode.ERROR_ETC) {
                        PurchaseManager.getInstance().refreshItems()
                    }
                }
            }

    // Cancels the pending timeout and detaches from the purchase manager, only once.
    private fun cancelTimeout() {
        if (!timeoutCancelled) {
            timeoutCancelled = true
            mainHandler.removeCallbacks(timeoutTask)
            PurchaseManager.getInstance().detach()
        }
    }

    /**
     * SetupState moves Ready to StartSetup in onResume and StartSetup to Done in the setup
     * callback, and nothing in this class moves it back to Ready.
     */
    enum class SetupState {
        Ready, StartSetup, Done
    }

    /**
     * True only after the setup callback has run and reported success.
     */
    private val isSetupDone: Boolean
        get() = setupState === SetupState.Done && setupSuccess

    fun getBillingHelper(): IabHelper? {
        return billingHelper
    }

    /**
     * The setup callback builds a result map keyed by sku, and skus that come back without details
     * are logged and left out. Setup failure reports (false, null), while a failed inventory query
     * reports false with an empty map.
     */
    override fun queryItemInfo(context: Context, storeItemIds: Collection<String>, listener: PurchaseManager.QueryListener) {
        val helper = IabHelper(context.applicationContext, PurchaseManager.StoreKeys.storeVersion, null)
        helper.setDebugLogging(Logger.isDebugMode)
        // Runs after the listener has been notified
        val onFinished = Runnable { }
        helper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                Logger.d(TAG, "Setup finished. " + result.isSuccess)
                if (result.isSuccess) {

                    // query product information
                    val skuList = ArrayList(storeItemIds)
                    // Passing true requests sku details for exactly the skus in skuList.
                    helper.queryInventoryAsync(true, skuList, object : IabHelper.OnInventoryListener {
                        override fun onInventoryQueried(result: IabResult, inv: Inventory) {
                            val res = HashMap<String, ItemPrice>()

                            Logger.e(TAG, "onQueryInventoryFinished: $result")
                            val success = if (result.isSuccess) {
                                for (sku in skuList) {
                                    val skuDetails = inv.getSkuDetails(sku)
                                    if (skuDetails != null) {
                                        Log.i(TAG, sku + " : " + skuDetails.title + " " + skuDetails.price)
                                        // The price amount is passed as its micros value in text,
                                        // so a priceAmountMicros of 1200000 becomes "1200000".
                                        val item = ItemPrice(skuDetails.title, skuDetails.price, skuDetails.priceAmountMicros.toString(), skuDetails.priceCurrencyCode)
                                        res[sku] = item
                                    } else {
                                        Logger.e(TAG, "$sku : no info")
                                    }
                                }
                                true
                            } else {
                                false
                            }
                            listener.onCompleteQueryStoreItemInfo(success, res)
                            onFinished.run()
                        }
                    })
                } else {
                    listener.onCompleteQueryStoreItemInfo(false, null)
                    onFinished.run()
                }
            }
        })
    }

    override fun showMessage(msg: String) {
        // updateStoreView below dismisses this progress display.
        progressHelper?.show(this, msg)
    }

    override fun dismissProgressDialog() {
        // Finishing leads to onPause with isFinishing true, which cancels the timeout and detaches
        // from PurchaseManager.
        finish()
    }

    override fun updateStoreView() {
        progressHelper?.dismiss()
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun startRestore() {
        // A request made before a successful setup still gets an asynchronous ERROR_ETC callback,
        // posted to the main thread instead of returned directly.
        if (!isSetupDone) {
            mainHandler.post {
                PurchaseManager.getInstance().onStoreActivityProcessing2(ResultCode.ERROR_ETC, "")
            }
            return
        }

        PurchaseManager.getInstance().showMessage(PurchaseManager.MessageStrings.checkBoughtHistoryMsg)
        val helper = billingHelper
        // Passing false with an empty list asks for owned purchases only, and inventoryListener
        // then rebuilds the store from them.
        helper?.queryInventoryAsync(false, emptyList(), inventoryListener)

    }

    /**
     * Consumes the store-side purchases for the given records. Once setup is done, a record counts
     * as consumed only when its transactionId matches the order id of a purchase whose consume
     * call succeeded.
     */
    override fun consumeItems(unconsumedItems: Collection<PurchaseRecord>) {
        if (!isSetupDone) {
            mainHandler.post {
                PurchaseManager.getInstance().onStoreActivityProcessing2(ResultCode.ERROR_ETC, "")
            }
            return
        }

        PurchaseManager.getInstance().showMessage(PurchaseManager.MessageStrings.processingConsumeMsg)
        val checkList = mutableListOf<String>()
        for (unconsumedItem in unconsumedItems) {
            checkList.add(unconsumedItem.storeItemId)
        }
        // With nothing to consume, the consumed list is still cleared and SUCCESS is posted, so
        // the caller sees the same callback shape as a real consume.
        if (checkList.isEmpty()) {
            Logger.d(TAG, "consume -> checkList is empty skip")
            mainHandler.post {
                PurchaseManager.getInstance().getConsumedItems().clear()
                PurchaseManager.getInstance().onStoreActivityProcessing2(ResultCode.SUCCESS, "")
            }
            return
        } else {
            Logger.d(TAG, "consume -> queryInventoryAsync start")
            val helper = billingHelper
            if (helper != null) {
                helper.queryInventoryAsync(true, checkList, object : IabHelper.OnInventoryListener {
                    override fun onInventoryQueried(result: IabResult, inv: Inventory) {
                        Logger.d(TAG, "QueryInventory for consume finished.  result: $result")
                        if (result.isSuccess) {
                            val billingHelper = billingHelper
                            if (billingHelper != null) {
                                // Only owned purchases whose sku was requested are consumed. The
                                // re-read of the field also covers the case where onDestroy has
                                // cleared billingHelper while the query was running.
                                billingHelper.consumeAsync(inv.allPurchases.filter { it.sku in checkList }, object : IabHelper.OnConsumeMultiFinishedListener {
                                    override fun onConsumeMultiFinished(purchases: List<PurchaseInfo>, results: List<IabResult>) {
                                        val successOrderIds = HashSet<String>()
                                        // purchases and results are read as parallel lists, so
                                        // results[i] belongs to purchases[i].
                                        for (i in purchases.indices) {
                                            val purchase = purchases[i]
                                            val consumeResult = results[i]
                                            Logger.d(TAG, "Consume Result: orderid: " + purchase.orderId + " name:" + purchase.packageName + " result:" + consumeResult)
                                            if (consumeResult.isSuccess) {
                                                successOrderIds.add(purchase.orderId)
                                                db.consume(purchase.orderId, purchase.sku)
                                            }
                                        }

                                        // The consumed list is rebuilt from scratch on every run.
                                        // For example, with records whose transactionIds are A and
                                        // B, where only A's consume succeeds, it ends as [A] and
                                        // SUCCESS is still reported.
                                        PurchaseManager.getInstance().getConsumedItems().clear()
                                        for (item in unconsumedItems) {
                                            if (successOrderIds.contains(item.transactionId)) {
                                                PurchaseManager.getInstance().getConsumedItems().add(item)
                                                try {
                                                    // uid is added only when PurchaseManager knows the
                                                    // store item, while tid and sid are always logged.
                                                    val storeItem = PurchaseManager.getInstance().getStoreItem(item.storeItemId)
                                                    val ss = JSONObject()
                                                    ss.put("event", "cb_btn")
                                                    ss.put("tid", item.transactionId)
                                                    ss.put("sid", item.storeItemId)
                                                    if (storeItem != null) {
                                                        ss.put("uid", storeItem.itemUid)
                                                    }
                                                    ss.put("time", WebLog.getTimestamp())
                                                    WebLog.getInstance().enqueueLog(ss.toString())
                                                } catch (e: JSONException) {
                                                    Logger.e(TAG, "", e)
                                                }

                                            }
                                        }

                                        PurchaseManager.getInstance().onStoreActivityProcessing2(ResultCode.SUCCESS, "")
                                    }
                                })
                            }
                        } else {
                            // A failed query for consume reports ERROR_ETC without consuming
                            // anything.
                            PurchaseManager.getInstance().onStoreActivityProcessing2(ResultCode.ERROR_ETC, "")
                        }
                    }
                })
            }
        }
    }

    /**
     * Builds a JSON payload from the item uid, a store tag and etcData, saves it as the item's
     * transactionId, and passes it as the developer payload when the purchase flow is launched.
     * The result then arrives in purchaseListener.
     */
    override fun purchaseItem2(itemInfo: PurchaseManager.PendingPurchase, etcData: JSONObject) {
        if (!isSetupDone) {
            mainHandler.post {
                PurchaseManager.getInstance().onStoreActivityProcessing2(ResultCode.ERROR_ETC, "")
            }
            return
        }

        val payload = JSONObject()
        // Any exception here is swallowed, leaving whatever fields were already put into the
        // payload.
        try {
            payload.put("uid", itemInfo.itemUid)
            payload.put("store", "googlemarketv3")
            payload.put("etcdata", etcData)
        } catch (e: Exception) {
        }

        itemInfo.transactionId = payload.toString()

        PurchaseManager.getInstance().showMessage(PurchaseManager.MessageStrings.processingPurchaseMsg)

        val helper = billingHelper
        if (helper != null) {
            // Launched with a fixed request code, and nothing happens when the helper has already
            // been disposed.
            helper.launchPurchaseFlow(this, itemInfo.itemId, 10001, purchaseListener, itemInfo.transactionId)
        }

    }

    /**
     * Called from the setup callback to set Done, which is then saved and restored through
     * onSaveInstanceState and onCreate.
     */
    fun setSetupState(setupState: SetupState) {
        this.setupState = setupState
    }

    fun setSetupSuccess(setupSuccess: Boolean) {
        this.setupSuccess = setupSuccess
    }

    fun isSetupSuccess(): Boolean {
        return setupSuccess
    }

    companion object {
        private const val TAG = "GoogleStoreV3"
        private const val TIMEOUT_IN_SEC = 600L
        /**
         * A single main-looper handler is shared by every instance, but each instance removes only
         * its own timeoutTask.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }



}
