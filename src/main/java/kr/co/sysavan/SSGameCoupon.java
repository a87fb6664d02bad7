/*
 * Opens the coupon registration web dialog for native code and reports the result back to it. Each
 * show method builds CouponParams (player key or device id, fixed display flags, a JSON condition
 * from key/value arguments) and posts a task to the main-thread handler. The task shows the dialog
 * on the activity current at run time, and the shared listener posts the outcome through the queue
 * message to onSSGameCouponRegister. Without an activity no dialog opens, and without a queue
 * message no result is reported.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import kr.co.sysavan.sscoupon.CouponListener;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sscoupon.CouponParams;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.DeviceIdProvider;
import kr.co.sysavan.sspatcher.PatcherSettings;

import org.json.JSONException;
import org.json.JSONObject;

public final class SSGameCoupon {
    /**
     * Package-private so that the posted tasks read it when they run, not when they are posted.
     */
    static Activity activity;
    private static CommonGLQueueMessage queueMessage;
    public static final SSGameCoupon INSTANCE = new SSGameCoupon();
    /**
     * Both show methods use it without a null check, so it must not be set to null.
     */
    private static Handler handler;
    /**
     * Shared by every dialog; closing the dialog without registering reports nothing to native
     * code.
     */
    private static final CouponListener mCouponListener = new CouponListener() {
        @Override
        public void onClose() {
        }

        @Override
        public boolean onRegisterResultFailed(final SSCouponWebView webView, final String message, final String nextUrl) {
            final CommonGLQueueMessage queueMessage = SSGameCoupon.queueMessage;
            if (queueMessage != null) {
                queueMessage.run(RegisterFailedCallback.INSTANCE);
            }
            return false;
        }

        @Override
        public boolean onRegisterResultSuccess(final SSCouponWebView webView, final CouponManager.Coupon coupon, final String nextUrl) {
            // Only the item id string is handed to the queued callback.
            final String itemId = coupon.itemId;
            final CommonGLQueueMessage queueMessage = SSGameCoupon.queueMessage;
            if (queueMessage != null) {
                queueMessage.run(new RegisterSuccessCallback(itemId));
            }
            return false;
        }
    };

    public final Handler getHandler() {
        return SSGameCoupon.handler;
    }

    public final void setActivity(final Activity activity) {
        SSGameCoupon.activity = activity;
    }

    public final void setHandler(final Handler handler) {
        SSGameCoupon.handler = handler;
    }

    public final void setQueueMessage(final CommonGLQueueMessage queueMessage) {
        SSGameCoupon.queueMessage = queueMessage;
    }

    private SSGameCoupon() {
    }

    public static final native void onSSGameCouponRegister(final boolean success, final String itemId);

    /**
     * Callable from any thread: the parameters are built on the caller's thread, and only showing
     * the dialog moves to the main thread.
     */
    public final void showRegisterPage(final String receivedUrl, final String... args) {
        final String appId = PatcherSettings.INSTANCE.getSettings().getAppId();
        final CouponParams couponParams = new CouponParams();
        couponParams.withUrl("https://coupon.example/webview/v1/").withPartner("sysavan");
        // Without an app id the device id identifies the user.
        if (appId.length() == 0) {
            // With an empty app id and no activity, neither a device id nor a player key is added.
            final Activity activity = SSGameCoupon.activity;
            if (activity != null) {
                couponParams.withDeviceId(DeviceIdProvider.INSTANCE.getDeviceId(activity));
            }
        }
        else {
            couponParams.withPlayerKey(appId);
        }
        couponParams.put("auto", "auto");
        couponParams.put("overview", "true");
        couponParams.put("overwriteuseragent", "false");
        couponParams.withResultListener(SSGameCoupon.mCouponListener);
        // args holds key/value pairs; a trailing key without a value is ignored.
        final JSONObject jsonObject = new JSONObject();
        try {
            // For example, args ("a", "1", "b") store a=1 and then stop, because index 3 is past
            // the end; a repeated key keeps its last value.
            for (int n = 0; n < args.length && n + 1 < args.length; n += 2) {
                jsonObject.put(args[n], args[n + 1]);
            }
        }
        catch (JSONException ex) {}
        // A JSONException ends the loop early, but the pairs already put are still sent; with no
        // args the condition is "{}".
        couponParams.put("condition", jsonObject.toString());
        SSGameCoupon.handler.post(new RegisterPageTask(couponParams));
    }

    /**
     * Same parameters as showRegisterPage, plus tz_offset passed through unchanged as its own
     * parameter outside the JSON condition.
     */
    public final void showRegisterPageWithTimeZone(final String receivedUrl, final String timezoneOffset, final String... args) {
        final String appId = PatcherSettings.INSTANCE.getSettings().getAppId();
        final CouponParams couponParams = new CouponParams();
        couponParams.withUrl("https://coupon.example/webview/v1/").withPartner("sysavan");
        if (appId.length() == 0) {
            final Activity activity = SSGameCoupon.activity;
            if (activity != null) {
                couponParams.withDeviceId(DeviceIdProvider.INSTANCE.getDeviceId(activity));
            }
        }
        else {
            couponParams.withPlayerKey(appId);
        }
        couponParams.put("auto", "auto");
        couponParams.put("overview", "true");
        couponParams.put("overwriteuseragent", "false");
        couponParams.withResultListener(SSGameCoupon.mCouponListener);
        final JSONObject jsonObject = new JSONObject();
        try {
            for (int n = 0; n < args.length && n + 1 < args.length; n += 2) {
                jsonObject.put(args[n], args[n + 1]);
            }
        }
        catch (JSONException ex) {}
        couponParams.put("condition", jsonObject.toString());
        couponParams.put("tz_offset", timezoneOffset);
        SSGameCoupon.handler.post(new RegisterPageWithTimeZoneTask(couponParams));
    }

    static {
        // Bound to the main looper when the class loads, so posted tasks run on the UI thread even
        // if setHandler is never called.
        handler = new Handler(Looper.getMainLooper());
    }

    public interface SSGameCouponQueueMessage extends CommonGLQueueMessage
    {
    }
}
