/*
 * Answers whether a context is in test mode by passing it to
 * SSInterProcessDataProvider.INSTANCE.isTestMode and returning that result.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

public final class InterProcessChecker {
    public static final InterProcessChecker instance = new InterProcessChecker();

    private InterProcessChecker() {
    }

    public static final boolean checkInterProcess(Context c) {
        return SSInterProcessDataProvider.INSTANCE.isTestMode(c);
    }
}
