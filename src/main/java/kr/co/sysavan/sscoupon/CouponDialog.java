/*
 * Shows the coupon web view in a full-screen translucent dialog set up from the given
 * CouponParams, and reports each dismissal to the listener those params carry. The web view's
 * callbacks send close requests to dismissSafely, which posts dismiss() onto a static Handler
 * shared by all instances, and switch whether the back key may close the dialog. The constructor
 * registers the dialog as its own dismiss listener, so every dismissal, whatever its cause,
 * reaches onDismiss.
 */
package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import kr.co.sysavan.ssgamelib.R;

public final class CouponDialog extends Dialog implements DialogInterface.OnDismissListener {
    public static final Companion COMPANION;
    private static final Handler handler ;

    private CouponParams config;
    private boolean dismissOnBack;

    public SSCouponWebView couponWebView;

    /**
     * Posts the dismissal instead of calling dismiss() directly, so a close requested from inside
     * a web view callback runs later, from the handler's queue.
     */
    public final void dismissSafely() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                CouponDialog.this.dismiss();
            }
        });
    }

    public final void setDismissOnBack(boolean dismissOnBack) {
        this.dismissOnBack = dismissOnBack;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.sscoupon_dialog);

        couponWebView = findViewById(R.id.coupon_webview);

        // Uses the params stored by the constructor, which always runs before onCreate.
        couponWebView.setup(this.config, new SSCouponWebView.Listener() {
            @Override
            public void onClose() {
                CouponDialog.this.dismissSafely();
            }

            @Override
            public void onBackKeyChanged(boolean dismissOnBack) {
                CouponDialog.this.setDismissOnBack(dismissOnBack);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is optional; when none is set, a dismissal notifies nobody.
        CouponListener listener = config.getListener();
        if (listener != null) {
            listener.onClose();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, and the dialog closes only while dismissOnBack
        // is set, which the page can change.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.dismissOnBack) {
                this.dismissSafely();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public CouponDialog(Context context, CouponParams couponParams) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Starts as true, so back closes the dialog until the page turns this off.
        this.dismissOnBack = true;
        // Self-registration routes every dismissal, including ones posted by dismissSafely,
        // through onDismiss.
        this.setOnDismissListener(this);
        this.config = couponParams;
    }

    static {
        COMPANION = new CouponDialog.Companion();
        handler = new Handler();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
