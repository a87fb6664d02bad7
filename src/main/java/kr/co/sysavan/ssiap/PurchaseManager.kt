/*
 * Coordinates in-app purchases, restores and consumption through a single manager created by
 * initialize and fetched with getInstance. The public entry points run only on the main thread
 * with no request active. Otherwise they repost themselves after 200 ms. Each entry point queues
 * RequestType pairs, and processNextRequest takes the head and sets requestType. That request is
 * then handed to an attached IStoreActivity through RequestDispatcher, or the store activity is
 * launched from the remembered Activity. The store activity reports back through
 * onStoreActivityProcessing2, which either chains the next queued request after a successful
 * restore or finishes the request with listener calls, local broadcasts and a result dialog.
 * Ownership comes from restored uids, PurchaseStore records and localItems, which refreshItems
 * merges into activeItems and purchasedUids for isItemActive.
 */
package kr.co.sysavan.ssiap

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kr.co.sysavan.ssiap.impl.PurchaseStore
import kr.co.sysavan.sspatcher.Logger
import kr.co.sysavan.sspatcher.PrefStore
import kr.co.sysavan.sspatcher.WebLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Built only through initialize. The init block needs the store provider to load, because
 * refreshItems reads dbBase right away.
 */
class PurchaseManager private constructor(app: Application, type: StoreType) {
    /**
     * None means idle, and isRequestInProgress checks exactly that. processNextRequest sets it and
     * detach puts it back to None, so entry points keep retrying until detach runs.
     */
    private var requestType: RequestType = PurchaseManager.RequestType.None
    private val application: Application
    /**
     * Bound to the main looper, so every retry, dispatch and dialog step posted here runs on the
     * UI thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set by setStoreActivity and cleared by detach. While it is null, processNextRequest launches
     * the store activity instead of dispatching.
     */
    private var storeActivity: IStoreActivity? = null
    private var requestData: Any? = null
    private var processListener: ProcessListener? = null
    /**
     * Read by RequestDispatcher when the purchase actually starts, which may be after the
     * confirmation dialog.
     */
    private var etcData = JSONObject()
    /**
     * The caller's own object from purchaseItem3. setPurchaseValidationData writes into it in
     * place, so the caller sees the results.
     */
    private var extraOutputData = JSONObject()
    /**
     * Held weakly so the long-lived manager does not keep a finished Activity in memory.
     */
    private var activityRef: WeakReference<Activity> = WeakReference<Activity>(null)
    private var storeType: StoreType = PurchaseManager.StoreType.Undefined

    /**
     * Snapshot of the item being bought. It is not cleared when a request ends, so formatMessage
     * and the broadcasts keep using the latest one.
     */
    private var currentPurchase: PurchaseManager.PendingPurchase? = null
    /**
     * Replaced on every consumeItems call and handed as is to the store activity.
     */
    private var itemsToConsume: ArrayList<PurchaseManager.PurchaseRecord> = arrayListOf()
    /**
     * Fresh empty list per consumeItems call. getConsumedItems hands out this same list, and it is
     * later passed to the ConsumeListener.
     */
    private var consumedItems: ArrayList<PurchaseManager.PurchaseRecord> = arrayListOf()

    /**
     * Returns the live list, not a copy.
     */
    internal val getItemsToConsume: ArrayList<PurchaseRecord>
        get() = itemsToConsume

    /**
     * FIFO of pending requests. A purchase may be preceded by a restore entry, and
     * onStoreActivityProcessing2 clears whatever remains when a request ends.
     */
    private val requestQueue = ArrayList<Pair<RequestType, Any?>>()
    /**
     * Keyed by itemId. purchaseItem3 needs an entry here or it throws.
     */
    private val storeItems = HashMap<String, StoreItem>()
    /**
     * Keyed by itemUid upper-cased with Locale.US, so refreshItems can match stored uids
     * regardless of case.
     */
    private val storeItemsByUid = HashMap<String, StoreItem>()
    /**
     * Entitlements from ownedItems and localItems whose expiredDate is still in the future,
     * rebuilt by refreshItems.
     */
    private val activeItems = HashMap<String, ItemEntitlement>()
    private val localItems = HashMap<String, ItemEntitlement>()
    /**
     * Restored permanent items plus PurchaseStore records. savePurchasedIds persists these keys
     * whether or not they are expired.
     */
    private val ownedItems = HashMap<String, ItemEntitlement>()
    /**
     * Union of itemUid and itemUids of every registered item that is active, rebuilt by
     * rebuildPurchasedUids.
     */
    private val purchasedUids = HashSet<String>()
    /**
     * Assigned only in init, and only when loadStoreImpl returns a provider.
     */
    private lateinit var dbBase: PurchaseStore
    /**
     * Filled from preferences by loadRestoredItems. refreshItems fills in each entry's itemUid and
     * itemId from the registered items.
     */
    private val restoredItems = HashSet<RestoredItem>()
    /**
     * Keeps dispatchRequest from posting a second RequestDispatcher. processNextRequest and detach
     * reset it.
     */
    private var refreshPending: Boolean = false
    private var refreshListener: RefreshListener? = null
    /**
     * Prices cached from successful queries. The cache survives clearStoreItems, so a later
     * registerStoreItem still gets localized values.
     */
    private val itemPrices: MutableMap<String, ItemPrice> = ConcurrentHashMap()

    private var consumeListener: ConsumeListener? = null

    private var receiptType = ""
    private var receiptData: Any = Any()

