// Stand-in for the game engine's native side: answers SSGameIServiceAPI's native callbacks.
package gameengine;

import kr.co.sysavan.SSGameIServiceAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameIServiceAPI.class)
public class ShadowSSGameIServiceAPI {
    @Implementation
    protected static void onPlayerGetMetaByKey(boolean flag, String str) {
        EngineCallbacks.record("onPlayerGetMetaByKey", flag, str);
    }

    @Implementation
    protected static void onPlayerSetMetaByKey(boolean meta) {
        EngineCallbacks.record("onPlayerSetMetaByKey", meta);
    }

    @Implementation
    protected static void onPlayerClearMetaByKey(boolean flag, String str) {
        EngineCallbacks.record("onPlayerClearMetaByKey", flag, str);
    }

    @Implementation
    protected static void onPlayerSetMetaExtensionByKey(boolean flag, String meta, String str) {
        EngineCallbacks.record("onPlayerSetMetaExtensionByKey", flag, meta, str);
    }

    @Implementation
    protected static void onPlayerRegisterToKakao(boolean flag, boolean meta) {
        EngineCallbacks.record("onPlayerRegisterToKakao", flag, meta);
    }

    @Implementation
    protected static void onPlayerRegisterToFacebook(boolean flag, boolean meta) {
        EngineCallbacks.record("onPlayerRegisterToFacebook", flag, meta);
    }

    @Implementation
    protected static void onPlayerGetMetaByKakaoId(boolean flag, String str, String str2) {
        EngineCallbacks.record("onPlayerGetMetaByKakaoId", flag, str, str2);
    }

    @Implementation
    protected static void onPlayerGetMetaByFacebookId(boolean flag, String str, String str2) {
        EngineCallbacks.record("onPlayerGetMetaByFacebookId", flag, str, str2);
    }

    @Implementation
    protected static void onPlayerRegisterToRealm(boolean flag, boolean meta) {
        EngineCallbacks.record("onPlayerRegisterToRealm", flag, meta);
    }

    @Implementation
    protected static void onEventList(boolean flag, String str) {
        EngineCallbacks.record("onEventList", flag, str);
    }

    @Implementation
    protected static void onEventApply(boolean flag, int i, int i2) {
        EngineCallbacks.record("onEventApply", flag, i, i2);
    }

    @Implementation
    protected static void onCounter(boolean flag, String str, int i) {
        EngineCallbacks.record("onCounter", flag, str, i);
    }

    @Implementation
    protected static void onSendPaymentToKakao(boolean meta) {
        EngineCallbacks.record("onSendPaymentToKakao", meta);
    }
}
