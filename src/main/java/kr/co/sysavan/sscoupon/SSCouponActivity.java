/*
 * Hosts the same coupon web view as a full activity, building CouponParams from a JSON string in
 * the "config" intent extra. A parse failure is only logged, and setup still runs with whatever
 * the params hold.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import kr.co.sysavan.ssgamelib.R;

public final class SSCouponActivity extends Activity {
    public SSCouponWebView couponWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        setContentView(R.layout.sscoupon_dialog);

        CouponParams config = new CouponParams();
        try {
            String configString = getIntent().getStringExtra("config");
            JSONObject obj = new JSONObject(configString != null ? configString : "");
            config.putJson(obj);
        } catch (Exception e) {
            Log.e("sscoupon", "", e);
        }

        couponWebView = findViewById(R.id.coupon_webview);

        // A close from the page finishes the activity; back-key changes are ignored here.
        couponWebView.setup(config, new SSCouponWebView.Listener() {
            @Override
            public void onClose() {
                finish();
            }

            @Override
            public void onBackKeyChanged(boolean dismissOnBack) {
            }
        });
    }
}
