package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

/**
 * Owns at most one progress dialog and remembers its text. The text survives activity recreation
 * through saveState and restoreState.
 */
public final class ProgressHelper {
    private String messageText = "";
    private ProgressDialog progressDialog;

    public final void dismiss() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.messageText = "";
    }

    /**
     * Re-shows the dialog when a bundle is given and the text is not empty. It uses the saved text,
     * or the current text if the key is absent. Empty text means no dialog was showing, as
     * dismiss() leaves it, so it shows nothing; so does a null bundle.
     */
    public final void restoreState(Activity activity, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(activity, "act");
        if (bundle != null) {
            String savedText = bundle.getString("mPbText");
            if (savedText != null) {
                Intrinsics.checkExpressionValueIsNotNull(savedText, "it");
                this.messageText = savedText;
            }
            if (!this.messageText.isEmpty()) {
                show(activity, this.messageText);
            }
        }
    }

    public final void show(Activity activity, String text) {
        Intrinsics.checkParameterIsNotNull(activity, "act");
        Intrinsics.checkParameterIsNotNull(text, "text");
        // Any earlier dialog is dismissed first, so two are never on screen from this helper.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
        this.messageText = text;
        ProgressDialog dialog = new ProgressDialog(activity);
        // Spinner style, and not cancelable, so back or an outside touch cannot close it. Only
        // dismiss() or the next show() closes it.
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage(text);
        this.progressDialog = dialog;
        dialog.show();
    }

    public final void saveState(Bundle outState) {
        Intrinsics.checkParameterIsNotNull(outState, "outState");
        // The key must match the one read in restoreState.
        outState.putString("mPbText", this.messageText);
    }
}
