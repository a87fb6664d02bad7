/*
 * Typed reads and writes of one private SharedPreferences file, named by PREFS_NAME, through the
 * Application held by AppContext. Until AppContext.setApp runs, getters return their default and
 * puts are silently dropped. Writes use apply, which updates memory at once and writes to disk in
 * the background, and writers swallow every exception. Getters catch nothing, so reading a key
 * with the wrong type, such as getInt on a stored string, throws ClassCastException.
 */
package kr.co.sysavan.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public final class PrefsStore {
    public static final PrefsStore INSTANCE = new PrefsStore();
    /**
     * Changing this name points every call at a different file and leaves earlier saved values
     * unread.
     */
    private static final String PREFS_NAME = "SSPreferrence";

    private PrefsStore() {}

    public static final float getFloat(String key, float def) {
        Application app = AppContext.getApp();
        if (app != null) {
            return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getFloat(key, def);
        }
        return def;
    }

    public static final int getInt(String key, int def) {
        Application app = AppContext.getApp();
        if (app != null) {
            return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, def);
        }
        return def;
    }

    public static final String getString(String key, String defValue) {
        Application app = AppContext.getApp();
        if (app != null) {
            String value = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
            // With an app present, a missing key and a null default give an empty string, but with
            // no app the null default comes back unchanged.
            return value == null ? "" : value;
        }
        return defValue;
    }

    /**
     * Logs every entry under the "SSPreference" tag with its value and runtime type, for example
     * (volume)=(0.5)(Float); failures skip the whole dump.
     */
    public static final void dumpAll() {
        Application app = AppContext.getApp();
        if (app != null) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("Dumping shared preferences...\n");
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    String log;
                    if (entry.getValue() == null) {
                        // Guards getClass, which would throw on a null value.
                        log = String.format("(%s)=(null)%n", entry.getKey());
                    } else {
                        log = String.format("(%s)=(%s)(%s)%n", entry.getKey(), String.valueOf(entry.getValue()),
                                entry.getValue().getClass().getSimpleName());
                    }
                    sb.append(log);
                }
                Log.d("SSPreference", sb.append("Dump complete\n").toString());
            } catch (Exception e) {
            }
        }
    }

    public static final boolean getBoolean(String key, boolean def) {
        Application app = AppContext.getApp();
        if (app != null) {
            return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, def);
        }
        return def;
    }

    public static final void putFloat(String key, float v) {
        Application app = AppContext.getApp();
        if (app != null) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat(key, v);
                editor.apply();
            } catch (Exception e) {
            }
        }
    }

    public static final void putInt(String key, int v) {
        Application app = AppContext.getApp();
        if (app != null) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(key, v);
                editor.apply();
            } catch (Exception e) {
            }
        }
    }

    public static final void putString(String key, String v) {
        Application app = AppContext.getApp();
        if (app != null) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, v);
                editor.apply();
            } catch (Exception e) {
            }
        }
    }

    public static final void putBoolean(String key, boolean v) {
        Application app = AppContext.getApp();
        if (app != null) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, v);
                editor.apply();
            } catch (Exception e) {
            }
        }
    }
}
