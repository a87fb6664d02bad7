// Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
// holds: this class plays the store behind the BillingClient, in memory, for every client of the
// process.
package com.android.billingclient.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store: a catalogue of in-app products and the purchases the player owns. It starts unpaid:
 * a purchase flow ends without payment, as when the player closes the payment sheet. Nothing here
 * switches it to paid: only test code does, by handing signingKey the key that signs each purchase
 * (SSGameIAPTest.payWith); the app checks that signature against the public key it was given.
 */
public final class PlayStore {
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static PrivateKey signingKey;
    private static int orders;

    private PlayStore() {}

    /** Puts a product in the catalogue, as the developer does in the store's console. */
    public static synchronized void addProduct(String sku, String title, String price, long priceAmountMicros,
                                               String currencyCode) {
        catalogue.put(sku, new SkuDetails(sku, title, price, priceAmountMicros, currencyCode));
    }

    /** An empty catalogue, no purchases, unpaid. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        signingKey = null;
    }

    /**
     * Records that the player owns sku, as a purchase does (also one made earlier, elsewhere),
     * signed when a key has been handed over.
     */
    public static synchronized Purchase own(String packageName, String sku) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orders))
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray().put(sku))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 1)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("autoRenewing", false)
                    .put("developerPayload", "")
                    .toString();
            String signature = "";
            if (signingKey != null) {
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(signingKey);
                signer.update(json.getBytes(StandardCharsets.UTF_8));
                signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            }
            Purchase purchase = new Purchase(json, signature);
            owned.add(purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized boolean isPaid() {
        return signingKey != null;
    }

    static synchronized List<SkuDetails> products(List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.add(catalogue.get(sku));
            }
        }
        return found;
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    static synchronized boolean owns(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    static synchronized boolean isOwnedToken(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return true;
            }
        }
        return false;
    }

    /** A consumed purchase is no longer owned, so its product can be bought again. */
    static synchronized boolean consume(String purchaseToken) {
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
