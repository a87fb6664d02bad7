/*
 * Bridges in-app purchasing to native game code. Static setters record the Application, the
 * Activity and a GL queue, and initIAP or initializeSSGameIAP configures the shared
 * PurchaseManager for one store. Purchase, product query and restore calls go to PurchaseManager;
 * each listener callback wraps its outcome in a Runnable, and the queue runs it to invoke one of
 * three JNI callbacks, with results coded as enum ordinals. Purchases are deferred through
 * doAfterConsumeAll, which posts to the handler and first consumes any stored Google or Amazon
 * consumables. setApplication has to be called before initialization, or initIAP does not
 * initialize PurchaseManager.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssiap.PurchaseManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 여러 안드로이드 스토어의 인앱 결제를 네이티브 게임 코드에 연결하는 파사드
 */
public final class SSGameIAP {
    /**
     * Single instance that carries the instance getters and setters below; all of them read or
     * write the static fields.
     */
    public static final SSGameIAP INSTANCE = new SSGameIAP();
    private SSGameIAP() {}

    /**
     * Holds the chosen store type; the factory methods also write keys into the shared
     * PurchaseManager.StoreKeys, so the keys of the last Config created are the ones in effect.
     */
    public static final class Config {
        public static final Companion Companion = new Companion();

        private PurchaseManager.StoreType store;

        private Config(PurchaseManager.StoreType store) {
            this.store = store;
        }

        /**
         * Static shortcuts delegate to Companion so Java callers need no Companion reference.
         */
        public static Config createForGoogle(String googlePublicKey) {
            return Companion.createForGoogle(googlePublicKey);
        }

        public static Config createForAmazon() {
            return Companion.createForAmazon();
        }

        public static Config createForAlipay() {
            return Companion.createForAlipay();
        }

        public static Config createForXiaomi(String appid, String appkey) {
            return Companion.createForXiaomi(appid, appkey);
        }

        public final PurchaseManager.StoreType getStore() {
            return store;
        }

        /**
         * Intrinsics throws on null here because initializeSSGameIAP hands the store straight to
         * initIAP.
         */
        public final void setStore(PurchaseManager.StoreType store) {
            Intrinsics.checkParameterIsNotNull(store, "<set-?>");
            this.store = store;
        }

        public static final class Companion {
            private Companion() {}

            public Config createForGoogle(String googlePublicKey) {
                Intrinsics.checkParameterIsNotNull(googlePublicKey, "googlePublicKey");
                Config config = new Config(PurchaseManager.StoreType.GoogleStoreV3);
                // The public key is written to storeVersion. initializeSSGameIAP later passes an
                // empty key, and initIAP skips empty keys, so this value survives initialization.
                PurchaseManager.StoreKeys.storeVersion = googlePublicKey;
                return config;
            }

            public Config createForAmazon() {
                Config config = new Config(PurchaseManager.StoreType.AmazonStore);
                // 아마존은 별도의 값이 필요없음
                return config;
            }

            public Config createForAlipay() {
                Config config = new Config(PurchaseManager.StoreType.Alipay);
                return config;
            }

            public Config createForXiaomi(String appid, String appkey) {
                Intrinsics.checkParameterIsNotNull(appid, "appid");
                Intrinsics.checkParameterIsNotNull(appkey, "appkey");
                Config config = new Config(PurchaseManager.StoreType.Xiaomi);
                // appid goes to userKey and appkey to userKeyAlt on the shared StoreKeys.
                PurchaseManager.StoreKeys.userKey = appid;
                PurchaseManager.StoreKeys.userKeyAlt = appkey;
                return config;
            }
        }
    }

    /**
     * Set by setActivity or setAct; it is handed to PurchaseManager only if it is already present
     * when initIAP runs.
     */
    private static Activity act;
    private static Application app;

