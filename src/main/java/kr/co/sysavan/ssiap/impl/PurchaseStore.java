/*
 * Base for purchase storage: subclasses must supply prepare and getPurchases, while
 * getUnconsumedPurchaseItems throws IllegalStateException unless a subclass overrides it. The
 * companion exposes one shared expiry Date, which SqlitePurchaseStore attaches to each
 * entitlement.
 */
package kr.co.sysavan.ssiap.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager;

public abstract class PurchaseStore {
    public abstract void prepare();

    abstract public Collection<PurchaseManager.ItemEntitlement> getPurchases();

    public ArrayList<PurchaseManager.PurchaseRecord> getUnconsumedPurchaseItems() {
        throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
    }

    public static final Companion companion = new Companion();

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final Date expiryDate = new Date(3000, 12, 31);

    public static final class Companion {
        public Date getExpiryDate() {
            return PurchaseStore.expiryDate;
        }
    }
}
