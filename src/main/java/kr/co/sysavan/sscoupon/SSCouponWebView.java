package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the coupon page. The page talks back through the JavaScript object "sscoupon": the
 * registration result, its close request and whether the back key may close the dialog.
 */
public final class SSCouponWebView extends WebView {
    private CouponParams config;
    private Listener listener;

    public SSCouponWebView(Context context) {
        super(context);
    }

    public SSCouponWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setup(CouponParams config, Listener listener) {
        this.config = config;
        this.listener = listener;

        // "overview" fits the page to the screen; "overwriteuseragent" adds the app to the agent.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        boolean overview = "true".equals(config.get("overview"));
        settings.setLoadWithOverviewMode(overview);
        settings.setUseWideViewPort(overview);
        if ("true".equals(config.get("overwriteuseragent"))) {
            settings.setUserAgentString(settings.getUserAgentString() + " " + getContext().getPackageName());
        }

        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new PageBridge(), "sscoupon");
        loadUrl(config.get("url") + "?" + config.toQueryString(getContext()));
    }

    public interface Listener {
        void onClose();

        void onBackKeyChanged(boolean dismissOnBack);
    }

    /**
     * The methods the page calls. A device's WebView calls them on its own background thread.
     */
    public final class PageBridge {
        /**
         * The coupon is saved before the result listener hears of it; its answer goes back to
         * the page.
         */
        @JavascriptInterface
        public boolean registerSuccess(String couponCode, String itemId, String message) {
            CouponManager.Coupon coupon = new CouponManager.Coupon(couponCode, itemId, System.currentTimeMillis());
            CouponManager.saveCoupon(coupon);
            CouponListener resultListener = config.getResultListener();
            return resultListener != null
                    && resultListener.onRegisterResultSuccess(SSCouponWebView.this, coupon, message);
        }

        @JavascriptInterface
        public boolean registerFailed(String code, String message) {
            CouponListener resultListener = config.getResultListener();
            return resultListener != null
                    && resultListener.onRegisterResultFailed(SSCouponWebView.this, code, message);
        }

        @JavascriptInterface
        public void close() {
            listener.onClose();
        }

        @JavascriptInterface
        public void setDismissOnBack(boolean dismissOnBack) {
            listener.onBackKeyChanged(dismissOnBack);
        }
    }
}
