// Stand-in for the game engine's native side: answers SSGameIServiceAPI's native callbacks.
package gameengine;

import kr.co.sysavan.SSGameIServiceAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameIServiceAPI.class)
public class ShadowSSGameIServiceAPI {
    /**
     * Under Robolectric each body here runs instead of its native counterpart. It passes the
     * method's name and its arguments, unchanged, to EngineCallbacks.record.
     */
    @Implementation
    protected static void onPlayerGetMetaByKey(boolean success, String meta) {
        EngineCallbacks.record("onPlayerGetMetaByKey", success, meta);
    }

    @Implementation
    protected static void onPlayerSetMetaByKey(boolean success) {
        EngineCallbacks.record("onPlayerSetMetaByKey", success);
    }

    @Implementation
    protected static void onPlayerClearMetaByKey(boolean success, String tag) {
        EngineCallbacks.record("onPlayerClearMetaByKey", success, tag);
    }

    @Implementation
    protected static void onPlayerSetMetaExtensionByKey(boolean success, String meta, String tag) {
        EngineCallbacks.record("onPlayerSetMetaExtensionByKey", success, meta, tag);
    }

    @Implementation
    protected static void onPlayerRegisterToKakao(boolean success, boolean registered) {
        EngineCallbacks.record("onPlayerRegisterToKakao", success, registered);
    }

    @Implementation
    protected static void onPlayerRegisterToFacebook(boolean success, boolean registered) {
        EngineCallbacks.record("onPlayerRegisterToFacebook", success, registered);
    }

    @Implementation
    protected static void onPlayerGetMetaByKakaoId(boolean success, String meta, String tag) {
        EngineCallbacks.record("onPlayerGetMetaByKakaoId", success, meta, tag);
    }

    @Implementation
    protected static void onPlayerGetMetaByFacebookId(boolean success, String meta, String tag) {
        EngineCallbacks.record("onPlayerGetMetaByFacebookId", success, meta, tag);
    }

    @Implementation
    protected static void onPlayerRegisterToRealm(boolean success, boolean registered) {
        EngineCallbacks.record("onPlayerRegisterToRealm", success, registered);
    }

    @Implementation
    protected static void onEventList(boolean success, String list) {
        EngineCallbacks.record("onEventList", success, list);
    }

    @Implementation
    protected static void onEventApply(boolean success, int eventId, int code) {
        EngineCallbacks.record("onEventApply", success, eventId, code);
    }

    @Implementation
    protected static void onCounter(boolean success, String key, int value) {
        EngineCallbacks.record("onCounter", success, key, value);
    }

    @Implementation
    protected static void onSendPaymentToKakao(boolean success) {
        EngineCallbacks.record("onSendPaymentToKakao", success);
    }
}
