/*
 * A process-wide ContextWrapper whose base is the application context handed to register.
 * Instances built before any registration are queued in a weak set and bound when register runs.
 * Both steps lock the same set, so an instance either sees the stored base at construction or is
 * queued in time to be bound. getSharedInstance lazily supplies one common instance.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.WeakHashMap;

public final class SharedAppContext extends ContextWrapper {
    private static SharedAppContext sharedInstance;
    private static Context appBaseContext;
    /**
     * The weak keys act as a set of instances still waiting for a base, so instances that nothing
     * else references can be collected; every value put here is null.
     */
    private static final WeakHashMap<SharedAppContext, Void> contexts = new WeakHashMap();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final SharedAppContext.SharedAppContextCompanion companion = new SharedAppContext.SharedAppContextCompanion();

    /**
     * Takes whatever base register last stored, under the same lock register uses. Built before
     * any register call, it gets a null base and waits in contexts until register binds it.
     */
    public SharedAppContext() {
        super(null);
        synchronized (contexts) {
                Context baseContext = appBaseContext;
                this.attachBaseContext(baseContext);
                if (baseContext == null) {
                    contexts.put(this, null);
                }
        }

    }

    public static final void register(Context context) {
        companion.register(context);
    }

    /**
     * ContextWrapper.attachBaseContext throws if a base is already set, so only instances built
     * with a null base can be rebound.
     */
    public static final void rebindContext(SharedAppContext target, Context baseContext) {
        target.attachBaseContext(baseContext);
    }

    public static final class SharedAppContextCompanion {
        private SharedAppContextCompanion() {
        }

        public final synchronized SharedAppContext getSharedInstance() {
            if(SharedAppContext.sharedInstance == null) {
                SharedAppContext.sharedInstance = new SharedAppContext();
            }

            return SharedAppContext.sharedInstance;
        }

        public final void register(Context context) {
            synchronized (SharedAppContext.contexts) {
                if(!(context instanceof SharedAppContext)) {
                    // Stores the application context rather than the context passed in, then binds
                    // every queued instance to it.
                    SharedAppContext.appBaseContext = context.getApplicationContext();
                    Iterator iterator = SharedAppContext.contexts.keySet().iterator();

                    while(iterator.hasNext()) {
                        SharedAppContext registered = (SharedAppContext)iterator.next();
                        if(registered != null) {
                            SharedAppContext.rebindContext(registered, SharedAppContext.appBaseContext);
                        }
                    }

                    // Emptying the set means a later register changes the base only for instances
                    // constructed afterwards.
                    SharedAppContext.contexts.clear();
                }
            }
        }
    }
}
