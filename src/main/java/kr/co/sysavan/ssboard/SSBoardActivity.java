/*
 * Hosts the board web view full-screen as an activity: params come from a JSON string extra named
 * config, and the board's close callback finishes the activity.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSBoardActivity extends Activity {

    SSBoardWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssboard);

        BoardParams config = new BoardParams();

        try {
            // A missing or malformed extra throws here; the error is logged and loading continues
            // with config as filled so far.
            config.putJson(new JSONObject(getIntent().getStringExtra("config")));

        } catch (Exception e) {
            Log.e("ssboard", "", e);
        }

        webView = findViewById(R.id.board_webview);

        webView.load(config, new SSBoardWebView.Callback() {
            @Override
            public void onClose() {
                finish();
            }
        });

    }

}
