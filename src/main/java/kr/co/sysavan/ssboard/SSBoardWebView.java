package kr.co.sysavan.ssboard;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the board page. The page asks to close through the JavaScript object "ssboard".
 */
public final class SSBoardWebView extends WebView {

    public SSBoardWebView(Context context) {
        super(context);
    }

    public SSBoardWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void load(BoardParams config, final Callback callback) {
        // Without an "overview" entry the manager's process-wide setting applies.
        String overview = config.get("overview");
        boolean overviewMode = overview != null ? "true".equals(overview) : SSBoardManager.INSTANCE.isOverviewMode();
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(overviewMode);
        settings.setUseWideViewPort(overviewMode);
        if ("true".equals(config.get("overwriteuseragent"))) {
            settings.setUserAgentString(settings.getUserAgentString() + " " + getContext().getPackageName());
        }

        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new PageBridge(callback), "ssboard");
        loadUrl(config.buildUrl(getContext()));
    }

    public interface Callback {
        void onClose();
    }

    /**
     * The methods the page calls. A device's WebView calls them on its own background thread.
     */
    public static final class PageBridge {
        private final Callback callback;

        PageBridge(Callback callback) {
            this.callback = callback;
        }

        @JavascriptInterface
        public void close() {
            callback.onClose();
        }
    }
}