    /**
     * Runs on the main handler and acts on whatever requestType is current when it runs, not when
     * it was posted.
     */
    private class RequestDispatcher(private val manager: PurchaseManager) : Runnable {
        override fun run() {
            when (manager.requestType) {
                // Hands the restore to the store activity. Nothing happens if none is attached.
                PurchaseManager.RequestType.RestoreAllFromMarket -> {
                    val activity = manager.storeActivity
                    if(activity != null) {
                        activity.startRestore()
                    }
                }
                PurchaseManager.RequestType.Purchase -> {
                    // Refreshes the store view first, so ownership shown to the user matches the
                    // check below.
                    manager.notifyStoreChanged()
                    val item = manager.currentPurchase
                    if (item != null) {
                        // Only non-countable items are blocked once active. The error is posted
                        // rather than reported inline, so completion runs after this runnable
                        // returns.
                        if (item.itemType != ItemType.COUNTABLE_ITEM &&
                                manager.isItemActive(item.itemId)) {

                            manager.handler.post {
                                manager.onStoreActivityProcessing2(ResultCode.ERROR_PURCHASED_ALREADY, "")
                            }
                        } else {
                            // The confirmation dialog appears only when StoreKeys.useLogging is
                            // true.
                            if (StoreKeys.useLogging) {
                                // Placeholders are filled from currentPurchase. For example, "Buy
                                // {itemname} for {itemprice}?" with itemName "Gem" and itemPrice
                                // "1.00" becomes "Buy Gem for 1.00?".
                                val message = manager.formatMessage(
                                        PurchaseManager.MessageStrings.confirmPurchaseMsg)
                                val activity = manager.storeActivity
                                // Without an attached store activity, no dialog is shown and the
                                // purchase does not start.
                                if (activity != null) {
                                    val builder = AlertDialog.Builder(activity.getActivity())
                                    builder
                                        .setTitle(R.string.ssiap_notice)
                                        .setMessage(message)
                                        .setOnCancelListener(object : DialogInterface.OnCancelListener {
                                            // Back or outside touch logs pay_btn_cancel and only
                                            // dismisses the progress dialog. requestType is left
                                            // as it is.
                                            override fun onCancel(di: DialogInterface) {
                                                try {
                                                    val j = JSONObject()
                                                    j.put("event", "pay_btn_cancel")
                                                    j.put("uid", item.itemUid)
                                                    j.put("time", WebLog.getTimestamp())
                                                    WebLog.getInstance().enqueueLog(j.toString())
                                                } catch (e: JSONException) {
                                                    Logger.error(TAG, "", e)
                                                }
                                                manager.refreshView()
                                            }
                                        })
                                        .setNegativeButton(R.string.ssiap_btn_no, object : DialogInterface.OnClickListener {
                                            // "No" takes the same path as cancel: the same log
                                            // event, then a progress dismissal.
                                            override fun onClick(di: DialogInterface, i: Int) {
                                                try {
                                                    val j = JSONObject()
                                                    j.put("event", "pay_btn_cancel")
                                                    j.put("uid", item.itemUid)
                                                    j.put("time", WebLog.getTimestamp())
                                                    WebLog.getInstance().enqueueLog(j.toString())
                                                } catch (e: JSONException) {
                                                    Logger.error(TAG, "", e)
                                                }
                                                manager.refreshView()
                                            }
                                        })
                                        .setPositiveButton(R.string.ssiap_btn_yes, object : DialogInterface.OnClickListener {
                                            // "Yes" logs pay_btn_ok and starts the store purchase
                                            // with the current item and etcData.
                                            override fun onClick(di: DialogInterface, i: Int) {
                                                try {
                                                    val j = JSONObject()
                                                    j.put("event", "pay_btn_ok")
                                                    j.put("uid", item.itemUid)
                                                    j.put("time", WebLog.getTimestamp())
                                                    WebLog.getInstance().enqueueLog(j.toString())
                                                } catch (e: JSONException) {
                                                    Logger.error(TAG, "", e)
                                                }

                                                activity.purchaseItem2(item, manager.etcData)
                                            }
                                        })
                                    builder.show()
                                }
                            } else {
                                // Without confirmation, the purchase starts at once. Nothing
                                // happens if no store activity is attached.
                                val activity = manager.storeActivity
                                activity?.purchaseItem2(item, manager.etcData)
                            }
                        }
                    }
                }
                PurchaseManager.RequestType.Consume -> {
                    // Passes the live itemsToConsume list that consumeItems set.
                    manager.storeActivity?.consumeItems(manager.getItemsToConsume)
                }
                else -> {
                }
            }
        }
    }

    /**
     * initialize checks that the loaded provider reports this same value and throws otherwise.
     */
    enum class StoreType {
        SKTStore, SamsungStore, AmazonStore, GoogleStoreV3, NStore, Xiaomi, Alipay, Undefined
    }

    /**
     * itemId keys storeItems and itemUid keys storeItemsByUid. itemUids holds extra uids that
     * isItemActive requires to be purchased all together. The localized fields come from
     * ItemPrice.
     */
    open class StoreItem(val itemId: String, val itemUid: String, val itemName: String, val itemPrice: String, val itemType: PurchaseManager.ItemType) {
        val itemUids = ArrayList<String>()
        var localizedName: String = ""
            internal set
        var localizedPrice: String = ""
            internal set
    }

    /**
     * Copies only the five constructor values. Its itemUids is a new empty list, and
     * developerPayload and transactionId start empty.
     */
    class PendingPurchase(si: StoreItem) : StoreItem(si.itemId, si.itemUid, si.itemName, si.itemPrice, si.itemType) {
        var developerPayload: String = ""
            internal set
        var transactionId: String = ""
            internal set
    }

    /**
     * Contract for the store screen. The manager calls it to query prices, run purchases, restores
     * and consumption, and to refresh or dismiss its UI.
     */
    interface IStoreActivity {
        fun queryItemInfo(context: Context, storeItemIds: Collection<String>, listener: QueryListener)

        fun showMessage(message: String)

        fun consumeItems(items: Collection<PurchaseRecord>)

        fun purchaseItem2(item: PendingPurchase, etcData: JSONObject)

        fun startRestore()

        fun dismissProgressDialog()

        fun getActivity(): Activity

        fun updateStoreView()
    }

    interface RefreshListener {
        fun onRefreshed()
    }

