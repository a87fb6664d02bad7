/*
 * Adapts a static game-patcher API for Unity callers, sending patcher events back as named
 * function calls on a Unity listener object. Callers get one shared object from
 * Companion.sharedInstance, set the callback handler and listener name, then call initHandler so
 * events are forwarded; initPatcher reads cmsId and appId from a JSON string. The callback handler
 * has to be set before any event fires, because each forwarded event fetches it through
 * requireUnityCBHandler, which throws when it is unset. The remaining methods pass their arguments
 * straight to SSGamePatcher and return its results unchanged.
 */
package kr.co.sysavan.ssgamelib.unity;

import kotlin.jvm.internal.Intrinsics;

import kr.co.sysavan.SSGamePatcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class SSUnityGamePatcher {
    public static final Companion Companion = new Companion();
    private static SSUnityGamePatcher instance;
    private SSUnityCBHandler unityCBHandler;
    private String unityListener = "";

    /**
     * Returns the handler stored by setUnityCBHandler; when none was stored, Intrinsics throws an
     * uninitialized-property exception naming unityCBHandler, so setUnityCBHandler must run before
     * the patcher raises any event.
     */
    private SSUnityCBHandler requireUnityCBHandler() {
        SSUnityCBHandler handler = this.unityCBHandler;
        if (handler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("unityCBHandler");
        }
        return handler;
    }

    public final String calcMD5(String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        return SSGamePatcher.calcMD5(path);
    }

    public final String getListConfig() {
        return SSGamePatcher.getListConfig();
    }

    public final String getPatchFilePath(String url) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        return SSGamePatcher.getPatchFilePath(url);
    }

    public final String getTextDataFromUrl(String url) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        return SSGamePatcher.getTextDataFromUrl(url);
    }

    /**
     * Each callback reads unityListener when the event arrives, not when it is registered, so
     * calling setUnityListener later redirects later events without calling initHandler again.
     */
    public final void initHandler() {
        SSGamePatcher.setUnityMode(true);
        // Forwards patcher events to the Unity listener object
        SSGamePatcher.setUnityHandler(new SSGamePatcher.SSGamePatcherUnityHandler() {
            @Override
            public void onUnityCheckToBeUpdatedFileUnity(String jsonData) {
                Intrinsics.checkParameterIsNotNull(jsonData, "jsonData");
                requireUnityCBHandler()
                        .callFunc(SSUnityGamePatcher.this.unityListener, "onSSPatcherCheckToBeUpdatedFileUnity",
                        jsonData);
            }

            @Override
            public void onUnityEventPopupClosed(boolean result) {
                // callFunc carries only strings, so the boolean result is sent as "1" for true and
                // "0" for false.
                String value = result ? "1" : "0";
                requireUnityCBHandler()
                        .callFunc(SSUnityGamePatcher.this.unityListener, "onSSPatcherEventPopupClosed", value);
            }

            @Override
            public void onUnityFirstTimeAppInstall() {
                requireUnityCBHandler()
                        .callFunc(SSUnityGamePatcher.this.unityListener, "onSSPatcherFirstTimeAppInstall", "");
            }

            // Sends progress as a float percentage string, e.g. current 3 and total 4 give 0.75 *
            // 100 and send "75.0"; a total of zero or below is replaced by 1 to avoid dividing by
            // zero, so current 5 with total 0 sends "500.0".
            @Override
            public void onUnityNotiDownloadStatus(int current, int total) {
                // Progress in percent; a non-positive total is treated as 1
                String percent = String.valueOf((float) current / (total <= 0 ? 1 : total) * 100.0F);
                requireUnityCBHandler()
                        .callFunc(SSUnityGamePatcher.this.unityListener, "onSSPatcherDownloadStatus", percent);
            }

            @Override
            public void onUnityPatchComplete() {
                // Sends a status of "100" before the completion event, so the listener sees full
                // progress first; this string is "100", not the "100.0" that the progress path
                // would format.
                requireUnityCBHandler()
                        .callFunc(SSUnityGamePatcher.this.unityListener, "onSSPatcherDownloadStatus", "100");
                requireUnityCBHandler()
                        .callFunc(SSUnityGamePatcher.this.unityListener, "onSSPatcherPatchComplete", "");
            }
        });
    }

    /**
     * param must be JSON object text, and a missing cmsId or appId becomes an empty string. If
     * parsing throws JSONException, it is caught, so neither initPatcher nor setUnityMode runs and
     * no error reaches the caller.
     */
    public final void initPatcher(String param) {
        Intrinsics.checkParameterIsNotNull(param, "param");
        try {
            JSONObject jsonObject = new JSONObject(param);
            String cmsId = jsonObject.optString("cmsId", "");
            String appId = jsonObject.optString("appId", "");
            Intrinsics.checkExpressionValueIsNotNull(cmsId, "cmsId");
            Intrinsics.checkExpressionValueIsNotNull(appId, "appId");
            SSGamePatcher.initPatcher(cmsId, appId);
            SSGamePatcher.setUnityMode(true);
        } catch (JSONException e) {
        }
    }

    public final boolean isPatchFileExist(String url) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        return SSGamePatcher.isPatchFileExist(url);
    }

    public final void resumeCheckToBeUpdatedFile(String jsonToBeFiltered) {
        Intrinsics.checkParameterIsNotNull(jsonToBeFiltered, "jsonToBeFiltered");
        SSGamePatcher.resumeCheckToBeUpdatedFile(jsonToBeFiltered);
    }

    public final void setUnityCBHandler(SSUnityCBHandler handler) {
        Intrinsics.checkParameterIsNotNull(handler, "handler");
        this.unityCBHandler = handler;
    }

    /**
     * This name is the first argument of every callFunc made by the handler that initHandler
     * registers; until it is set, that argument is an empty string.
     */
    public final void setUnityListener(String listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.unityListener = listener;
    }

    public final void setUnityMode(boolean unityMode) {
        SSGamePatcher.setUnityMode(unityMode);
    }

    public final void showEvents() {
        SSGamePatcher.showEvents();
    }

    /**
     * Implemented on the Unity side; it receives the listener name, the callback function name and
     * one string payload.
     */
    public interface SSUnityCBHandler {
        void callFunc(String listener, String funcName, String param);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the instance on the first call and returns that same object on every later call.
         */
        public final SSUnityGamePatcher sharedInstance() {
            if (SSUnityGamePatcher.instance == null) {
                SSUnityGamePatcher.instance = new SSUnityGamePatcher();
            }
            SSUnityGamePatcher patcher = SSUnityGamePatcher.instance;
            if (patcher == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
            }
            return patcher;
        }
    }
}
