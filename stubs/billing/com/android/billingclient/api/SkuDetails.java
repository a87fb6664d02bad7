// Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
// holds: only the members this library calls. PlayStore beside it plays the store behind it.
package com.android.billingclient.api;

/** One product of the store's catalogue, as a query returns it. */
public final class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    /** The price as shown to the player, e.g. "$1.99". */
    public String getPrice() {
        return price;
    }

    /** The price in millionths of the currency unit: 1990000 for 1.99. */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