    /**
     * Process-wide settings read by the manager at the time of each call.
     */
    object StoreKeys {
        @JvmField val publicKeyMain = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhojf3kL5Vw4QXbzXHiCAoXKXm183yMouzXM5+xT9TKQBNynRQSoc07rFm4cGkucmfkxEhx8MjzlzqeDurjiYMDXzlN5umh6uIW4CU0AXYPf5bwOUzeO2bPBqWTj64piuDV/O1MqirT7ae9ezAhxlO1lGAPlV06wvYc2il76DbPD99hzulvpJYGMFziX3zI4wxUtbEe9GrBw872395Tvbl51q7xb1zDnMFHO3PFOf2FxUGyv75JyYOZ4r369dafhILzo7GvZQvz/pqlFickpOr9RsOEqoNjOH5EdyF4dXLoZZ4yM2llGTqYVpMiyPE0bcPEy50+FHW5z4ZufcVsjgjQIDAQAB"
        @JvmField val publicKeySub = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhe2JYF3KGFkjtCovoAuxLRx26fxV61i88EPKDRIPwnTO6BzpJNLxMJir/cDq1Sk4fzLdLvA8ImkAqPrmFlfA7MQ+nCP2LuqUI/MGfoPKrKw56MfOwhZfH26+GbpnHh92ZvivcdnzYcmz5RWz9ErDoi2EYUBx/jd00fDhqpPsFPxTAaBV9NmIEWRruy7fgCJAvqnQFiAzrXuEQ/2AvhTPhm+62VwKWUA3z776pen7a6dYvN0oaY7j2VT/le8tZAXnLaylsVUGca2eWoyr8/zPxOE+MFG76RcHKneqGeS4fAwrCqrGhopvUdJxGW3twu4X7jFoaf1BSwo8UIk2z9xKewIDAQAB"

        @JvmField val publicKeyThird = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsd9HHoT3tFNFzWP4wFHeWNIm3pUPO8BtpxE94uNm82cUedF272rlQ16T7J5QvMBOjyhX8u0JTi+aohlJV9znikwPoY79EWqiPT9eGKHiKAuJWTGX2NbYrJjptYRJ5IEJTPV76nHbu+qwuxKbqT2hQwEUfC03iAyQXkTC/CetTjYU2EE3v/9L/FJfnUboNm+ILISrGxopUqM08LyiPwigPFSyU9oiJS6XG/tRodOEE9psI5J7mBXXNpiGUDzTrlKVLq1Z269Wc+u/XSrKIur8G3evP49Pn5FyruS1sxyEUlMPt1xuqVgHfnoHnrkFl5LPnSp232hUqOCugp6vZ+yoOwIDAQAB"

        @JvmField var appID = ""
        @JvmField var serverUrl = ""
        @JvmField var serviceUrl = ""

        @JvmField var purchaseListKey = "nstore_purchase_list"

        /**
         * When true, a purchase made before any successful restore has a restore queued ahead of
         * it.
         */
        @JvmField var useServerCheck = true

        @JvmField var storeVersion = ""

        // when set, a purchase is confirmed with a dialog first
        @JvmField var useLogging = true

        /**
         * Read through isEnabled, which decides whether savePurchasedIds also writes the paid_user
         * preference.
         */
        private var enabled = true

        @JvmField var userKey = ""
        @JvmField var userKeyAlt = ""

        val isEnabled: Boolean
            get() = enabled
    }

    /**
     * Each message starts empty. loadMessages fills only those still empty, so values set before
     * initialize are kept. "{itemname}" and "{itemprice}" are replaced by formatMessage.
     */
    object MessageStrings {
        @JvmField var checkBoughtHistoryMsg = ""
        @JvmField var processingPurchaseMsg = ""
        @JvmField var completePurchaseMsg = ""
        @JvmField var canceledPurchaseMsg = ""
        @JvmField var alreadyPurchasedMsg = ""
        @JvmField var restoreSuccessMsg = ""
        @JvmField var restoreFailMsg = ""
        @JvmField var networkFailMsg = ""
        @JvmField var maintenanceFailMsg = ""
        @JvmField var etcFailMsg = ""
        @JvmField var confirmPurchaseMsg = ""
        @JvmField var processingConsumeMsg = ""
    }

    /**
     * None is the idle state. The other values tell RequestDispatcher and
     * onStoreActivityProcessing2 which flow is running.
     */
    private enum class RequestType {
        None, Purchase, RestoreAllFromMarket, Consume
    }

    /**
     * SUCCESS_BUT_NO_PURCHASED_ITEM counts as a successful restore, so it also sets the
     * restore-history flag.
     */
    enum class ResultCode {
        SUCCESS,
        SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_SYSTEM_ERROR,
        ERROR_MAINTENANCE,
        ERROR_TIMEOUT,
        ERROR_PURCHASE_CANCEL,
        ERROR_ETC,
        ERROR_PURCHASED_ALREADY
    }

    enum class ItemType {
        SINGLE_PERMANENCY_ITEM, COUNTABLE_ITEM
    }

    /**
     * Returning true lets the manager show its own result dialog. Returning false leaves the UI to
     * the listener.
     */
    interface ProcessListener {
        fun onCompleteStoreProcess(result: ResultCode): Boolean
    }

    /**
     * success is true only for ResultCode.SUCCESS. The lists are consumedItems and itemsToConsume.
     * The return value works as in ProcessListener.
     */
    interface ConsumeListener {
        fun onCompleteConsumeItem(success: Boolean, consumedItems: Collection<PurchaseManager.PurchaseRecord>, originalItems: Collection<PurchaseManager.PurchaseRecord>): Boolean
    }

    /**
     * itemPrices is keyed by store item id. It is null when the query failed or threw.
     */
    interface QueryListener {
        fun onCompleteQueryStoreItemInfo(success: Boolean, itemPrices: Map<String, ItemPrice>?)
    }

