/*
 * Manual test screen for the board. onCreate binds six text fields and two checkboxes, then fills
 * them from the private settings preferences, falling back to built-in defaults on first run.
 * Pressing Start saves the current values back under the same keys and builds BoardParams from the
 * launch intent's data URI and the field values. It then shows the resulting query in an alert,
 * and the board opens through SSBoardManager.showBoard only when the alert's positive button is
 * pressed. The static accessors let the anonymous listeners reach the private view fields.
 */
package kr.co.sysavan.ssboard;

import kotlin.jvm.internal.Intrinsics;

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

import java.util.Map;

import kr.co.sysavan.sspatcher.DeviceIdProvider;

public final class TestSSBoardActivity extends Activity {

    /**
     * View fields are bound in onCreate and stay null before it; each read goes through a null
     * check that throws an uninitialized-property exception rather than a plain
     * NullPointerException.
     */
    private EditText etUrl;
    private EditText etAppId;
    private EditText etPlayerKey;
    private EditText etBoardSet;
    private EditText etBoard;
    private EditText etBoardTitle;
    private CheckBox cbOverviewMode;
    private CheckBox cbOverwriteUserAgent;
    /**
     * Handle to the settings preferences file, set in onCreate before any field is restored or
     * saved.
     */
    private SharedPreferences preferences;

    /**
     * Writes each field's current text or checked state under the key onCreate reads it from; the
     * two key sets must stay in step, or saved values will not come back on the next launch.
     */
    private final void savePreferences() {
        SharedPreferences prefs = this.preferences;
        // Calling this before onCreate has set preferences throws instead of silently saving
        // nothing.
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        } else {
            // All puts go into one editor, so they are applied together.
            SharedPreferences.Editor editor = prefs.edit();
            EditText editText = this.etUrl;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etUrl");
            }

