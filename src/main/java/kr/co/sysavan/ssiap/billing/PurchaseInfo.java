/*
 * Copies one product's share of a Play Billing Purchase into plain fields. The constructor reads
 * order id, package, time, quantity, payload, token, state, renewal flag, signature and raw JSON
 * from the Purchase once, and the getters return those fields. Each instance covers a single SKU,
 * so Inventory.addPurchase builds one instance per SKU of a Purchase, and all of them hold that
 * same Purchase object.
 */
package kr.co.sysavan.ssiap.billing;

import com.android.billingclient.api.Purchase;

/**
 * Represents an in-app billing purchase.
 */
final public class PurchaseInfo {
    /**
     * itemType and sku come from the caller, not from the Purchase; sku is the one product this
     * instance stands for.
     */
    private String itemType;
    private String sku;
    private Purchase purchaseData;

    private String orderId;
    private String packageName;

    private long purchaseTime;      // 구매 요청 완료 시간.
    private int purchaseState;      // 구매 상태 정보
    private int quantity;
    private boolean autoRenewing;

    private String developerPayload;
    private String purchaseToken;

    private String signature;
    private String originalJson;

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }

    public long getPurchaseTime() { return purchaseTime; }
    public int getQuantity() { return quantity; }

    public String getDeveloperPayload() { return developerPayload; }
    public String getPurchaseToken() { return purchaseToken; }
    public String getSignature() { return signature; }
    public String getOriginalJson() { return originalJson; }

    /**
     * Each getter returns a field filled in here, while toString is the only member that reads
     * purchaseData again.
     */
    public PurchaseInfo(String itemType, String sku, Purchase purchase) {
        this.orderId = "";
        this.packageName = "";
        this.developerPayload = "";
        this.purchaseToken = "";
        this.signature = "";
        this.originalJson = "";

        this.itemType = itemType;
        this.sku = sku;
        this.purchaseData = purchase;

        this.orderId = purchaseData.getOrderId();
        this.packageName = purchaseData.getPackageName();
        this.purchaseTime = purchaseData.getPurchaseTime();
        this.quantity = purchaseData.getQuantity();

        this.developerPayload = purchaseData.getDeveloperPayload();
        this.purchaseToken = purchaseData.getPurchaseToken();

        this.purchaseState = purchaseData.getPurchaseState();
        this.autoRenewing = purchaseData.isAutoRenewing();
        this.signature = purchaseData.getSignature();

        this.originalJson = purchaseData.getOriginalJson();
    }

    @Override
    public String toString() {
        // Prints the item type followed by the Purchase object's own toString text.
        return "PurchaseInfo(type:" + itemType + "):" + purchaseData;
    }
}