    open class PurchaseData(val transactionId: String, val storeItemId: String, val payloadData: String, val marketPayloadData: String, val signatureData: String)

    class PurchaseRecord(data: PurchaseData) : PurchaseData(data.transactionId, data.storeItemId, data.payloadData, data.marketPayloadData, data.signatureData)

    /**
     * Counts as active while expiredDate is strictly after the current time.
     */
    class ItemEntitlement internal constructor(val storeItemId: String, val quantity: Int, val expiredDate: Date)

    /**
     * One entry per stored uid. itemUid and itemId stay empty until refreshItems finds the uid
     * among the registered items.
     */
    class RestoredItem {
        var appId = ""
            internal set
        var storedUid = ""
            internal set
        var itemUid: String = ""
            internal set
        var itemId: String = ""
            internal set

        /**
         * Equal when identical, or when appId and storedUid both match ignoring case.
         */
        override fun equals(other: Any?): Boolean {
            var result = super.equals(other)
            if (!result && other is RestoredItem) {
                result = (appId.equals(other.appId, ignoreCase = true)
                        && storedUid.equals(other.storedUid, ignoreCase = true))
            }
            return result
        }

        override fun hashCode(): Int {
            return storedUid.hashCode()
        }
    }

    /**
     * itemPriceAmountMicros is a string of micro-units. For example, "1990000" becomes 1.99 in
     * broadcastEventLocal.
     */
    class ItemPrice internal constructor(val itemName: String, @JvmField val itemPrice: String, val itemPriceAmountMicros: String, val itemPriceCurrencyCode: String)

    /**
     * Restored items are loaded only after construction, in initialize. So this first refreshItems
     * counts only PurchaseStore records and localItems.
     */
    init {
        this.application = app
        this.storeType = type

        val impl = loadStoreImpl()
        if (impl != null) {
            dbBase = impl.createStore(application)
        }

        refreshItems()
    }

    /**
     * Remembered weakly. processNextRequest uses it to start the store activity when none is
     * attached.
     */
    fun setActivity(fromActivity: Activity) {
        activityRef = WeakReference(fromActivity)
    }

