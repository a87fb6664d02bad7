package kr.co.sysavan.ssiap.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */
final public class Inventory {
    /**
     * Both maps are keyed by SKU, so each SKU holds at most one entry.
     */
    private Map<String, SkuDetails> skuDetails;
    private Map<String, PurchaseInfo> purchaseMap;

    public Inventory() {
        skuDetails = new HashMap<String, SkuDetails>();
        purchaseMap = new HashMap<String, PurchaseInfo>();
    }

    /**
     * Returns the listing details for an in-app product. This method may
     * return null if the requested product was not found in the inventory response.
     *
     * @param sku The product ID to retrieve details for.
     * @return The details or {@code null} if not available.
     */
    public SkuDetails getSkuDetails(String sku) {
        // Returns null when the SKU was never added.
        return skuDetails.get(sku);
    }

    /**
     * Returns the purchase information for a given product,
     *
     * @param sku SKU of the item to get information for.
     * @return The purchase information or {@code null} if there is none.
     */
    public PurchaseInfo getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Returns a list of all purchases.
     */
    public List<PurchaseInfo> getAllPurchases() {
        // Returns a new list, so changes to it do not touch the inventory. The order follows the
        // HashMap and is not defined.
        return new ArrayList<PurchaseInfo>(purchaseMap.values());
    }

    public void addSkuDetails(SkuDetails d) {
        // Details added later for the same SKU replace the earlier ones.
        skuDetails.put(d.getSku(), d);
    }

    /**
     * A purchase that covers several SKUs is stored once per SKU. Each PurchaseInfo shares the
     * same Purchase object. A later purchase for the same SKU replaces the earlier entry.
     */
    public void addPurchase(String itemType, Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            purchaseMap.put(sku, new PurchaseInfo(itemType, sku, purchase));
        }
    }

}
