// Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
// holds: only the members this library calls. PlayStore beside it plays the store behind it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