    /**
     * Null until initIAP runs; the purchase, query and restore entry points treat null as not
     * initialized.
     */
    private static PurchaseManager.StoreType publishingStore;
    /**
     * Queue that result Runnables run through before the native callbacks fire; a result whose
     * delivery checks for null is not reported while this is unset.
     */
    private static CommonGLQueueMessage commonQueueMessage;
    /**
     * Validation payload passed to each purchaseItem3 call and exposed as a string by
     * getPurchaseValidationJson.
     */
    static private JSONObject extraData = new JSONObject();
    /**
     * Bound to the main looper, so doAfterConsumeAll actions start on the main thread unless
     * setHandler replaces it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void setActivity( Activity activity ) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        act = activity;
    }

    /**
     * Must come before initIAP; without an Application, initIAP records the store but does not
     * initialize PurchaseManager.
     */
    public static void setApplication( Application application ) {
        app = application;
    }

    public static void setQueueMessage( CommonGLQueueMessage q ) {
        Intrinsics.checkParameterIsNotNull(q, "q");
        commonQueueMessage = q;
    }

    /**
     * Uses the Google store when no store type is given.
     */
    public static void initIAP(String publicKey) {
        Intrinsics.checkParameterIsNotNull(publicKey, "publicKey");
        initIAP(publicKey, PurchaseManager.StoreType.GoogleStoreV3);
    }

    public static void initIAP(String publicKey, PurchaseManager.StoreType storeType) {
        Intrinsics.checkParameterIsNotNull(publicKey, "publicKey");
        Intrinsics.checkParameterIsNotNull(storeType, "publishingStore");
        // Every initialization turns off logging and server check, overriding earlier StoreKeys
        // values.
        PurchaseManager.StoreKeys.useLogging = false;
        PurchaseManager.StoreKeys.useServerCheck = false;
        // An empty key leaves storeVersion as it was set earlier, for example by
        // Config.createForGoogle.
        if(TextUtils.isEmpty(publicKey) == false) {
            PurchaseManager.StoreKeys.storeVersion = publicKey;
        }

        // Recorded before the Application check, so publishingStore becomes non-null even when
        // PurchaseManager was not initialized.
        publishingStore = storeType;

        if (app != null ) {
            PurchaseManager.Companion.initialize(app, storeType);

            if(act != null) {
                PurchaseManager.Companion.getInstance().setActivity(act);
            }

            // Starts from an empty item list; purchaseItemInternal registers each item when it is
            // bought.
            PurchaseManager.Companion.getInstance().clearStoreItems();
        }
    }

    /**
     * Config-based entry point: passes an empty key so the keys already written by the Config
     * factory are kept.
     */
    public static void initializeSSGameIAP(Config config) {
        Intrinsics.checkParameterIsNotNull(config, "config");
        initIAP("", config.getStore());
    }

