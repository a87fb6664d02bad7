// Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
// holds: only the members this library calls. PlayStore beside it plays the store behind it.
package com.android.billingclient.api;

/** The outcome of one billing call: a BillingClient.BillingResponseCode. */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult(" + responseCode + ")";
    }
}
