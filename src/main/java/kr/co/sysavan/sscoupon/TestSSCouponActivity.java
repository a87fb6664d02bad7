/*
 * Provides a test screen that edits coupon settings, keeps them in the "settings" shared
 * preferences and opens the coupon dialog with them. onCreate binds the views and fills each one
 * from its stored value or a default. The start button saves the current form, builds CouponParams
 * from the launching intent's query data and then the form fields, and shows the resulting query
 * string in an alert; the dialog opens only when "DO!" is pressed. The preference keys read in
 * onCreate must match those written in persistSettings, or saved values will not come back.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import kr.co.sysavan.ssgamelib.R;
import kr.co.sysavan.sspatcher.DeviceIdProvider;

public final class TestSSCouponActivity extends Activity {
    public EditText etURL;
    public EditText etAppId;
    public EditText etDeviceId;
    public EditText etPartner;
    public EditText etCouponCode;
    public Spinner spinAuto;
    public SharedPreferences preferences;
    public CheckBox cbOverViewMode;
    public CheckBox cbOverWriteUserAgent;

    public final EditText getEtURL() {
        return etURL;
    }

    public final EditText getEtAppId() {
        return etAppId;
    }

    public final EditText getEtDeviceId() {
        return etDeviceId;
    }

    public final EditText getEtPartner() {
        return etPartner;
    }

    public final EditText getEtCouponCode() {
        return etCouponCode;
    }

    public final Spinner getSpinAuto() {
        return spinAuto;
    }

    public final CheckBox getCbOverViewMode() {
        return cbOverViewMode;
    }

    public final CheckBox getCbOverWriteUserAgent() {
        return cbOverWriteUserAgent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_sscoupon);

        etURL = findViewById(R.id.et_url);
        etAppId = findViewById(R.id.et_app_id);
        etDeviceId = findViewById(R.id.et_device_id);
        etPartner = findViewById(R.id.et_partner);
        etCouponCode = findViewById(R.id.et_coupon_code);
        spinAuto = findViewById(R.id.spin_auto);
        cbOverViewMode = findViewById(R.id.cb_overviewmode);
        cbOverWriteUserAgent = findViewById(R.id.cb_overwriteuseragent);

        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        etURL.setText(preferences.getString("url", "https://coupon.example/webview/v1/"));
        etAppId.setText(preferences.getString("app_id", "YOUR_APP_ID"));
        // The device id is looked up from DeviceIdProvider only as the default, when no value has
        // been stored yet.
        etDeviceId.setText(preferences.getString("device_id", DeviceIdProvider.INSTANCE.getDeviceId(this)));
        etPartner.setText(preferences.getString("partner", "samplepartner"));
        etCouponCode.setText(preferences.getString("coupon_code", "A234B223C322D111"));
        // The spinner is restored by position, for example 0 for its first item, while the params
        // receive the item's text.
        spinAuto.setSelection(preferences.getInt("auto", 0));
        cbOverViewMode.setChecked(preferences.getBoolean("overviewmode", false));
        cbOverWriteUserAgent.setChecked(preferences.getBoolean("overwriteuseragent", false));
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Saving comes first, so the form values persist even if the confirmation alert is
                // dismissed without pressing "DO!".
                saveSettings(TestSSCouponActivity.this);

                final CouponParams params = new CouponParams();

                final Intent dataIntent = TestSSCouponActivity.this.getIntent();
                // Query parameters from the URI that launched this activity are added before any
                // form value.
                if (dataIntent != null && dataIntent.getData() != null) {
                    Uri data = dataIntent.getData() ;
                    params.putQueryParams(data);
                }

                params.withUrl(getEtURL().getText().toString())
                    .withAppId(getEtAppId().getText().toString())
                    .withDeviceId(getEtDeviceId().getText().toString())
                    .withPartner(getEtPartner().getText().toString());

                String couponCode = getEtCouponCode().getText().toString() ;
                // An empty coupon code leaves the "coupon_code" key out entirely instead of
                // sending an empty value.
                if (couponCode.length() > 0) {
                    params.put("coupon_code", couponCode);
                }

                params.put("auto", getSpinAuto().getSelectedItem().toString());
                // Checkbox states are sent as the strings "true" or "false".
                params.put("overview", getCbOverViewMode().isChecked() ? "true" : "false");
                params.put("overwriteuseragent", getCbOverWriteUserAgent().isChecked() ? "true" : "false");

                // The query string is only displayed; the dialog is given the params object
                // itself.
                final String queryString = params.toQueryString(TestSSCouponActivity.this);
                new AlertDialog.Builder(TestSSCouponActivity.this).setMessage(queryString)
                        .setPositiveButton("DO!", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                CouponManager.showDialog(TestSSCouponActivity.this, params);
                            }
                        }).show();
            }
        });
    }

    /**
     * Static entry point used by the click listener; it delegates to the private persistSettings.
     */
    public static final void saveSettings(TestSSCouponActivity activity) {
        activity.persistSettings();
    }

    private final void persistSettings() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("url", etURL.getText().toString());
        editor.putString("app_id", etAppId.getText().toString());
        editor.putString("device_id", etDeviceId.getText().toString());
        editor.putString("partner", etPartner.getText().toString());
        editor.putString("coupon_code", etCouponCode.getText().toString());
        // Stores the selected position rather than the item text, matching how onCreate restores
        // the spinner.
        editor.putInt("auto", spinAuto.getSelectedItemPosition());
        editor.putBoolean("overviewmode", cbOverViewMode.isChecked());
        editor.putBoolean("overwriteuseragent", cbOverWriteUserAgent.isChecked());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the click handler does not wait on storage.
        editor.apply();
    }
}