    /**
     * Wraps the caller's listener so successful results are cached and copied into registered
     * items before being forwarded. Calls made off the main thread are retried after 200 ms.
     */
    fun queryStoreItemInfo(context: Context, storeItemIds: Collection<String>, listener: QueryListener) {
        if (PurchaseManager.isMainThread) {

            val queryListener = object : QueryListener {
                override fun onCompleteQueryStoreItemInfo(success: Boolean, itemPrices: Map<String, ItemPrice>?) {
                    if (success && itemPrices != null) {
                        this@PurchaseManager.itemPrices.putAll(itemPrices)

                        // Ids with no registered item stay only in the price cache, and
                        // registerStoreItem applies them later.
                        for (itemId in itemPrices.keys) {
                            val storeItem = storeItems[itemId]
                            val itemPrice = itemPrices[itemId]
                            if (storeItem != null && itemPrice != null) {
                                storeItem.localizedName = itemPrice.itemName
                                storeItem.localizedPrice = itemPrice.itemPrice
                            }
                        }
                    }

                    listener.onCompleteQueryStoreItemInfo(success, itemPrices)
                }
            }

            // Creates a throwaway store-class instance through its no-argument constructor just
            // for this query. Any exception reports failure to the caller with a null map.
            try {
                val provider = loadStoreImpl()
                if (provider != null) {
                    val storeImpl = provider.getStoreClass(application).newInstance() as IStoreActivity
                    storeImpl.queryItemInfo(context, storeItemIds, queryListener)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Not supported yet")
                listener.onCompleteQueryStoreItemInfo(false, null)
            }

        } else {
            handler.postDelayed({ queryStoreItemInfo(context, storeItemIds, listener) }, 200)
        }
    }

    /**
     * Plain, case-sensitive substring replacement. With no current purchase, both placeholders
     * become empty strings.
     */
    private fun formatMessage(unformatted: String): String {
        val title = if (currentPurchase != null) currentPurchase!!.itemName else ""
        val price = if (currentPurchase != null) currentPurchase!!.itemPrice else ""

        var formatted = unformatted
        formatted = formatted.replace("{itemname}", title, false)
        formatted = formatted.replace("{itemprice}", price, false)

        return formatted
    }

    /**
     * Does nothing while no store activity is attached.
     */
    fun showMessage(message: String) {
        val formatted = formatMessage(message)
        storeActivity?.showMessage(formatted)
    }

    /**
     * Logs the event to the web log with the array under "data".
     */
    fun logEvent(name: String, data: JSONArray) {
        WebLog.getInstance().logEvent(name, "data", data)
    }

    fun setAppReceipt(type: String, data: Any) {
        Log.i(TAG, "setAppReceiptForMemberID $type")
        Log.i(TAG, "data : $data")

        receiptType = type
        receiptData = data
    }

    /** Writes a successful purchase's validation data into the extraOutputData handed to purchaseItem3. */
    fun setPurchaseValidationData(data: PurchaseData) {
        // put returns the same object, so the four keys are chained. Each call overwrites them in
        // the object from the latest purchaseItem3.
        extraOutputData.put("transactionId", data.transactionId).put("storeItemId", data.storeItemId)
                .put("marketPayloadData", data.marketPayloadData).put("signatureData", data.signatureData)
    }

    /**
     * An unregistered id throws at once, even off the main thread. The retry path below re-runs
     * this lookup each time.
     */
    fun purchaseItem3(storeItemId: String, listener: ProcessListener?, etcData: JSONObject, extraOutputData: JSONObject) {
        val item = storeItems[storeItemId]
                ?: throw IllegalStateException("not registered store item")
        // while another request runs or off the main thread, retry shortly
        if (!isRequestInProgress && isMainThread) {

            Logger.debug(TAG, "purchaseItem() pid: $storeItemId")

            // Replaces any earlier listener. Only the latest one hears the result.
            processListener = listener

            this.currentPurchase = PurchaseManager.PendingPurchase(item)
            this.etcData = etcData
            this.extraOutputData = extraOutputData

            showMessage(MessageStrings.processingPurchaseMsg)

            // The restore is queued ahead of the purchase. After it succeeds,
            // onStoreActivityProcessing2 goes on to the purchase. If it fails, the queue is
            // cleared and the purchase never runs.
            if (!hasRestoreHistory()) {
                if (StoreKeys.useServerCheck) {
                    enqueueRestoreAll()
                }
            }

            // Goes out before the purchase is attempted, carrying price extras when a price is
            // cached.
            broadcastEventLocal("kr.co.sysavan.ssiap.intent.INITIATED_CHECKOUT", storeItemId)

            requestQueue.add(Pair(PurchaseManager.RequestType.Purchase, null))

            processNextRequest()
        } else {
            handler.postDelayed({ purchaseItem3(storeItemId, listener, etcData, extraOutputData) }, 200)
        }
    }

    /**
     * Copies the given items, so later changes by the caller do not reach the request. Off the
     * main thread or while busy, it retries after 200 ms.
     */
    fun consumeItems(items: Collection<PurchaseRecord>, listener: ConsumeListener?) {
        if (!isRequestInProgress && isMainThread) {
            Logger.debug(TAG, "consumeItems cnt:" + items.size)

            consumeListener = listener
            itemsToConsume = ArrayList(items)
            consumedItems = ArrayList()

            requestQueue.add(Pair(PurchaseManager.RequestType.Consume, null))
            processNextRequest()
        } else {
            handler.postDelayed({ consumeItems(items, listener) }, 200)
        }
    }

    /**
     * Uses the application context, so it can be called without an Activity.
     */
    fun queryStoreItemInfo(storeItemIds: Collection<String>, listener: QueryListener) {
        val context = application.applicationContext
        queryStoreItemInfo(context, storeItemIds, listener)
    }

    /**
     * Required before RequestDispatcher can act. detach clears it again.
     */
    fun setStoreActivity(storeActivity: IStoreActivity) {
        this.storeActivity = storeActivity
    }

    /**
     * Queues only a restore. Its result reaches listener through onStoreActivityProcessing2.
     */
    fun restorePurchases(listener: ProcessListener?) {
        if (!isRequestInProgress && isMainThread) {

            processListener = listener
            enqueueRestoreAll()
            processNextRequest()

        } else {
            handler.postDelayed({ restorePurchases(listener) }, 200)
        }
    }

    /**
     * Skips empty ids. A failure while building the extras, such as a non-numeric micros value,
     * drops the broadcast entirely.
     */
    private fun broadcastEventLocal(act: String, storeItemId: String) {
        Logger.debug(TAG, "broadcastEventLocal act:$act $storeItemId")

        if (TextUtils.isEmpty(storeItemId)) return

        val intent = Intent(act)
        try {
            intent.putExtra("store_item_id", storeItemId)

            val itemPrice = getItemPrice(storeItemId)
            if (itemPrice != null) {
                intent.putExtra("item_name", itemPrice.itemName)
                intent.putExtra("display_price", itemPrice.itemPrice)
                if (!TextUtils.isEmpty(itemPrice.itemPriceAmountMicros) && !TextUtils.isEmpty(itemPrice.itemPriceCurrencyCode)) {
                    val microPrice = java.lang.Long.parseLong(itemPrice.itemPriceAmountMicros)
                    // Micros to units, for example 4990000 / 1000000.0 = 4.99.
                    val value = microPrice / 1000000.0
                    intent.putExtra("price_value", value)
                    intent.putExtra("currency_code", itemPrice.itemPriceCurrencyCode)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            return
        }

        try {
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }

    }

    /**
     * Completion callback for every request type. It decides whether to chain the next queued
     * request or to finish, notify and show the result.
     */
    internal fun onStoreActivityProcessing2(result: ResultCode, processMessage: String) {
        Logger.info(TAG, "onStoreActivityProcessing(): $result")

        when (requestType) {
            PurchaseManager.RequestType.RestoreAllFromMarket -> {
                // After a successful restore with something still queued, the flag is saved and
                // the next request starts. No listener is called and no dialog is shown.
                if (result == ResultCode.SUCCESS || result == ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                    setRestoreHistory(true)

                    if (requestQueue.size > 0) {
                        processNextRequest()
                        return
                    }
                }
            }
            PurchaseManager.RequestType.Purchase -> {
            }
            PurchaseManager.RequestType.Consume -> {
            }
            // Callbacks that arrive while idle are ignored.
            PurchaseManager.RequestType.None -> return
            else -> throw IllegalStateException("not implemented for request type" + requestType)
        }

        var showResultMessage = true

        notifyStoreChanged()
        // Drops anything still queued, for example a purchase queued behind a failed restore.
        requestQueue.clear()

        if (requestType == PurchaseManager.RequestType.Consume) {
            val listener = consumeListener
            if (listener != null) {
                // The listener's return value decides whether the dialog below appears.
                showResultMessage = listener.onCompleteConsumeItem(
                        result == PurchaseManager.ResultCode.SUCCESS, consumedItems, itemsToConsume)
            }
            consumeListener = null
        } else {
            val listener = processListener
            if (listener != null) {
                showResultMessage = listener.onCompleteStoreProcess(result)
            }
            processListener = null

            // Only successful and canceled purchases are broadcast. Other errors send nothing.
            if (requestType == PurchaseManager.RequestType.Purchase) {
                if (result == ResultCode.SUCCESS) {
                    if (currentPurchase != null) {
                        broadcastEventLocal("kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS", currentPurchase!!.itemId)
                    }
                } else if (result == ResultCode.ERROR_PURCHASE_CANCEL) {
                    if (currentPurchase != null) {
                        broadcastEventLocal("kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED", currentPurchase!!.itemId)
                    }
                }
            }
        }

        if (showResultMessage) {
            var message: String? = null
            if (result == ResultCode.SUCCESS) {
                if (requestType == PurchaseManager.RequestType.Purchase) {
                    message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.completePurchaseMsg
                } else if (requestType == PurchaseManager.RequestType.RestoreAllFromMarket) {
                    message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.restoreSuccessMsg
                } else if (requestType == PurchaseManager.RequestType.Consume) {
                    // Consumption has no default text. An empty processMessage just dismisses the
                    // progress dialog.
                    message = processMessage
                } else {
                    throw IllegalStateException("No implemented! bug")
                }
            } else {
                when (result) {
                    ResultCode.ERROR_PURCHASE_CANCEL -> {
                        message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.canceledPurchaseMsg
                    }
                    ResultCode.ERROR_PURCHASED_ALREADY -> {
                        message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.alreadyPurchasedMsg
                        // Reloads ownership, since the store says the item is already owned.
                        refreshItems()
                    }
                    ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM -> {
                        message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.restoreFailMsg
                    }
                    ResultCode.ERROR_TIMEOUT -> {
                        message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.networkFailMsg
                    }
                    ResultCode.ERROR_MAINTENANCE -> {
                        message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.maintenanceFailMsg
                    }
                    ResultCode.ERROR_ETC -> {
                        message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.etcFailMsg
                    }
                    else -> {
                        message = if (!TextUtils.isEmpty(processMessage)) processMessage else MessageStrings.etcFailMsg
                    }
                }
            }

            // Dismissing the dialog posts the progress dismissal. requestType stays set until
            // detach.
            if (message != null && message.length > 0) {
                showDialog(message, dispatchRunnable)
            } else {
                refreshView()
            }
        }
    }

    private val dispatchRunnable = Runnable { refreshView() }

    /**
     * afterRun runs when the dialog is confirmed or cancelled. With no store activity, or when an
     * exception is thrown, no dialog appears and afterRun never runs.
     */
    fun showDialog(message: String, afterRun: Runnable) {
        try {
            val formatted = formatMessage(message)

            val activity = if (storeActivity != null) storeActivity!!.getActivity() else null

            if (activity != null) {
                val builder = AlertDialog.Builder(activity).setOnCancelListener { afterRun.run() }
                builder.setTitle(activity.getString(R.string.ssiap_notice))
                builder.setMessage(formatted).setPositiveButton(activity.getString(R.string.ssiap_btn_confirm)) { dialog, id -> afterRun.run() }
                builder.show()

            }
        } catch (t: Exception) {

        }
    }

    /**
     * Items with an empty itemId are ignored. A repeated itemId replaces the earlier entry, and
     * uid matches are rebuilt because this item may already be active.
     */
    fun registerStoreItem(storeItem: StoreItem) {
        if (storeItem.itemId.length > 0) {
            val itemPriceObj = itemPrices[storeItem.itemId]

            if (itemPriceObj != null) {
                storeItem.localizedName = itemPriceObj.itemName
                storeItem.localizedPrice = itemPriceObj.itemPrice
            }

            storeItems[storeItem.itemId] = storeItem
            storeItemsByUid[storeItem.itemUid.toUpperCase(Locale.US)] = storeItem

            Logger.info(TAG, "Register store_item_id: " + storeItem.itemId + " uid: " + storeItem.itemUid
                    + " name: " + storeItem.itemName + " price: " + storeItem.itemPrice
                    + " type: " + storeItem.itemType)
            for (i in 0 until storeItem.itemUids.size) {
                Logger.info(TAG, "   - item_uid: " + storeItem.itemUids[i])
            }

            rebuildPurchasedUids()
        }
    }

    fun getStoreItem(storeItemId: String): StoreItem? {
        return storeItems[storeItemId]
    }

    fun getItemPrice(storeItemId: String): ItemPrice? {
        return itemPrices[storeItemId]
    }

    /**
     * Returns a copy, so callers cannot change activeItems.
     */
    fun getActiveItemIds(): Set<String> {
        return HashSet(this.activeItems.keys)
    }

    private val isRequestInProgress: Boolean
        get() = requestType != PurchaseManager.RequestType.None

    /**
     * Active if the id has an entitlement, or its itemUid is purchased, or every uid in itemUids
     * is. For example, with itemUids ["A","B"] and only A purchased, the count is 1 of 2, so the
     * result is false.
     */
    fun isItemActive(storeItemId: String): Boolean {
        var result = this.activeItems.containsKey(storeItemId)
        if (!result) {
            val item = this.storeItems[storeItemId]
            if (item != null) {
                if (this.isUidPurchased(item.itemUid)) {
                    result = true
                } else {
                    // could have multiple virtual uids
                    var purchasedCnt = 0
                    for (itemUid in item.itemUids) {
                        if (this.isUidPurchased(itemUid)) ++purchasedCnt
                    }
                    // An empty itemUids list gives a count of 0 and leaves the result false.
                    if (purchasedCnt > 0) {
                        result = purchasedCnt == item.itemUids.size
                    }
                }
            }
        }

        return result
    }

    /**
     * Exact, case-sensitive match against purchasedUids.
     */
    fun isUidPurchased(itemUid: String): Boolean {
        return this.purchasedUids.contains(itemUid)
    }

    /**
     * Prices and entitlements are kept. purchasedUids becomes empty, because no registered item
     * remains to map ids to uids.
     */
    fun clearStoreItems() {
        storeItems.clear()
        storeItemsByUid.clear()

        rebuildPurchasedUids()
    }

    /**
     * Runs when the manager is garbage-collected.
     */
    protected fun finalize() {
        clearState()
    }

    internal fun getDbBase(): PurchaseStore {
        return dbBase
    }

    fun hasRestoreHistory(): Boolean {
        return getRestoreHistory()
    }


    /**
     * Rebuilds ownedItems and activeItems from scratch, then updates purchasedUids, notifies
     * refreshListener and persists the owned ids.
     */
    fun refreshItems() {
        activeItems.clear()
        ownedItems.clear()

        val db = getDbBase()
        val purchasedItems = db.getPurchases()

        for (item in restoredItems) {
            val uid = item.storedUid
            val upperUid = uid.toUpperCase(Locale.US)
            val si = storeItemsByUid[upperUid]

            if (si != null) {
                // The ids are filled in once, from the first registered item that matches the uid.
                if (item.itemUid.isEmpty()) {
                    item.itemUid = si.itemUid
                    item.itemId = si.itemId
                }

                // Only permanent items are granted from restored uids, each with quantity 1 and
                // the expiry date given by PurchaseStore.
                if (si.itemType == PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM) {
                    val entitlement = ItemEntitlement(item.itemId, 1, PurchaseStore.companion.expiryDate)
                    ownedItems[entitlement.storeItemId] = entitlement
                }
            } else {
                Log.e(TAG, "storedUID : $upperUid is not registered.")
            }
        }

        for (e in purchasedItems) {
            // A database record replaces a restored entry with the same store item id.
            ownedItems[e.storeItemId] = e
        }

        val all = HashMap(this.ownedItems)
        // localItems take priority over owned entries with the same key.
        all.putAll(this.localItems)

        val now = Date()

        for (e in all.values) {
            if (e.expiredDate.after(now)) {
                activeItems[e.storeItemId] = e
            }
        }

        rebuildPurchasedUids()

        refreshListener?.onRefreshed()

        savePurchasedIds()
    }

    /**
     * Must run after activeItems or storeItems change. Otherwise isUidPurchased answers from stale
     * data.
     */
    protected fun rebuildPurchasedUids() {
        purchasedUids.clear()

        for (pid in getActiveItemIds()) {
            val si = storeItems[pid]
            if (si != null) {
                purchasedUids.add(si.itemUid)
                purchasedUids.addAll(si.itemUids)
            }
        }
    }

    /**
     * Posts at most one RequestDispatcher per request. Does nothing while idle.
     */
    fun dispatchRequest() {
        if (requestType != PurchaseManager.RequestType.None) {
            if (!refreshPending) {
                refreshPending = true

                handler.post(RequestDispatcher(this))
            }
        }
    }

    /**
     * Ends the current request and releases the store activity. It throws if requests are still
     * queued.
     */
    fun detach() {
        if (requestQueue.size > 0) {
            throw IllegalStateException("bug")
        }

        requestType = PurchaseManager.RequestType.None
        notifyStoreChanged()

        refreshPending = false
        storeActivity = null
    }

    /**
     * Posted, so it is safe from any thread. Does nothing without a store activity.
     */
    fun refreshView() {
        handler.post { storeActivity?.dismissProgressDialog() }
    }

    fun getPendingPurchase(): PurchaseManager.PendingPurchase? {
        return currentPurchase
    }

    /**
     * Returns the live list, so the store activity can add results to it directly.
     */
    fun getConsumedItems(): ArrayList<PurchaseManager.PurchaseRecord> {
        return consumedItems
    }

    /**
     * Read from the database on every access.
     */
    val storedConsumables: ArrayList<PurchaseManager.PurchaseRecord>
        get() {
            val db = getDbBase()

            return db.getUnconsumedPurchaseItems()
        }

    fun notifyStoreChanged() {
        storeActivity?.updateStoreView()
    }

    /**
     * Stores the owned item ids as a JSON array. For example, one owned id gives paid_user "paid"
     * and none gives "free", written only when StoreKeys.isEnabled.
     */
    protected fun savePurchasedIds() {
        try {
            val json = JSONArray(getOwnedItemIds())
            var value = json.toString()

            PrefStore.putString(application, "purchased_item_ids", value)

            if (PurchaseManager.StoreKeys.isEnabled) {
                val paid_user = if (json.length() > 0) "paid" else "free"
                PrefStore.putString(application, "paid_user", paid_user)
            }
        } catch (e: Exception) {
            Logger.error(TAG, "", e)
        }

    }

    /**
     * Drops the activity reference and calls prepare on the purchase store.
     */
    private fun clearState() {
        activityRef.clear()

        getDbBase().prepare()
    }

    /**
     * Goes through getInstance(), so it throws if no instance has been initialized.
     */
    private fun getRestoreHistory(): Boolean {
        return PurchaseManager.getInstance().application.getSharedPreferences("ssiap", Context.MODE_PRIVATE).getBoolean("restoreHistory", false)
    }

    /**
     * Persisted with apply, so the write completes in the background.
     */
    private fun setRestoreHistory(flag: Boolean) {
        val editor = PurchaseManager.getInstance().application.getSharedPreferences("ssiap", Context.MODE_PRIVATE).edit()
        editor.putBoolean("restoreHistory", flag)
        editor.apply()
    }

    /**
     * The queue must not be empty, because index 0 is read first. refreshPending is reset so the
     * new request can be dispatched.
     */
    private fun processNextRequest() {
        val entry = requestQueue[0]
        requestQueue.removeAt(0)

        val provider = loadStoreImpl()
        // Built on the application, as the remembered activity may be gone; it is started only
        // from that activity below.
        val intent = Intent(application, provider?.getStoreClass(application))

        requestType = entry.first
        requestData = entry.second

        refreshPending = false

        // an attached store activity handles the request, else it is started first
        if (storeActivity != null) {
            dispatchRequest()
        } else {
            // With no remembered Activity, nothing starts and the request stays marked as running.
            val activity = activityRef.get()
            if (activity != null) {
                activity.startActivity(intent)
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    fun getOwnedItemIds(): Set<String> {
        return HashSet(this.ownedItems.keys)
    }

    private fun enqueueRestoreAll() {
        requestQueue.add(Pair(PurchaseManager.RequestType.RestoreAllFromMarket, null))
    }

    /**
     * The provider is cached in the companion, so one instance is shared across calls. A missing
     * implementation class makes check throw IllegalStateException, and reflection errors are
     * wrapped the same way.
     */
    private fun loadStoreImpl(): StoreProvider? {
        if (storeImpl != null) {
            return storeImpl
        }

        var className: String? = null
            try {
                val cls = Class.forName("kr.co.sysavan.ssiap.StoreImplMain")
                className = cls.getName()
            } catch (e: ClassNotFoundException) {
            }

        check(className != null) { "Import sub ssiap_??? library" }

        try {
            val clasz = Class.forName(className)
            val impl = clasz.getConstructor().newInstance()

            storeImpl = impl as StoreProvider
            return storeImpl
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    /**
     * Reads a JSON array of objects with "appid" and "stored_uid", defaulting to "[]". A malformed
     * entry stops parsing, and the entries read before it are kept.
     */
    private fun loadRestoredItems() {
        restoredItems.clear()

        val prefs = PurchaseManager.getInstance().application.getSharedPreferences("ssiap", Context.MODE_PRIVATE)
        val text = prefs.getString("restoreItemsFromSSServer", "[]")

        try {
            val json = JSONArray(text)

            for (i in 0 until json.length()) {
                val item = RestoredItem()
                val info = json.getJSONObject(i)
                val appId = info.getString("appid")
                item.appId = appId
                val uid = info.getString("stored_uid")
                item.storedUid = uid

                restoredItems.add(item)
            }
        } catch (e: JSONException) {
            Log.e(TAG, "", e)
        }

    }

    /**
     * Holds the single manager instance and the cached store provider shared by all calls.
     */
    companion object {
        private val TAG = "PurchaseManager"

        private var storeImpl: StoreProvider? = null

        private var instance: PurchaseManager? = null


        /**
         * Throws UninitializedPropertyAccessException until initialize has run.
         */
        fun getInstance(): PurchaseManager {
            if (instance == null) throw UninitializedPropertyAccessException("instance")
            return instance!!
        }

        /**
         * Creates the manager, messages and restored items only on the first call. Every call
         * syncs purchases and checks the store type, throwing IllegalStateException on a mismatch.
         */
        fun initialize(app: Application, storeType: PurchaseManager.StoreType) {
            if (instance == null) {
                instance = PurchaseManager(app, storeType)
                loadMessages(app)
                getInstance().loadRestoredItems()
            }

            val storeImpl = getInstance().loadStoreImpl()
            if (storeImpl != null) {
                storeImpl.syncPurchases(app)
            }
            check(storeImpl?.getStoreType() == storeType) {
                String.format("Invalid library! ssiap::initialize %s != %s",
                        storeType.name, if (storeImpl != null && storeImpl.getStoreType() != null)
                    storeImpl.getStoreType().name
                else
                    null)
            }
        }


        /**
         * Fills only the messages still empty from app resources, so values assigned beforehand
         * are kept.
         */
        private fun loadMessages(app: Application) {
            if (PurchaseManager.MessageStrings.checkBoughtHistoryMsg.isEmpty()) {
                PurchaseManager.MessageStrings.checkBoughtHistoryMsg = app.getString(R.string.ssiap_check_bought_history)
            }
            if (PurchaseManager.MessageStrings.processingPurchaseMsg.isEmpty()) {
                PurchaseManager.MessageStrings.processingPurchaseMsg = app.getString(R.string.ssiap_processing_purchase)
            }
            if (PurchaseManager.MessageStrings.completePurchaseMsg.isEmpty()) {
                PurchaseManager.MessageStrings.completePurchaseMsg = app.getString(R.string.ssiap_complete_purchase)
            }
            if (PurchaseManager.MessageStrings.canceledPurchaseMsg.isEmpty()) {
                PurchaseManager.MessageStrings.canceledPurchaseMsg = app.getString(R.string.ssiap_canceled_purchase)
            }
            if (PurchaseManager.MessageStrings.alreadyPurchasedMsg.isEmpty()) {
                PurchaseManager.MessageStrings.alreadyPurchasedMsg = app.getString(R.string.ssiap_already_purchased)
            }
            if (PurchaseManager.MessageStrings.restoreSuccessMsg.isEmpty()) {
                PurchaseManager.MessageStrings.restoreSuccessMsg = app.getString(R.string.ssiap_succ_restore)
            }
            if (PurchaseManager.MessageStrings.restoreFailMsg.isEmpty()) {
                PurchaseManager.MessageStrings.restoreFailMsg = app.getString(R.string.ssiap_fail_restore)
            }
            if (PurchaseManager.MessageStrings.networkFailMsg.isEmpty()) {
                PurchaseManager.MessageStrings.networkFailMsg = app.getString(R.string.ssiap_fail_network)
            }
            if (PurchaseManager.MessageStrings.maintenanceFailMsg.isEmpty()) {
                PurchaseManager.MessageStrings.maintenanceFailMsg = app.getString(R.string.ssiap_fail_maintenance)
            }
            if (PurchaseManager.MessageStrings.etcFailMsg.isEmpty()) {
                PurchaseManager.MessageStrings.etcFailMsg = app.getString(R.string.ssiap_fail_etc)
            }
            if (PurchaseManager.MessageStrings.confirmPurchaseMsg.isEmpty()) {
                PurchaseManager.MessageStrings.confirmPurchaseMsg = app.getString(R.string.ssiap_confirm_purchase)
            }
            if (PurchaseManager.MessageStrings.processingConsumeMsg.isEmpty()) {
                PurchaseManager.MessageStrings.processingConsumeMsg = app.getString(R.string.ssiap_processing_consume)
            }
        }


        /**
         * True when the calling thread's looper is the main looper. The entry points use it to
         * decide whether to retry.
         */
        val isMainThread: Boolean
            get() = Looper.getMainLooper() == Looper.myLooper()
    }
}