    /**
     * Posts to the handler. For Google or Amazon with stored consumables, it consumes them and
     * runs action from the consume callback; in every other case action runs directly in the
     * posted Runnable.
     */
    private static void doAfterConsumeAll(
            final Runnable action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if( publishingStore == PurchaseManager.StoreType.GoogleStoreV3 ||
                        publishingStore == PurchaseManager.StoreType.AmazonStore ) {
                    ArrayList<PurchaseManager.PurchaseRecord> previousConsumables =
                            PurchaseManager.Companion.getInstance().getStoredConsumables();

                    if( previousConsumables.isEmpty() == false ) {
                        PurchaseManager.Companion.getInstance().consumeItems(previousConsumables,
                                new PurchaseManager.ConsumeListener() {

                                    @Override
                                    public boolean onCompleteConsumeItem(
                                            boolean bSuccess,
                                            Collection<PurchaseManager.PurchaseRecord> consumedItems,
                                            Collection<PurchaseManager.PurchaseRecord>  input) {
                                        Intrinsics.checkParameterIsNotNull(consumedItems, "consumedItems");
                                        Intrinsics.checkParameterIsNotNull(input, "input");

                                        // Runs regardless of bSuccess, so a consume failure does
                                        // not block the deferred purchase or report.
                                        action.run();
                                        return true;
                                    }
                                });

                        // This return keeps action from running twice, because the consume
                        // callback runs it instead.
                        return;
                    }
                }

                action.run();
            }
        });
    }

    public static void consumePrevItems(String productId, String title, String price, int itemType) {
        Intrinsics.checkParameterIsNotNull(productId, "productId");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(price, "price");
    }

    /**
     * 아이템 구매 검증데이터 전송용
     */
    public static String getPurchaseValidationJson()
    {
        // An empty object yields an empty string rather than "{}".
        if( extraData.length() == 0 ) { return ""; }
        return extraData.toString();
    }

    /**
     * Always returns true; the outcome arrives later through SSGameIAP_PurchaseProductResult,
     * after the stored-consumable pass.
     */
    public static boolean purchaseItem(final String productId, final String title, final String price, final int itemType) {
        Intrinsics.checkParameterIsNotNull(productId, "productId");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(price, "price");
        doAfterConsumeAll(new Runnable() {
            @Override
            public void run() {
                purchaseItemInternal(productId, title, price, itemType);
            }
        });
        return true;
    }

    /**
     * Maps itemType to a PurchaseManager item type, registers the item and starts purchaseItem3.
     * Returns false and queues a Failed result when the store is uninitialized or itemType is
     * unmapped.
     */
    public static boolean purchaseItemInternal(final String productId, final String title, final String price, final int itemType) {
        Intrinsics.checkParameterIsNotNull(productId, "productId");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(price, "price");

        if (publishingStore == null) {
            // 초기화되지 않은 상태에서는 구매 실패를 반환한다.

            Runnable failedRunnable = new Runnable() {
                @Override
                public void run() {
                    SSGameIAP_PurchaseProductResult(productId,SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                }
            };
            // Without a queue the failure is not reported to native code.
            if( commonQueueMessage != null ) {
                commonQueueMessage.run(failedRunnable);
            }
            return false;
        }

        // Ordinal mapping: 1 (Consumable) becomes COUNTABLE_ITEM and 2 (NonConsumable) becomes
        // SINGLE_PERMANENCY_ITEM. 0 or any other value gets null and falls through to the failure
        // report below.
        Hashtable<Integer, PurchaseManager.ItemType> itemTypes = new Hashtable<Integer, PurchaseManager.ItemType>();
        itemTypes.put(SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal(), PurchaseManager.ItemType.COUNTABLE_ITEM);
        itemTypes.put(SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal(), PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM);

        PurchaseManager.ItemType type = itemTypes.get(itemType);
        if( type != null ) {
            // productId fills both identifier arguments of StoreItem.
            PurchaseManager.StoreItem storeItem = new PurchaseManager.StoreItem(productId, productId, title, price, type);

            PurchaseManager.Companion.getInstance().registerStoreItem(storeItem);

            PurchaseManager.Companion.getInstance().purchaseItem3(productId,
                    new PurchaseManager.ProcessListener() {
                        @Override
                        public boolean onCompleteStoreProcess(PurchaseManager.ResultCode resultCode) {
                            Intrinsics.checkParameterIsNotNull(resultCode, "result");

                            PurchaseManager.Companion.getInstance().refreshView();

                            Runnable resultRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // An already-owned non-consumable counts as purchased. For
                                    // example, itemType 2 with ERROR_PURCHASED_ALREADY reports
                                    // Purchased, while itemType 1 with the same code reports
                                    // Failed.
                                    if (resultCode == PurchaseManager.ResultCode.SUCCESS
                                            || ( itemType == SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal()
                                                && resultCode == PurchaseManager.ResultCode.ERROR_PURCHASED_ALREADY ) ) {
                                        // Runs the stored-consumable pass again before reporting
                                        // Purchased, so the report waits for that consumption.
                                        doAfterConsumeAll(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This runs from the handler, so the result is
                                                // routed back through the queue before the native
                                                // call.
                                                CommonGLQueueMessage q = SSGameIAP.INSTANCE.getCommonQueueMessage();
                                                if( q != null ) {
                                                    q.run(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal());
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                    }
                                    else if( resultCode == PurchaseManager.ResultCode.ERROR_PURCHASE_CANCEL ) {
                                        // Cancel maps to None (ordinal 0), which lets native code
                                        // tell it apart from Failed (3).
                                        SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal());
                                    } else {
                                        SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                                    }
                                }
                            };

                            // The whole decision above runs on the queue; if no queue is set,
                            // nothing is reported for this purchase.
                            CommonGLQueueMessage q = SSGameIAP.INSTANCE.getCommonQueueMessage();
                            if( q != null ) {
                                q.run(resultRunnable);
                            }

                            return false;
                        }
                    }

                    ,new JSONObject()
                    ,extraData);
            return true;
        }

        // Reached only when itemType has no mapping.
        if( commonQueueMessage != null ) {
            commonQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                }
            });
        }
        return false;
    }

    /**
     * 상품 정보 쿼리
     * @param storeItemIdsJson 스토어 상품 id 들의 JSON 배열
     */
    public static void requestProducts(String storeItemIdsJson) {
        Intrinsics.checkParameterIsNotNull(storeItemIdsJson, "storeItemIdsJson");

        // When uninitialized, this returns with no native callback at all, unlike purchase and
        // restore, which report failure.
        if (publishingStore == null) {
            // 초기화 실패하여 purchase manager 자체가 없는 상태에서는  product 정보를 반환하지 않는다.
            return;
        }

        try {
            // Expects a JSON array of strings, e.g. ["gem_10","gem_50"]. Malformed input throws,
            // the catch below logs it, and nothing is reported.
            JSONArray itemIdArray = new JSONArray(storeItemIdsJson);
            ArrayList storeSpecificItemIds = new ArrayList<String>();
            int len = itemIdArray.length();
            for( int index = 0 ; index < len ; index++ ) {
                storeSpecificItemIds.add(itemIdArray.getString(index));
            }

            PurchaseManager.Companion.getInstance().queryStoreItemInfo(storeSpecificItemIds,
                    new PurchaseManager.QueryListener() {
                        @Override
                        public void onCompleteQueryStoreItemInfo(boolean success, Map<String, PurchaseManager.ItemPrice> itemPrices) {

                            // A failed query or a null price entry produces no callback; each
                            // priced item produces one SSGameIAP_ProductInfoResult call.
                            Runnable resultRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        if( itemPrices != null ) {
                                            for( String key : itemPrices.keySet() )
                                            {
                                                PurchaseManager.ItemPrice price = itemPrices.get(key);
                                                if( price != null )
                                                {
                                                    // Stays empty when micros are missing or
                                                    // unparseable.
                                                    String amount = "";
                                                    try {
                                                        // Converts micros to units: "1990000" / 1000000.0 =
                                                        // 1.99, formatted as "1.99". Locale.US keeps '.' as
                                                        // the decimal separator whatever the device locale.
                                                        if(price.getItemPriceAmountMicros().length() > 0) {
                                                            double ppc = Double.parseDouble(price.getItemPriceAmountMicros()) / 1000000.0;
                                                            amount = String.format(Locale.US, "%.2f", ppc);
                                                            Intrinsics.checkExpressionValueIsNotNull(amount, "java.lang.String.format(locale, format, *args)");
                                                        }
                                                    }
                                                    catch (NumberFormatException e) {
                                                        // ignore if item price micros is not a valid number
                                                        Log.e("SSGameIAP", "", e );
                                                    }

                                                    String currency = "";
                                                    if( TextUtils.isEmpty(price.getItemPriceCurrencyCode()) == false ) {
                                                        currency = price.getItemPriceCurrencyCode();
                                                    }

                                                    // The country comes from the device default locale,
                                                    // not from the store.
                                                    String countryCode = Locale.getDefault().getCountry();
                                                    // itemPrice is passed unchanged as the display
                                                    // price, next to the numeric amount.
                                                    SSGameIAP_ProductInfoResult(key, price.getItemName(), price.itemPrice, amount, currency, "" + countryCode);
                                                }
                                            }
                                        }
                                    }
                                }
                            };

                            CommonGLQueueMessage q = SSGameIAP.INSTANCE.getCommonQueueMessage();
                            if( q != null ) {
                                q.run(resultRunnable);
                            }

                        }
                    });

        } catch (Exception e) {
            Log.e("SSGameIAP", "", e );
        }

    }

    /**
     * Reports restored item IDs to native code as a JSON array string through
     * SSGameIAP_RestoreProductResult.
     */
    public static void restoreNonConsumableItems() {
        if (publishingStore == null) {
            // When uninitialized, this queues the shared failure Runnable, which reports "[]" with
            // Failed.
            commonQueueMessage.run(RestoreFailedRunnable.INSTANCE);
            return;
        }

        PurchaseManager.Companion.getInstance().restorePurchases(new PurchaseManager.ProcessListener() {
            @Override
            public boolean onCompleteStoreProcess(PurchaseManager.ResultCode resultCode) {
                Intrinsics.checkParameterIsNotNull(resultCode, "result");
                PurchaseManager.Companion.getInstance().refreshView();

                // IDs are collected inside the store callback, before queuing, and the result
                // Runnable captures them.
                final JSONArray json = new JSONArray();
                // SUCCESS_BUT_NO_PURCHASED_ITEM also counts as success; active IDs "a" and "b"
                // become ["a","b"], and other codes send "[]" with Failed.
                if( resultCode == PurchaseManager.ResultCode.SUCCESS
                        || resultCode == PurchaseManager.ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM ) {
                   Set<String> itemList = PurchaseManager.Companion.getInstance().getActiveItemIds();
                   for( String id : itemList ) {
                       json.put(id);
                   }
                }

                Runnable resultRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(resultCode == PurchaseManager.ResultCode.SUCCESS || resultCode == PurchaseManager.ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM)
                        {
                            SSGameIAP_RestoreProductResult(json.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
                        }
                        else
                        {
                            SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                        }
                    }
                };

                CommonGLQueueMessage q = SSGameIAP.INSTANCE.getCommonQueueMessage();
                if( q != null ) {
                    q.run(resultRunnable);
                }

                return false;
            }
        });
    }

    /**
     * Ordinals are the integer codes native code receives (None 0, Purchased 1, Restored 2, Failed
     * 3, FailedByHack 4); reordering the constants changes those values.
     */
    public enum SSGameIAPPurchaseType {
        PurchaseTypeNone,
        PurchaseTypePurchased,
        PurchaseTypeRestored,
        PurchaseTypeFailed,
        PurchaseTypeFailedByHack;
    }

    /**
     * IAPItem[type] : Number
     * 0 : 그외
     * 1 : 소모성
     * 2 : 비소모성
     */
    public enum SSGameIAPItemType {
        /**
         * None (0) has no mapping in purchaseItemInternal, so purchasing with it reports Failed.
         */
        SSGameIAPItemTypeNone,
        SSGameIAPItemTypeConsumable,
        SSGameIAPItemTypeNonConsumable
    }

    public final JSONObject getExtraData() {
        return extraData;
    }

    /**
     * Replaces the object used by later purchases and by getPurchaseValidationJson.
     */
    public final void setExtraData(JSONObject extraData) {
        Intrinsics.checkParameterIsNotNull(extraData, "<set-?>");
        SSGameIAP.extraData = extraData;
    }

    public final Handler getHandler() {
        return handler;
    }

    /**
     * A replacement handler changes the thread that doAfterConsumeAll actions start on.
     */
    public final void setHandler(Handler handler) {
        Intrinsics.checkParameterIsNotNull(handler, "<set-?>");
        SSGameIAP.handler = handler;
    }

    public final Activity getAct() {
        return act;
    }

    /**
     * Unlike setActivity, this accepts null.
     */
    public final void setAct(Activity activity) {
        act = activity;
    }

    public final Application getApp() {
        return app;
    }

    public final void setApp(Application application) {
        app = application;
    }

    public final PurchaseManager.StoreType getPublishingStore() {
        return publishingStore;
    }

    /**
     * Setting null makes purchase, query and restore behave as uninitialized.
     */
    public final void setPublishingStore(PurchaseManager.StoreType storeType) {
        publishingStore = storeType;
    }

    public final CommonGLQueueMessage getCommonQueueMessage() {
        return commonQueueMessage;
    }

    public final void setCommonQueueMessage(CommonGLQueueMessage commonGLQueueMessage) {
        commonQueueMessage = commonGLQueueMessage;
    }

    /**
     * Implemented in native code through JNI; type is an SSGameIAPPurchaseType ordinal.
     */
    public static final native void SSGameIAP_PurchaseProductResult(String id, int type);
    /**
     * ids is a JSON array string of product IDs, "[]" on failure.
     */
    public static final native void SSGameIAP_RestoreProductResult(String ids, int type);
    /**
     * amount is the two-decimal value derived from micros, or empty; countryCode is the device
     * locale's country.
     */
    public static final native void SSGameIAP_ProductInfoResult(String storeItemId, String name, String price, String amount, String currency, String countryCode);
}
