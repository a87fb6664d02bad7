/*
 * Contract for a purchase backend: its store type, activity class, purchase store and purchase
 * sync.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;

import kr.co.sysavan.ssiap.impl.PurchaseStore;

public interface StoreProvider {
    PurchaseStore createStore(Context context);

    Class<?> getStoreClass(Context context);

    PurchaseManager.StoreType getStoreType();

    void syncPurchases(Context context);
}
