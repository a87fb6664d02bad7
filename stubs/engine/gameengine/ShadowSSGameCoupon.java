// Stand-in for the game engine's native side: answers SSGameCoupon's native callback.
package gameengine;

import kr.co.sysavan.SSGameCoupon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameCoupon.class)
public class ShadowSSGameCoupon {
    @Implementation
    protected static void onSSGameCouponRegister(boolean success, String itemId) {
        EngineCallbacks.record("onSSGameCouponRegister", success, itemId);
    }
}
