/*
 * Configures the Google Play v3 store for the purchase module: its store type, the activity class
 * to launch, a SQLite-backed purchase store, and purchase syncing. getStoreClass uses a unified
 * store activity when UnifiedStoreResolver finds one and otherwise falls back to GoogleStoreV3.
 * syncPurchases turns every stored purchase into a JSON array and logs it through PurchaseManager.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import kr.co.sysavan.ssiap.impl.PurchaseStore;
import kr.co.sysavan.ssiap.impl.SqlitePurchaseStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreImplMain extends Activity implements StoreProvider {
    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * Builds one object per stored purchase, holding its signature and its market payload; if
         * a put throws, that purchase is logged and left out while the loop goes on with the
         * others.
         */
        public final void exportPurchases(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            JSONArray purchases = new JSONArray();
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
            for (PurchaseManager.PurchaseData purchaseData : new SqlitePurchaseStore(applicationContext).getPurchasedItems()) {
                JSONObject entry = new JSONObject();
                try {
                    entry.put("INAPP_DATA_SIGNATURE", purchaseData.getSignatureData());
                    entry.put("INAPP_PURCHASE_DATA", purchaseData.getMarketPayloadData());
                    purchases.put(entry);
                } catch (Exception e) {
                    Log.e("PurchaseManager", "", e);
                }
            }
            // The array is logged under the "googleplay_iab_v3" event name even when it is empty.
            PurchaseManager.Companion.getInstance().logEvent("googleplay_iab_v3", purchases);
        }
    }

    @Override
    public PurchaseManager.StoreType getStoreType() {
        return PurchaseManager.StoreType.GoogleStoreV3;
    }

    @Override
    public Class<?> getStoreClass(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Class<?> unifiedStoreClass = UnifiedStoreResolver.resolveStoreClass(context);
        // A null result means no single unified store activity could be resolved and loaded, so
        // the Google Play v3 activity is used instead.
        return unifiedStoreClass == null ? GoogleStoreV3.class : unifiedStoreClass;
    }

    @Override
    public PurchaseStore createStore(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
        // Uses the application context, which lives as long as the app rather than as long as the
        // calling activity.
        return new SqlitePurchaseStore(applicationContext);
    }

    @Override
    public void syncPurchases(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Companion.exportPurchases(context);
    }
}
