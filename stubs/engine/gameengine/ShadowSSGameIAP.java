// Stand-in for the game engine's native side: answers SSGameIAP's native callbacks.
package gameengine;

import kr.co.sysavan.SSGameIAP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameIAP.class)
public class ShadowSSGameIAP {
    /**
     * Under Robolectric this body replaces the native method, passing its name and arguments to
     * EngineCallbacks.record.
     */
    @Implementation
    protected static void SSGameIAP_PurchaseProductResult(String id, int type) {
        EngineCallbacks.record("SSGameIAP_PurchaseProductResult", id, type);
    }

    @Implementation
    protected static void SSGameIAP_RestoreProductResult(String ids, int type) {
        EngineCallbacks.record("SSGameIAP_RestoreProductResult", ids, type);
    }

    @Implementation
    protected static void SSGameIAP_ProductInfoResult(String storeItemId, String name, String price, String amount,
                                                      String currency, String countryCode) {
        EngineCallbacks.record("SSGameIAP_ProductInfoResult", storeItemId, name, price, amount, currency, countryCode);
    }
}
