/*
 * Provides one lazily created, process-wide single-thread executor whose shutdown only logs an
 * error, so every caller shares it and cannot stop it through shutdown.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public final class SSNetworkThreadExecutor extends SSOneThreadExecutor {
    private static SSNetworkThreadExecutor instance;
    public static final SSNetworkThreadExecutor.SSNetworkThreadExecutorCompanion companion = new SSNetworkThreadExecutor.SSNetworkThreadExecutorCompanion();

    private SSNetworkThreadExecutor() {
    }

    @Override
    public void shutdown() {
        Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
    }

    public static final class SSNetworkThreadExecutorCompanion {
        private SSNetworkThreadExecutorCompanion() {
        }

        /**
         * Synchronized on the companion so that concurrent first calls create only one instance;
         * it uses the no-argument parent constructor, so its workers are named SSOneThreadExecutor
         * #n.
         */
        public final synchronized SSNetworkThreadExecutor getInstance() {
            if(SSNetworkThreadExecutor.instance == null) {
                SSNetworkThreadExecutor.instance = new SSNetworkThreadExecutor();
            }

            return SSNetworkThreadExecutor.instance;
        }
    }
}
