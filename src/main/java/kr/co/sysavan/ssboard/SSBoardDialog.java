/*
 * Shows the board web view in a translucent full-screen dialog. The constructor stores the params
 * and registers the dialog as its own dismiss listener. onCreate runs on the first show and loads
 * the web view with those params. Closing through the board's callback, the Back key or a direct
 * dismiss() all end in onDismiss, which notifies the params' result listener.
 */
package kr.co.sysavan.ssboard;

import kotlin.jvm.internal.Intrinsics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

public final class SSBoardDialog extends Dialog implements DialogInterface.OnDismissListener {

    private SSBoardWebView webView;
    private BoardParams config;
    private boolean dismissOnBack = true;
    public static final SSBoardDialog.Companion Companion = new SSBoardDialog.Companion();
    /**
     * One main-looper handler is shared by all instances; posting to it moves dismiss onto the UI
     * thread whatever thread the board callback fires from.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // Dismisses the dialog on the main thread.
    public final void dismissOnUiThread() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                SSBoardDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ssboard);
        View view = this.findViewById(R.id.board_webview);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.board_webview)");
        this.webView = (SSBoardWebView)view;
        SSBoardWebView boardWebView = this.webView;
        if (boardWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("boardWebView");
        }

        boardWebView.load(this.config, new SSBoardWebView.Callback() {
            @Override
            public void onClose() {
                SSBoardDialog.this.dismissOnUiThread();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
        // A null result listener is allowed and only skips the notification.
        CloseListener listener = this.config.getResultListener();
        if (listener != null) {
            listener.onClose();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        boolean handled;
        // Back is consumed even when dismissOnBack is false, which leaves the
        // dialog open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the flag set, Back dismisses through the same posted path as the board's close
            // callback.
            if (this.dismissOnBack) {
                this.dismissOnUiThread();
            }

            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    public SSBoardDialog(Context context, BoardParams config) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(config, "config");
        this.config = config;
        // Registering itself here makes onDismiss run however the dialog is closed.
        this.setOnDismissListener(this);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
