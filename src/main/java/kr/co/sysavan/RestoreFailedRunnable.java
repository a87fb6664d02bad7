/*
 * Reports a failed restore to native code with an empty ID list; one shared instance is queued
 * when the store is uninitialized.
 */
package kr.co.sysavan;

final class RestoreFailedRunnable implements Runnable {
    static final RestoreFailedRunnable INSTANCE = new RestoreFailedRunnable();

    RestoreFailedRunnable() {
    }

    @Override
    public final void run() {
        SSGameIAP.SSGameIAP_RestoreProductResult("[]", SSGameIAP.SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
    }
}
