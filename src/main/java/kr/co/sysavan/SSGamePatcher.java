/*
 * A static facade that the game's engine calls to drive the app patcher: the activity, unity mode
 * and unity handler are kept in static fields that every method shares. setActivity must come
 * before initPatcher, which reads the activity, hands the patcher its activity and application,
 * registers five listeners and restarts the patcher. The listeners forward the patcher's events to
 * the handler only while unity mode is on and a handler is set. The path helpers map a url to one
 * file in the internal files folder, so the download queue and the lookups that read patched files
 * use the same location.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

import kr.co.sysavan.sspatcher.AppPatcher;
import kr.co.sysavan.sspatcher.SSFileHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game-facing patcher over AppPatcher. A patched url is kept in the internal files folder
 * under its local path (host and path of the url). In unity mode the patcher's events go to the
 * unity handler, and the check step waits for resumeCheckToBeUpdatedFile with the files the game
 * picked; otherwise the check step moves straight on.
 */
public final class SSGamePatcher {
    public static final SSGamePatcher INSTANCE = new SSGamePatcher();
    /**
     * Read by initPatcher without a null check, so setActivity must run first.
     */
    private static Activity act;
    /**
     * Read each time an event arrives, not captured at init, so switching the mode later changes
     * where later events go.
     */
    private static boolean unityMode;
    private static SSGamePatcherUnityHandler unityHandler;

    private SSGamePatcher() {}

    public interface SSGamePatcherUnityHandler {
        void onUnityCheckToBeUpdatedFileUnity(String jsonData);

        void onUnityEventPopupClosed(boolean result);

        void onUnityFirstTimeAppInstall();

        void onUnityNotiDownloadStatus(int current, int total);

        void onUnityPatchComplete();
    }

    public static final void setActivity(Activity activity) {
        act = activity;
    }

    public static final void setUnityMode(boolean mode) {
        unityMode = mode;
    }

    public static final void setUnityHandler(SSGamePatcherUnityHandler handler) {
        unityHandler = handler;
    }

    /**
     * "https://cdn.example.com/a/b.png?v=2" gives "cdn.example.com/a/b.png".
     */
    public static final String convertUrlToLocalPath(String url) {
        // Only host and path are used, so query and fragment are dropped and urls differing only
        // in "?v=1" and "?v=2" share one local file.
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        return SSFileHelper.joinPath(host, path);
    }

    public static final String calcMD5(String path) {
        return SSFileHelper.md5(new File(path));
    }

    public static final String getListConfig() {
        AppPatcher.ListConfig config = AppPatcher.Companion.getInstance().getPrevConfig();
        // With no previous list config the caller gets an empty string rather than null.
        return config == null ? "" : config.getData();
    }

    public static final String getPatchFilePath(String url) {
        // The path is built whether or not the file exists; isPatchFileExist tells which.
        return SSFileHelper.internalFile(convertUrlToLocalPath(url)).getAbsolutePath();
    }

    public static final String getTextDataFromUrl(String url) {
        String text = SSFileHelper.readTextUtf8(SSFileHelper.internalFile(convertUrlToLocalPath(url)));
        // A null read becomes the empty string, so callers never get null.
        return text == null ? "" : text;
    }

    public static final boolean isPatchFileExist(String url) {
        return SSFileHelper.internalFile(convertUrlToLocalPath(url)).isFile();
    }

    public static final void initPatcher(String cmsId, String appId) {
        final AppPatcher patcher = AppPatcher.Companion.getInstance();
        // Throws NullPointerException if setActivity has not been called.
        patcher.setApplication(act.getApplication());
        patcher.setActivity(act);
        patcher.initialize(cmsId, appId);
        patcher.setCheckListener(new AppPatcher.ListCheckListener() {
            @Override
            public boolean onCheck(String oldConfig, String newConfig, AppPatcher.DownloadQueue downloads) {
                // The handler is read once into a local so the null check and the call see the
                // same object even if setUnityHandler runs in between.
                SSGamePatcherUnityHandler handler = unityHandler;
                if (!unityMode || handler == null) {
                    // Outside unity mode the event images are fetched here; in unity mode that
                    // step waits for resumeCheckToBeUpdatedFile.
                    patcher.prefetchEventImages();
                    return true;
                }
                JSONObject json = new JSONObject();
                // org.json's put with a non-null key and a String value does not throw, so the
                // empty catch only satisfies the checked exception.
                try {
                    json.put("oldConfig", oldConfig);
                    json.put("newConfig", newConfig);
                } catch (JSONException e) {
                }
                handler.onUnityCheckToBeUpdatedFileUnity(json.toString());
                return true;
            }
        });
        patcher.setFirstTimeListener(new AppPatcher.OnFirstTimeListener() {
            @Override
            public void onFirstTime() {
                if (unityMode && unityHandler != null) {
                    unityHandler.onUnityFirstTimeAppInstall();
                }
            }
        });
        patcher.setDownloadStatusListener(new AppPatcher.DownloadStatusListener() {
            @Override
            public void onDownloadStatus(int count, int max) {
                if (unityMode && unityHandler != null) {
                    unityHandler.onUnityNotiDownloadStatus(count, max);
                }
            }
        });
        patcher.setOnClosedListener(new AppPatcher.OnClosedListener() {
            @Override
            public void onClosed(boolean byOk) {
                if (unityMode && unityHandler != null) {
                    unityHandler.onUnityEventPopupClosed(byOk);
                }
            }
        });
        patcher.setOnCompleteListener(new AppPatcher.OnCompleteListener() {
            @Override
            public void onComplete() {
                if (unityMode && unityHandler != null) {
                    unityHandler.onUnityPatchComplete();
                }
            }
        });
        // Runs after every listener is set, so the patcher's first events already find them.
        patcher.restartPatcher();
    }

    /**
     * jsonToBeFiltered is the array of files the game wants, each {"url": ..., "hash": md5}. They
     * are queued under their local paths, then the event images, and the downloads start.
     */
    public static final void resumeCheckToBeUpdatedFile(String jsonToBeFiltered) {
        AppPatcher patcher = AppPatcher.Companion.getInstance();
        try {
            JSONArray files = new JSONArray(jsonToBeFiltered);
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String url = file.getString("url");
                // Each file is queued under convertUrlToLocalPath, the same path getPatchFilePath
                // and getTextDataFromUrl read later; a missing "hash" is queued as "".
                patcher.getDownloadQueue().addItem(url, file.optString("hash", ""), convertUrlToLocalPath(url), true);
            }
        } catch (JSONException e) {
        }
        // Runs even for an empty array, so the patcher moves on with nothing queued.
        patcher.prefetchEventImages();
    }

    public static final void showEvents() {
        AppPatcher.Companion.getInstance().showPopup(null);
    }
}
