/*
 * Keeps a local SQLite record of purchases in two tables: history holds one row per order id with
 * its state, product, time, payloads and signature, and purchased holds, per product, the count of
 * history rows whose state is PURCHASED. recordPurchase and consume change history first and then
 * recount that product into purchased. Readers either list purchased rows as entitlements, list
 * PURCHASED history rows as purchase data, or filter those down to countable items known to
 * PurchaseManager. The database is opened writable in the constructor and kept open for the
 * object's life.
 */
package kr.co.sysavan.ssiap.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.billing.Purchases.PurchaseState;
import kr.co.sysavan.sspatcher.Logger;

/**
 * Stores the purchase history and the purchased item quantities in SQLite.
 *
 */
final public class SqlitePurchaseStore extends PurchaseStore {

    /**
     * Creates and upgrades the purchase database.
     */
    private final class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Database version 3: opening an older file runs onUpgrade, and a file that does not exist
         * yet runs onCreate.
         */
        public DatabaseHelper(Context context) {
            super(context, "ssiapforgoogle.db", null, 3);
        }

        /**
         * Creates the version 3 layout directly, marketPayload and signature included, so a new
         * file needs no upgrade steps.
         */
        private void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, " +
                    "marketPayload TEXT DEFAULT '', signature TEXT DEFAULT '', purchaseTime INTEGER)");
            db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, quantity INTEGER)");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps are cumulative: a version 1 file gets both ALTERs in order, a version 2 file
            // only the signature column. DEFAULT '' gives existing rows an empty string rather
            // than null.
            if (oldVersion < 2) {
                String msg = String.format(Locale.US, "db upgrade %d->%d", oldVersion, 2);
                Logger.log("DBForGoogleV3", msg);
                db.execSQL("ALTER TABLE history ADD COLUMN marketPayload TEXT DEFAULT '' ");
            }
            if (oldVersion < 3) {
                String msg = String.format(Locale.US, "db upgrade %d->%d", oldVersion, 3);
                Logger.log("DBForGoogleV3", msg);
                db.execSQL("ALTER TABLE history ADD COLUMN signature TEXT DEFAULT '' ");
            }
        }
    }

    /**
     * Opened once in the constructor; every method below uses this handle directly.
     */
    private final DatabaseHelper databaseHelper;
    private final SQLiteDatabase db;

    public static final Companion companion2 = new Companion();

    /**
     * Readers fetch columns by index, so this order matters: state is index 2, and
     * developerPayload, marketPayload and signature are 4, 5 and 6.
     */
    private static final String[] HISTORY_COLUMNS = new String[] {
            "_id", "productId", "state", "purchaseTime", "developerPayload", "marketPayload", "signature"
    };
    private static final String[] PURCHASED_COLUMNS = new String[] {"_id", "quantity" };

    /**
     * getWritableDatabase creates or upgrades the file during this call, so building a store does
     * disk work.
     */
    public SqlitePurchaseStore(Context context) {
        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getWritableDatabase();
    }

    private void deleteHistory(String orderId) {
        db.delete("history", "_id=?", new String[] { orderId });
    }

    /**
     * replace makes a second save with the same order id overwrite the row rather than add one.
     * The state is stored as its enum ordinal, which fromIndex reads back.
     */
    private void saveHistory(String orderId,
                             String productId, PurchaseState purchaseState, long purchaseTime,
                             String developerPayload, String marketPayload, String signature) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", orderId);
        contentValues.put("productId", productId);
        contentValues.put("state", purchaseState.ordinal());
        contentValues.put("purchaseTime", purchaseTime);
        contentValues.put("developerPayload", developerPayload);
        contentValues.put("marketPayload", marketPayload);
        contentValues.put("signature", signature);

        db.replace("history", null, contentValues);
    }

    private Cursor queryPurchased() {
        return db.query("purchased", PURCHASED_COLUMNS, null, null, null, null, null);
    }

    /**
     * A zero count deletes the row rather than storing 0, so getPurchases reports only products
     * with at least one purchase.
     */
    private void savePurchased(String id, int quantity) {
        if (quantity == 0) {
            db.delete("purchased", "_id=?", new String[] { id });
        }
        else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", id);
            contentValues.put("quantity", quantity);
            db.replace("purchased", null, contentValues);
        }
    }

    /**
     * Returns the recounted PURCHASED rows for productId; for example two PURCHASED orders plus
     * one REFUNDED order give 2. synchronized keeps this save and recount from interleaving with
     * another recordPurchase or consume on the same store.
     */
    public synchronized int recordPurchase(String orderId,
                                 String productId, PurchaseState purchaseState, long purchaseTime,
                                 String developerPayload, String marketPayload, String signature) {
            saveHistory(orderId, productId, purchaseState, purchaseTime, developerPayload, marketPayload, signature);
            int quantity = 0;
            {
                // 이미 구매한 것들을 업데이트.
                final Cursor historyCursor = db.query("history", HISTORY_COLUMNS, "productId=?", new String[]{productId}, null, null, null, null);
                if (historyCursor != null) {
                    try {
                        while (historyCursor.moveToNext()) {
                            int state = historyCursor.getInt(2);
                            if (PurchaseState.Companion.fromIndex(state) == PurchaseState.PURCHASED) {
                                quantity++;
                            }
                        }

                        // An exception while counting or saving is caught below, so the history
                        // row stays saved and the count reached so far is returned.
                        savePurchased(productId, quantity);
                    } catch (Exception e) {
                        // skip..
                    } finally {
                        historyCursor.close();
                    }
                }
            }

            return quantity;
    }

    public synchronized void consume(String orderId, String productId) {
            // Removes the order's history row outright, so the recount below drops it from
            // purchased; an unknown order id deletes nothing and only refreshes the count.
            deleteHistory(orderId);
            int quantity = 0;
            {
                // 이미 구매한 것들을 업데이트.
                final Cursor historyCursor = db.query("history", HISTORY_COLUMNS, "productId=?", new String[]{productId}, null, null, null, null);
                if (historyCursor != null) {
                    try {
                        while (historyCursor.moveToNext()) {
                            int state = historyCursor.getInt(2);
                            if (PurchaseState.Companion.fromIndex(state) == PurchaseState.PURCHASED) {
                                quantity++;
                            }
                        }

                        // Unlike recordPurchase there is no catch here, so a failure reaches the
                        // caller after the cursor is closed.
                        savePurchased(productId, quantity);
                    } finally {
                        historyCursor.close();
                    }
                }
            }
    }

    /**
     * Empties both tables; purchased needs no recount because history is emptied with it. Not
     * synchronized, unlike recordPurchase and consume.
     */
    public void clear() {
        db.delete("history", null, null);
        db.delete("purchased", null, null);
    }

    @Override
    public void prepare() {
        // Nothing to do, since the constructor already opened the database.
        ;
    }

    /**
     * Builds one PurchaseData per history row in PURCHASED state from order id, product id,
     * developer payload, market payload and signature; canceled, refunded and unknown states are
     * skipped.
     */
    public Collection<PurchaseManager.PurchaseData> getPurchasedItems() {
        final ArrayList<PurchaseManager.PurchaseData> items = new ArrayList<>();
        final Cursor historyCursor = db.query("history", HISTORY_COLUMNS, null, null, null, null, null);
        while (historyCursor.moveToNext()) {
            final int state = historyCursor.getInt(2);
            if (PurchaseState.Companion.fromIndex(state) == PurchaseState.PURCHASED) {

                items.add(new PurchaseManager.PurchaseData(historyCursor.getString(0), historyCursor.getString(1),
                        historyCursor.getString(4),
                        historyCursor.getString(5),
                        historyCursor.getString(6)));
            }
        }
        historyCursor.close();

        return items;
    }

    @Override
    public Collection<PurchaseManager.ItemEntitlement> getPurchases() {
        final ArrayList<PurchaseManager.ItemEntitlement> entitlements = new ArrayList<>();
        final Cursor cursor = queryPurchased();
        while (cursor.moveToNext()) {
            final String itemId = cursor.getString(0);
            final int quantity = cursor.getInt(1);
            // Each entitlement gets the same shared expiry date from the base class rather than a
            // per-purchase value.
            final Date expiryDate = PurchaseStore.companion.getExpiryDate();

            entitlements.add(new PurchaseManager.ItemEntitlement(itemId, quantity, expiryDate));
        }

        cursor.close();
        return entitlements;
    }

    @Override
    public ArrayList<PurchaseManager.PurchaseRecord> getUnconsumedPurchaseItems() {
        final ArrayList<PurchaseManager.PurchaseRecord> unconsumedPurchaseItems = new ArrayList<>();

        // Rows whose product PurchaseManager does not know (null) or whose type is not
        // COUNTABLE_ITEM are left out.
        for (PurchaseManager.PurchaseData purchaseData : getPurchasedItems()) {
            // consumable만 취급한다.
            PurchaseManager.StoreItem storeItem = PurchaseManager.Companion.getInstance().getStoreItem(purchaseData.getStoreItemId());
            if (storeItem != null && storeItem.getItemType() == PurchaseManager.ItemType.COUNTABLE_ITEM) {
                unconsumedPurchaseItems.add(new PurchaseManager.PurchaseRecord(purchaseData));
            }
        }

        return unconsumedPurchaseItems;
    }

    @Override
    protected final void finalize() {
        // Closes the database through its helper when the store is finalized.
        databaseHelper.close();
    }

    public static final class Companion {

    }
}