            // Text is stored as typed, untrimmed; an empty field saves an empty string, which
            // onCreate then restores in place of the default.
            editor.putString("url", editText.getText().toString());
            editText = etAppId;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etAppId");
            }

            editor.putString("app_id", editText.getText().toString());
            editText = etPlayerKey;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etPlayerKey");
            }

            editor.putString("player_key", editText.getText().toString());
            editText = etBoardSet;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etBoardset");
            }

            editor.putString("board_set", editText.getText().toString());
            editText = etBoard;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etBoard");
            }

            editor.putString("board", editText.getText().toString());
            editText = etBoardTitle;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etBoardTitle");
            }

            editor.putString("board_title", editText.getText().toString());
            CheckBox checkBox = cbOverviewMode;
            if (checkBox == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cbOverViewMode");
            }

            // Checkboxes are saved as booleans here, unlike the string flags put into the params
            // on Start.
            editor.putBoolean("overviewmode", checkBox.isChecked());
            checkBox = cbOverwriteUserAgent;
            if (checkBox == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cbOverWriteUserAgent");
            }

            editor.putBoolean("overwriteuseragent", checkBox.isChecked());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so later reads in this process see the new values without blocking the
            // click handler.
            editor.apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below; a missing one makes the not-null check
        // throw during onCreate.
        this.setContentView(R.layout.activity_test_ssboard);
        View view = this.findViewById(R.id.et_url);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.et_url)");
        this.etUrl = (EditText)view;
        view = this.findViewById(R.id.et_app_id);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.et_app_id)");
        this.etAppId = (EditText)view;
        view = this.findViewById(R.id.et_player_key);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.et_player_key)");
        this.etPlayerKey = (EditText)view;
        view = this.findViewById(R.id.et_board_set);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.et_board_set)");
        this.etBoardSet = (EditText)view;
        view = this.findViewById(R.id.et_board);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.et_board)");
        this.etBoard = (EditText)view;
        view = this.findViewById(R.id.et_board_title);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.et_board_title)");
        this.etBoardTitle = (EditText)view;
        view = this.findViewById(R.id.cb_overviewmode);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.cb_overviewmode)");
        this.cbOverviewMode = (CheckBox)view;
        view = this.findViewById(R.id.cb_overwriteuseragent);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.cb_overwriteuseragent)");
        this.cbOverwriteUserAgent = (CheckBox)view;
        // Private settings file that savePreferences also writes to.
        SharedPreferences sharedPreferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "getSharedPreferences(\"settings\", 0)");
        this.preferences = sharedPreferences;
        // Each field below is restored the same way: null-check the view and the preferences, then
        // set the stored value, or the default when the key has never been saved.
        EditText editText;
        SharedPreferences prefs;
        CheckBox checkBox;

        editText = this.etUrl;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etUrl");
        }

        prefs = this.preferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        // First launch shows these defaults; once Start has been pressed the saved text wins, even
        // if it is empty.
        editText.setText(prefs.getString("url", "https://board.example/"));
        editText = etAppId;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etAppId");
        }

        prefs = this.preferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        editText.setText(prefs.getString("app_id", "YOUR_APP_ID"));
        editText = this.etPlayerKey;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etPlayerKey");
        }

        prefs = this.preferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        // The device id is fetched on every onCreate, because Java evaluates the default argument
        // before getString looks up the key, even when a player key is already saved.
        editText.setText(prefs.getString("player_key", DeviceIdProvider.INSTANCE.getDeviceId(this)));
        editText = etBoardSet;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etBoardset");
        }

        prefs = this.preferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        editText.setText(prefs.getString("board_set", "jellyking"));
        editText = this.etBoard;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etBoard");
        }

        prefs = this.preferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        editText.setText(prefs.getString("board", "hellgate2"));
        editText = this.etBoardTitle;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etBoardTitle");
        }

        prefs = this.preferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        editText.setText(prefs.getString("board_title", "HELLGATE-2"));
        checkBox = cbOverviewMode;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOverViewMode");
        }

        prefs = this.preferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        // Both checkboxes start unchecked until a saved state exists.
        checkBox.setChecked(prefs.getBoolean("overviewmode", false));
        checkBox = this.cbOverwriteUserAgent;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOverWriteUserAgent");
        }

        prefs = this.preferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
        }

        checkBox.setChecked(prefs.getBoolean("overwriteuseragent", false));
        // A fresh BoardParams is built on each press, so edits made between presses are picked up
        // and earlier boards keep their own params.
        this.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Saving first keeps the values even if the preview alert is dismissed without
                // opening the board.
                savePreferencesOf(TestSSBoardActivity.this);
                final BoardParams config = new BoardParams();
                Intent dataIntent = TestSSBoardActivity.this.getIntent();
                // When the activity was launched with a data URI, its parameters go into the
                // params before the field values are set; without one this step is skipped.
                if (dataIntent != null && dataIntent.getData() != null) {
                    Uri data = dataIntent.getData();
                    Intrinsics.checkNotNull(data);
                    Intrinsics.checkExpressionValueIsNotNull(data, "dataIntent.data!!");
                    config.putUriParams(data);
                }

                // Each setter's result takes the next call, so the calls chain; values are the raw
                // field text, so an empty field passes an empty string.
                config.setUrl(TestSSBoardActivity.getEtUrl(TestSSBoardActivity.this).getText().toString()).setBoardsetUid(TestSSBoardActivity.getEtBoardSet(TestSSBoardActivity.this).getText().toString()).setBoardUid(TestSSBoardActivity.getEtBoard(TestSSBoardActivity.this).getText().toString()).setAppId(TestSSBoardActivity.getEtAppId(TestSSBoardActivity.this).getText().toString()).setPlayerKey(TestSSBoardActivity.getEtPlayerKey(TestSSBoardActivity.this).getText().toString()).setBoardTitle(TestSSBoardActivity.getEtBoardTitle(TestSSBoardActivity.this).getText().toString());
                // Extra options are stored directly as entries of the params map.
                Map<String, String> params = config;
                // Checkbox state goes in as the literal string true or false, since the map holds
                // only strings.
                params.put("overview", TestSSBoardActivity.getCbOverviewMode(TestSSBoardActivity.this).isChecked() ? "true" : "false");
                params.put("overwriteuseragent", TestSSBoardActivity.getCbOverwriteUserAgent(TestSSBoardActivity.this).isChecked() ? "true" : "false");
                // The built query is only shown as the alert's message for checking; the board is
                // opened from config itself, not from this string.
                String msg = config.buildQuery(TestSSBoardActivity.this);
                // config is final so the button listener can capture it; cancelling the alert
                // leaves the board unopened.
                new AlertDialog.Builder(TestSSBoardActivity.this).setMessage(msg).setPositiveButton("DO!", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The activity is the dialog's context, so the board is shown over this
                        // screen.
                        SSBoardManager.showBoard(TestSSBoardActivity.this, config);
                    }
                }).show();
            }
        });
    }

    /**
     * Static bridge so the anonymous click listener can call the private savePreferences.
     */
    public static final void savePreferencesOf(TestSSBoardActivity activity) {
        activity.savePreferences();
    }

    /**
     * Accessors used by the Start listener; each throws if onCreate has not yet bound the view,
     * and otherwise returns it.
     */
    public static final EditText getEtUrl(TestSSBoardActivity activity) {
        EditText editText = activity.etUrl;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etUrl");
        }

        return editText;
    }

    public static final EditText getEtBoardSet(TestSSBoardActivity activity) {
        EditText editText = activity.etBoardSet;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etBoardset");
        }

        return editText;
    }

    public static final EditText getEtBoard(TestSSBoardActivity activity) {
        EditText editText = activity.etBoard;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etBoard");
        }

        return editText;
    }

    public static final EditText getEtAppId(TestSSBoardActivity activity) {
        EditText editText = activity.etAppId;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etAppId");
        }

        return editText;
    }

    public static final EditText getEtPlayerKey(TestSSBoardActivity activity) {
        EditText editText = activity.etPlayerKey;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etPlayerKey");
        }

        return editText;
    }

    public static final EditText getEtBoardTitle(TestSSBoardActivity activity) {
        EditText editText = activity.etBoardTitle;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etBoardTitle");
        }

        return editText;
    }

    public static final CheckBox getCbOverviewMode(TestSSBoardActivity activity) {
        CheckBox checkBox = activity.cbOverviewMode;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOverViewMode");
        }

        return checkBox;
    }

    public static final CheckBox getCbOverwriteUserAgent(TestSSBoardActivity activity) {
        CheckBox checkBox = activity.cbOverwriteUserAgent;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOverWriteUserAgent");
        }

        return checkBox;
    }
}
