/*
 * Wraps the billing client behind callback interfaces: startSetup connects and records
 * subscription support, and purchases, inventory queries and consumes then go through the client's
 * asynchronous calls. One shared flag, set by startAsyncOperation and cleared by
 * endAsyncOperation, lets only one launch, inventory or consume operation run at a time; starting
 * a second one throws. Purchase outcomes arrive in onPurchasesUpdated, which checks each signature
 * against the stored public key, consumes or acknowledges the verified purchases and reports to
 * the listener given to setPurchaseListener. Inventory queries chain a purchase query, a
 * SKU-details query and, when subscriptions are supported, the same two steps for subscriptions,
 * then report on the main thread. saveState and restoreState carry the operation name, request
 * code and item type through a Bundle.
 */
package kr.co.sysavan.ssiap.billing

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.co.sysavan.sspatcher.Logger
import org.json.JSONException

/**
 * Implements PurchasesUpdatedListener so that the client built in startSetup sends purchase
 * outcomes to onPurchasesUpdated. base64PublicKey is used only for signature checks, and a
 * non-null bundle is read back into the saved fields during init.
 */
class IabHelper(ctx: Context, private val base64PublicKey: String, bundle: Bundle?) : PurchasesUpdatedListener {
    /**
     * Null until startSetup builds it, and set back to null when the service disconnects; every
     * use goes through ?., so a call made while it is null does nothing.
     */
    var billingClient: BillingClient? = null
    private val logTag = "IabHelper"
    /**
     * Name of the running operation, or empty when none is running; it is used in log lines and in
     * the error that startAsyncOperation throws.
     */
    private var asyncOperation = ""
    private var requestCode = 0
    private var purchasingItemType: String? = null
    private var debugLogging = false
    /**
     * True from startAsyncOperation until endAsyncOperation; the launch and inventory paths clear
     * it from later callbacks, and onPurchasesUpdated clears it whichever operation set it.
     */
    private var asyncInProgress = false
    /**
     * Set to true only when the connection result is OK; checkSetupDone throws while it is false,
     * and dispose resets it.
     */
    var setupComplete = false
    private var disposed = false
    /**
     * Receives every result from onPurchasesUpdated, including successful purchases; the listener
     * passed to launchPurchaseFlow hears only failures raised before the billing flow starts.
     */
    private var purchaseListener: OnPurchaseFinishedListener? = null
    val context: Context
    /**
     * Set during setup from the client's feature check; it gates subscription purchases and the
     * second, subscription pass of inventory queries.
     */
    var isSubscriptionsSupported = false

    interface OnConsumeFinishedListener {
        fun onConsumeFinished(purchase: PurchaseInfo, result: IabResult)
    }

    interface OnConsumeMultiFinishedListener {
        fun onConsumeMultiFinished(purchases: List<PurchaseInfo>, results: List<IabResult>)
    }

    interface OnPurchaseFinishedListener {
        fun onPurchaseFinished(result: IabResult, purchases: List<Purchase>?)
    }

    interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    companion object {
        /**
         * Splits each description string on "/" into a table indexed by code. Codes of -1000 and
         * below use the helper table at index -1000 - code, so -1003 gives index 3,
         * "-1003:Purchase signature verification failed", and -1011 runs past the 11 entries and
         * gives "-1011:Unknown IAB Helper Error". Other codes index the first table directly: 5
         * gives "5:Developer Error", while 9 and above, or -1 to -999, give "<code>:Unknown".
         */
        fun describeResponseCode(responseCode: Int): String {
            val responseDescriptions =
                "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split(
                    "/".toRegex()
                )
                    .toTypedArray()
            val helperErrorDescriptions =
                "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split(
                    "/".toRegex()
                )
                    .toTypedArray()
            if (responseCode <= -1000) {
                val i = -1000 - responseCode
                return if (i < helperErrorDescriptions.size) {
                    helperErrorDescriptions[i]
                } else "$responseCode:Unknown IAB Helper Error"
            }
            return if (responseCode < 0 || responseCode >= responseDescriptions.size) {
                "$responseCode:Unknown"
            } else {
                responseDescriptions[responseCode]
            }
        }
    }

    // Disposal is not enforced; this check does nothing.
    private fun checkNotDisposed() {
    }

    interface OnInventoryListener {
        fun onInventoryQueried(result: IabResult, inventory: Inventory)
    }

    /**
     * Stores ctx.applicationContext, which startSetup later passes to the client builder, and
     * restores the saved state before any operation can run.
     */
    init {
        context = ctx.applicationContext
        restoreState(bundle)
        logDebug("IAB helper created.")
    }


    /**
     * Both checks throw IllegalStateException, when setup is not done or another operation is
     * running. The method queries details for sku and launches the billing flow with the first
     * detail returned; the purchase result arrives later in onPurchasesUpdated.
     */
    private fun launchPurchaseFlow(
        act: Activity,
        sku: String,
        itemType: String,
        requestCode: Int,
        listener: OnPurchaseFinishedListener?,
        extraData: String
    ) {
        checkNotDisposed()
        checkSetupDone("launchPurchaseFlow")
        startAsyncOperation("launchPurchaseFlow")

        // A subscription purchase without subscription support reports -1009 and frees the
        // operation flag before calling the listener, so the caller can start another operation
        // straight away.
        if (itemType == BillingClient.SkuType.SUBS && !isSubscriptionsSupported) {
            val result = IabResult(-1009, "Subscriptions are not available.")
            endAsyncOperation()
            listener?.onPurchaseFinished(result, null)
            return
        }

        var result: IabResult
        try {
            logDebug("Constructing buy for $sku, item type: $itemType")

            val skuList = ArrayList<String>()
            skuList.add(sku)

            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            billingClient?.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                    // Only an OK response with a non-null list launches the flow; any other
                    // response code goes to the listener as "Unable to buy item".
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        skuDetailsList?.let {
                            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
                            billingClient?.launchBillingFlow(act, flowParams)
                        }
                    } else {
                        val failResult = IabResult(billingResult.responseCode, "Unable to buy item")
                        listener?.onPurchaseFinished(failResult, null)
                    }
                }
            })

            // Leaves the async operation marked as running; onPurchasesUpdated clears it when the
            // flow reports back.
            return

        } catch (e: RemoteException) {
            logError("RemoteException while launching purchase flow for sku $sku")
            e.printStackTrace()
            endAsyncOperation()
            result = IabResult(-1001, "Remote exception while starting purchase flow")
            listener?.onPurchaseFinished(result, null)
        } catch (e: Exception) {
            logError("RemoteException while launching purchase flow for sku $sku")
            e.printStackTrace()
            endAsyncOperation()
            result = IabResult(-1008, "Unknown exception while starting purchase flow")
            listener?.onPurchaseFinished(result, null)
        }

    }

    /**
     * The public entry point buys in-app items only, since it always passes the in-app type.
     */
    fun launchPurchaseFlow(act: Activity, sku: String, requestCode: Int, listener: OnPurchaseFinishedListener, extraData: String) {
        launchPurchaseFlow(act, sku, BillingClient.SkuType.INAPP, requestCode, listener, extraData)
    }

    /**
     * First stage of an inventory query: on an IO coroutine it asks the client for owned purchases
     * of itemType, adds them to inventory, and then passes the same inventory and listener to
     * querySkuDetailsAsync.
     */
    private fun queryInventoryPurchase(
        itemType: String,
        skuList: List<String>,
        inventory: Inventory,
        listener: OnInventoryListener
    ) {
        val handler = Handler(Looper.getMainLooper())

        CoroutineScope(Dispatchers.IO).launch {
            var result = IabResult(0, "Inventory refresh successful.")

            try {
                billingClient?.queryPurchasesAsync(itemType, object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchaseList: MutableList<Purchase>) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            for (purchase in purchaseList) {
                                inventory.addPurchase(BillingClient.SkuType.INAPP, purchase)
                            }
                        }

                        // Runs whether or not the purchase query returned OK, so a failed purchase
                        // query still moves on to the SKU-details stage and its callback.
                        querySkuDetailsAsync(itemType, skuList, inventory, listener)
                    }
                })

            } catch (ex: IabException) {
                val exResult = ex.result
                if (exResult != null) {
                    result = exResult
                }

                endAsyncOperation()
                launch(Dispatchers.Main) { listener.onInventoryQueried(result, inventory) }
                handler.post { listener.onInventoryQueried(result, inventory) }
            }
        }
    }

    /**
     * Consumes each purchase in order on a new thread. consume returns once the request is queued,
     * so an entry is added here when consume returns; only errors that consume throws straight
     * away (-1010 wrong type, -1007 missing token, -1001 remote exception) give an error entry,
     * and an exception without a result adds nothing.
     */
    private fun consumeMultiple(
        purchases: List<PurchaseInfo>,
        listener: OnConsumeFinishedListener?,
        multiListener: OnConsumeMultiFinishedListener?
    ) {

        // Handler used to deliver the listener calls on the main thread
        val handler = Handler(Looper.getMainLooper())

        // Called before the thread starts, so a busy helper throws IllegalStateException to the
        // caller rather than on the worker thread.
        startAsyncOperation("consume")
        Thread(Runnable {
            val results = ArrayList<IabResult>()
            for (purchase in purchases) {
                try {
                    consume(purchase)
                    results.add(IabResult(0, "Successful consume of sku " + purchase.sku))
                } catch (ex: IabException) {
                    val result = ex.result
                    if (result != null) {
                        results.add(result)
                    }
                }
            }
            // The flag is cleared on the worker thread before the posted callbacks run; the
            // single-purchase listener gets only the first purchase and the first result.
            endAsyncOperation()
            handler.post { listener?.onConsumeFinished(purchases[0], results[0]) }
            handler.post { multiListener?.onConsumeMultiFinished(purchases, results) }
        }).start()
    }

    /**
     * Reads the keys that saveState writes; a missing string keeps the current field value, and a
     * missing request code keeps the current requestCode, which is 0 when called from init.
     */
    private fun restoreState(bundle: Bundle?) {
        if (bundle != null) {
            val oAsyncOperation = bundle.getString("mAsyncOperation")
            if (oAsyncOperation != null) {
                asyncOperation = oAsyncOperation
            }
            requestCode = bundle.getInt("mRequestCode", requestCode)
            val oPurchasingItemType = bundle.getString("mPurchasingItemType")
            if (oPurchasingItemType != null) {
                purchasingItemType = oPurchasingItemType
            }
        }
    }

    /**
     * Throws instead of returning a result, so every public operation that calls it fails fast
     * before setup finishes or after dispose.
     */
    private fun checkSetupDone(operation: String) {
        if (!setupComplete) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.")
            throw IllegalStateException("IAB helper is not set up. Can't perform operation: $operation")
        }
    }

    /**
     * Second stage of an inventory query: adds the details for skuList under itemType. Traced from
     * queryInventoryAsync with subscriptions supported, the order is in-app purchases, in-app
     * details, subscription purchases, subscription details, and only the last stage ends the
     * operation and reports; without subscription support it stops after the in-app details.
     */
    private fun querySkuDetailsAsync(itemType: String, skuList: List<String>, iabInventory: Inventory, listener: OnInventoryListener) {
        val handler = Handler(Looper.getMainLooper())

        CoroutineScope(Dispatchers.IO).launch {
            var result = IabResult(0, "Inventory refresh successful.")

            try {
                val skuDetailParams = SkuDetailsParams.newBuilder()
                skuDetailParams.setSkusList(skuList).setType(itemType)
                billingClient?.querySkuDetailsAsync(skuDetailParams.build(), object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {

                        // A non-OK response or a null list adds nothing but still continues the
                        // chain below.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (skuDetail in skuDetailsList) {
                                iabInventory.addSkuDetails(skuDetail)
                            }
                        }

                        // Daisy chain moreSkus
                        if (itemType == BillingClient.SkuType.INAPP && isSubscriptionsSupported) {
                            queryInventoryPurchase(BillingClient.SkuType.SUBS, skuList, iabInventory, listener)

                        } else {
                            endAsyncOperation()
                            // Posted so the listener always runs on the main thread, even though
                            // this callback may come from another thread.
                            handler.post { listener.onInventoryQueried(result, iabInventory) }
                        }
                    }
                })

            } catch (ex: IabException) {
                val exResult = ex.result
                if (exResult != null) {
                    result = exResult
                }
                endAsyncOperation()
                handler.post { listener.onInventoryQueried(result, iabInventory) }
            }
        }
    }

    /**
     * Lets only one operation run at a time. A second start throws IllegalStateException that
     * names both the new and the running operation.
     */
    private fun startAsyncOperation(operation: String) {
        if (asyncInProgress) {
            throw IllegalStateException("Can't start async operation ($operation) because another async operation($asyncOperation) is in progress.")
        }

        asyncOperation = operation
        asyncInProgress = true
        logDebug("Starting async operation: $operation")
    }

    private fun logError(msg: String) {
        Log.e(logTag, "In-app billing error: $msg")
    }

    /**
     * Logs the name before clearing it; calling it when nothing is running just logs an empty
     * name.
     */
    private fun endAsyncOperation() {
        logDebug("Ending async operation: $asyncOperation")
        asyncOperation = ""
        asyncInProgress = false
    }

    /**
     * Writes the keys that restoreState reads; asyncInProgress is not saved, so a helper restored
     * from this bundle has the operation name but no operation marked as running.
     */
    fun saveState(outState: Bundle) {
        outState.putString("mAsyncOperation", asyncOperation)
        outState.putInt("mRequestCode", requestCode)
        outState.putString("mPurchasingItemType", purchasingItemType)
    }

    /**
     * Called by the billing client for every purchase update. It ends any running async operation
     * first, so a new operation can start even if this call came from a purchase the helper did
     * not launch.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        checkNotDisposed()
        endAsyncOperation()

        var result: IabResult
        var reportedPurchases: List<Purchase>? = purchases

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Purchase Transaction Complete
                result = IabResult(0, "Purchase success")
                logDebug("Successful resultcode from purchase activity.")
                logDebug("Purchase data: $purchases")

                // Each purchase is checked against base64PublicKey. A failure reports -1003 once
                // for each of its skus and the purchase is dropped; verified purchases are kept,
                // then consumed when auto-renewing or acknowledged otherwise, with those results
                // only logged.
                if (purchases != null) {
                    val verifiedPurchases = ArrayList<Purchase>()
                    reportedPurchases = verifiedPurchases
                    try {
                        for (purchase in purchases) {
                            logDebug("Data signature: " + purchase.signature)
                            if (!IabSecurity.verify(base64PublicKey, purchase.originalJson, purchase.signature)) {
                                purchase.skus.forEach { sku ->
                                    logError("Purchase signature verification FAILED for sku $sku")
                                    result = IabResult(-1003, "Signature verification failed for sku $sku")
                                    purchaseListener?.onPurchaseFinished(result, null)
                                }
                                continue
                            }
                            verifiedPurchases.add(purchase)

                            logDebug("PurchaseToken: " + purchase.purchaseToken)
                            if (purchase.isAutoRenewing) {
                                // Purchase item consume
                                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                                billingClient?.consumeAsync(consumeParams) { billingResult, purchaseToken ->
                                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                        // Purchase item consume success.
                                        logDebug("Purchase item consume success.")
                                    } else {
                                        // Purchase item consume fail.
                                        logDebug("Purchase item consume fail.")
                                    }
                                }

                            } else {
                                // Acknowledge Purchase
                                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                                billingClient?.acknowledgePurchase(acknowledgeParams) { billingResult ->
                                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                        // Acknowledge Purchase success.
                                        logDebug("Acknowledge Purchase success.")
                                    } else {
                                        // Acknowledge Purchase fail.
                                        logDebug("Acknowledge Purchase fail.")
                                    }
                                }
                            }

                        }

                        // With two purchases where one fails its check, the listener gets one
                        // -1003 call and then one OK call listing the verified purchase; if every
                        // purchase fails, only the -1003 calls are made, and an empty list still
                        // gives an OK call with an empty list.
                        if (verifiedPurchases.isNotEmpty() || purchases.isEmpty()) {
                            logDebug("Purchase signature successfully verified.")
                            purchaseListener?.onPurchaseFinished(IabResult(0, "Success"), verifiedPurchases)
                        }

                    } catch (e: JSONException) {
                        logError("Failed to parse purchase data.")
                        e.printStackTrace()
                        result = IabResult(-1002, "Failed to parse purchase data.")
                        purchaseListener?.onPurchaseFinished(result, null)
                    }
                    // the purchases were reported above
                    return
                }
            }
            // These codes match the first table of describeResponseCode: 1 is "User Canceled", 3
            // "Billing Unavailable" and 7 "Item Already Owned", while 9 is past that table and is
            // described as "9:Unknown".
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Purchase User Canceled
                result = IabResult(1, "User canceled.")
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // Purchase Failed
                result = IabResult(3, "Service or Billing Error.")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Item Already Owned
                result = IabResult(7, "Item already owned")
            }
            else -> {
                // Purchase Failed
                result = IabResult(9, "Unknown Error.")
            }
        }

        // Every other path ends by reporting its result to the purchase listener, once.
        purchaseListener?.onPurchaseFinished(result, reportedPurchases)
    }

    /**
     * Logs when either this instance's flag or the shared Logger.isDebug is on.
     */
    fun logDebug(msg: String) {
        if (debugLogging || Logger.isDebug) {
            Log.d(logTag, msg)
        }
    }

    /**
     * Requires setup, and through consumeMultiple throws if another operation is running; only the
     * multi-purchase listener is passed on.
     */
    fun consumeAsync(purchases: List<PurchaseInfo>, multiListener: OnConsumeMultiFinishedListener?) {
        checkNotDisposed()
        checkSetupDone("consume")
        consumeMultiple(purchases, null, multiListener)
    }

    fun setPurchaseListener(purchaseListener: OnPurchaseFinishedListener) {
        this.purchaseListener = purchaseListener
    }

    /**
     * Throws if already set up, then builds a client that sends purchase updates to this helper
     * and has pending purchases enabled, and connects. The listener is called once the connection
     * reports back, not before this method returns.
     */
    fun startSetup(listener: OnIabSetupFinishedListener?) {
        checkNotDisposed()
        if (setupComplete) {
            throw IllegalStateException("IAB helper is already set up.")
        }

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        logDebug("Starting in-app billing setup.")

        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                logDebug("Billing client disconnected.")
                billingClient = null
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logDebug("Billing service connected.")
                try {
                    val packageName = context.packageName
                    logDebug("Checking for in-app billing 3 support.")

                    // On OK the subscription check runs and setupComplete is set before the
                    // listener hears code 0; any other response passes the client's own code to
                    // the listener and leaves setupComplete false.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        logDebug("In-app billing version 3 supported for $packageName")

                        // Check for supported Subscriptions
                        val queryResult = billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                        // queryResult is null if the client has been cleared, and then the flag
                        // stays false.
                        if (queryResult?.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Subscriptions are supported.
                            isSubscriptionsSupported = true
                        }

                        setupComplete = true

                    } else {
                        listener?.onIabSetupFinished(IabResult(billingResult.responseCode, "Error checking for billing v4 support."))
                        return
                    }

                    listener?.onIabSetupFinished(IabResult(0, "Setup successful."))

                    return

                } catch (e: RemoteException) {
                    listener?.onIabSetupFinished(IabResult(-1001, "RemoteException while setting up in-app billing."))
                    e.printStackTrace()
                    return
                }
            }
        })
    }

    /**
     * Throws IabException straight away for a non-in-app item (-1010) or an empty token (-1007),
     * and otherwise queues the consume and returns before the client answers.
     */
    fun consume(itemInfo: PurchaseInfo) {
        checkNotDisposed()
        checkSetupDone("consume")

        if (itemInfo.itemType != BillingClient.SkuType.INAPP) {
            throw IabException(-1010, "Items of type '" + itemInfo.itemType + "' can't be consumed.")
        }

        try {
            val token = itemInfo.purchaseToken
            val sku = itemInfo.sku
            // Only an empty token is rejected here; any other value is passed to the client as it
            // is.
            if (token == "") {
                logError("Can't consume $sku. No token.")
                throw IabException(-1007, "PurchaseInfo is missing token for sku: $sku $itemInfo")
            }

            logDebug("Consuming sku: $sku, token: $token")
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
            billingClient?.consumeAsync(consumeParams) { consumeResult, purchaseToken ->
                if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    logDebug("Successfully consumed sku: $sku")
                } else {
                    logDebug("Error consuming consuming sku $sku. ${describeResponseCode(consumeResult.responseCode)}")
                    throw IabException(consumeResult.responseCode, "Error consuming sku $sku")
                }
            }

        } catch (e: RemoteException) {
            throw IabException(-1001, "Remote exception while consuming. PurchaseInfo: $itemInfo", e)
        }
    }

    /**
     * Requires setup and a free operation slot, then starts the chain with a new Inventory for
     * in-app items; moreSkus is the SKU list for every details query in the chain, and the flag
     * stays set until the last stage ends it.
     */
    fun queryInventoryAsync(querySkuDetails: Boolean, moreSkus: List<String>, listener: OnInventoryListener) {
        checkNotDisposed()
        checkSetupDone("queryInventory")
        startAsyncOperation("refresh inventory")
        queryInventoryPurchase(BillingClient.SkuType.INAPP, moreSkus, Inventory(), listener)
    }

    fun setDebugLogging(enable: Boolean) {
        checkNotDisposed()
        debugLogging = enable
    }

    /**
     * Clears setupComplete, so every call guarded by checkSetupDone throws afterwards, and drops
     * the purchase listener, so later purchase updates reach no listener.
     */
    fun dispose() {
        logDebug("Disposing.")
        setupComplete = false
        disposed = true
        purchaseListener = null
    }
}
