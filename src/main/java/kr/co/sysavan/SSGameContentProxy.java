/*
 * Downloads content files for native code and reports their progress back to it. download() turns
 * a URL into a local path under makeRootPath() and skips the request when a task for that path is
 * still running or the file is already present. Otherwise it starts an SSDownloadTask, stores it
 * in the shared task table, and its receiver maps each task status to a DownloadState that is
 * posted to onSSGameContentProxyDownloadState through the queue message. All state is static, so
 * the application and queue message must be set before downloads are requested: without the
 * application nothing starts, and without the queue message no state reaches native code.
 */
package kr.co.sysavan;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.sspatcher.AppPatcher;
import kr.co.sysavan.sspatcher.SSFileHelper;

public final class SSGameContentProxy {
    /**
     * Used by the receivers to call the native instance method; the private constructor makes this
     * the only instance.
     */
    public static final SSGameContentProxy INSTANCE = new SSGameContentProxy();
    /**
     * Carries every state report to native code through run(); while it is null, reports are
     * dropped but downloads still run.
     */
    private static CommonGLQueueMessage commonQueueMessage;
    /**
     * Maps a local path to the last task started for it; download() consults it to refuse a second
     * task for a path still in progress.
     */
    private static Hashtable<String, SSDownloadTask> mapDownloadTasks;
    private static Application app;
    /**
     * Progress maximum given to each new task, 100 until changed.
     */
    private static int callbackFrequency;
    /**
     * Pending and DoneGetfileSize both report as Downloading; no status maps to Error here,
     * because the receiver derives that from the task result instead.
     */
    static final Hashtable<SSDownloadTask.DownloadStatus, DownloadState> downloadStatus2DownloadState;
    /**
     * Last byte count per download, keyed by the URL itself rather than by its local path.
     */
    static final HashMap<String, Long> url2LastReceivedSize;

    static {
        SSGameContentProxy.callbackFrequency = 100;
        SSGameContentProxy.mapDownloadTasks = new Hashtable<String, SSDownloadTask>();
        downloadStatus2DownloadState = new Hashtable<SSDownloadTask.DownloadStatus, DownloadState>();
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.None, DownloadState.DownloadStateNone);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.DoneGetfileSize, DownloadState.DownloadStateDownloading);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done, DownloadState.DownloadStateFinished);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);
        url2LastReceivedSize = new HashMap<String, Long>();
    }

    /**
     * The instance accessors read and write the same static fields as the static setters below, so
     * a value set through either one is seen by both.
     */
    public final Application getApp() {
        return SSGameContentProxy.app;
    }

    public final int getCallbackFrequency() {
        return SSGameContentProxy.callbackFrequency;
    }

    public final CommonGLQueueMessage getCommonQueueMessage() {
        return SSGameContentProxy.commonQueueMessage;
    }

    public final Hashtable<String, SSDownloadTask> getMapDownloadTasks() {
        return SSGameContentProxy.mapDownloadTasks;
    }

    public final void setApp(final Application app) {
        SSGameContentProxy.app = app;
    }

    public final void setCallbackFrequency(final int callbackFrequency) {
        SSGameContentProxy.callbackFrequency = callbackFrequency;
    }

    public final void setCommonQueueMessage(final CommonGLQueueMessage commonQueueMessage) {
        SSGameContentProxy.commonQueueMessage = commonQueueMessage;
    }

    public final void setMapDownloadTasks(final Hashtable<String, SSDownloadTask> mapDownloadTasks) {
        SSGameContentProxy.mapDownloadTasks = mapDownloadTasks;
    }

    private SSGameContentProxy() {
    }

    /**
     * The state arrives as a DownloadState ordinal, so the enum order is part of what native code
     * sees; the no-network and already-present reports pass 1 for both sizes.
     */
    public final native void onSSGameContentProxyDownloadState(final String url, final long receivedSize, final long fileSize, final int state);

    public static final long getFreeSpace() {
        return SSFileHelper.getUsableSpace(new File(makeRootPath()));
    }

    /**
     * Requires strictly more free space than asked: with 500 bytes free, a request for 500 returns
     * false and one for 499 returns true.
     */
    public static final boolean checkFreeSpace(final long requiredSize) {
        return getFreeSpace() - requiredSize > 0L;
    }

    public static final void setApplication(final Application application) {
        SSGameContentProxy.app = application;
    }

    public static final void setQueueMessage(final CommonGLQueueMessage commonQueueMessage) {
        SSGameContentProxy.commonQueueMessage = commonQueueMessage;
    }

    public static final void setHandlerCallbackFrequency(final int callbackFrequency) {
        SSGameContentProxy.callbackFrequency = callbackFrequency;
    }

    /**
     * The key is the local path, so two URLs that map to the same local path share one task slot:
     * while its task runs a later download starts none, and once it has ended a later download
     * replaces the entry.
     */
    public static final String makeKeyFromUrl(final String url) {
        return SSGamePatcher.convertUrlToLocalPath(url);
    }

    // Prefers the external downloads directory and falls back to internal storage.
    public static final String makeRootPath() {
        Application app = SSGameContentProxy.app;
        File dir = null;
        if (app != null) {
            dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = app.getFilesDir();
            }
        }
        // With no application set the root is the empty string, so paths built from it start at
        // the filesystem root, e.g. "" + "/" + "a/b.bin" gives "/a/b.bin".
        return dir != null ? dir.getAbsolutePath() : "";
    }

    public static final String getFilePathFromUrl(final String url) {
        // Joins the root and the local path with a slash, then collapses doubled slashes, so a
        // root "/r" and a local path "/x.bin" give "/r/x.bin" rather than "/r//x.bin".
        return new StringBuilder().append(makeRootPath()).append("/").append(SSGamePatcher.convertUrlToLocalPath(url)).toString().replace("//", "/");
    }

    /**
     * Takes a URL despite the parameter name and returns the current length of its local file, or
     * 0 when the path is missing or is a directory; the int cast keeps only the low 32 bits, so a
     * file of 2^31 bytes or more comes back wrapped.
     */
    public static final int getContentSize(final String pathname) {
        final File file = new File(getFilePathFromUrl(pathname));
        int size;
        if (file.isFile() && file.exists()) {
            size = (int)file.length();
        }
        else {
            size = 0;
        }
        return size;
    }

    /**
     * Computes exactly what getContentSize does: the length of the local file as it is now, not a
     * size reported by any download task.
     */
    public static final int getDonwloadedSize(final String pathname) {
        final File file = new File(getFilePathFromUrl(pathname));
        int size;
        if (file.isFile() && file.exists()) {
            size = (int)file.length();
        }
        else {
            size = 0;
        }
        return size;
    }

    public static final boolean deleteFile(final String url) {
        // Builds the same path as getFilePathFromUrl and leaves the task table alone, so a task
        // still running for this URL is not cancelled.
        final File file = new File(new StringBuilder().append(makeRootPath()).append("/").append(SSGamePatcher.convertUrlToLocalPath(url)).toString().replace("//", "/"));
        boolean delete;
        // Returns false both for a missing file and for a delete that fails.
        if (file.exists()) {
            delete = file.delete();
        }
        else {
            delete = false;
        }
        return delete;
    }

    public static final boolean cancelDownload(final String url) {
        // Looks the task up by local path, so any URL that maps to the same path cancels it.
        final String key = makeKeyFromUrl(url);
        if (SSGameContentProxy.mapDownloadTasks.containsKey(key)) {
            final SSDownloadTask ssDownloadTask = SSGameContentProxy.mapDownloadTasks.get(key);
            if (ssDownloadTask != null && !ssDownloadTask.isCancelled()) {
                ssDownloadTask.cancel();
            }
        }
        // Returns false whether or not a task was cancelled; the task stays in the table, and a
        // later download() for the key replaces it only once its status reads Done or Canceled.
        return false;
    }

    public static final boolean cancelAllDownloads() {
        // Walks every stored task, finished ones included, and cancels those not yet cancelled; it
        // returns false regardless and leaves every entry in place.
        final Collection<SSDownloadTask> values = SSGameContentProxy.mapDownloadTasks.values();
        for (final SSDownloadTask ssDownloadTask : values) {
            if (ssDownloadTask != null && !ssDownloadTask.isCancelled()) {
                ssDownloadTask.cancel();
            }
        }
        return false;
    }

    /**
     * Returns true on every path, so callers learn the outcome only through
     * onSSGameContentProxyDownloadState; both loops end in their first pass because each branch
     * returns.
     */
    public static final boolean download(final String url, final String checksum, final boolean deleteLocalFileIfInvalid) {
        final String localPath = SSGamePatcher.convertUrlToLocalPath(url);
        final String key = makeKeyFromUrl(url);
        while (true) {
            // The root is read once here and fixed on the new task, so a later change of
            // application does not move a download that has already started.
            final String rootPath = makeRootPath();
            // With no network no task is created and an Error state with sizes 1 and 1 is posted;
            // without a queue message the request ends with no report at all.
            if (!AppPatcher.Companion.getInstance().isNetworkAvailable()) {
                final CommonGLQueueMessage commonQueueMessage = SSGameContentProxy.commonQueueMessage;
                if (commonQueueMessage != null) {
                    commonQueueMessage.run(new Runnable() {
                        @Override
                        public final void run() {
                            INSTANCE.onSSGameContentProxyDownloadState(url, 1L, 1L, DownloadState.DownloadStateError.ordinal());
                        }
                    });
                    return true;
                }
                return true;
            }
            else {
                final Application app = SSGameContentProxy.app;
                while (true) {
                    // Without an application there is no context for the task, so the request is
                    // dropped without any state report.
                    if (app == null) {
                        return true;
                    }
                    // A download of the same address that is still running keeps its task, so no
                    // second task writes the same file.
                    final SSDownloadTask runningTask = SSGameContentProxy.mapDownloadTasks.get(key);
                    // Every status other than Done or Canceled, including None and Pending, counts
                    // as running, and the repeated request gets no state report of its own.
                    if (runningTask != null && runningTask.getDownloadStatus() != SSDownloadTask.DownloadStatus.Done
                            && runningTask.getDownloadStatus() != SSDownloadTask.DownloadStatus.Canceled) {
                        return true;
                    }
                    // key and localPath come from the same conversion of url, so the task key
                    // equals its relative path.
                    final SSDownloadTask ssDownloadTask = new SSDownloadTask(app.getApplicationContext(), key, url, localPath, checksum);
                    ssDownloadTask.setRootPath(rootPath);
                    // Uses the frequency current at creation; changing it later does not affect
                    // this task.
                    ssDownloadTask.setProgressMax(SSGameContentProxy.callbackFrequency);
                    // An already present file is reported without starting a new download.
                    if (deleteLocalFileIfInvalid) {
                        // With the flag set, checkValidFile() decides whether the local file
                        // counts as done, and otherwise isFileDownloadComplete() does; a file that
                        // fails the check falls through to a new download.
                        if (ssDownloadTask.checkValidFile()) {
                            final CommonGLQueueMessage commonQueueMessage = SSGameContentProxy.commonQueueMessage;
                            if (commonQueueMessage != null) {
                                commonQueueMessage.run(new Runnable() {
                                    @Override
                                    public final void run() {
                                        INSTANCE.onSSGameContentProxyDownloadState(url, 1L, 1L, DownloadState.DownloadStateAlreadyFinished.ordinal());
                                    }
                                });
                                return true;
                            }
                            return true;
                        }
                    }
                    else if (ssDownloadTask.isFileDownloadComplete()) {
                        final CommonGLQueueMessage commonQueueMessage = SSGameContentProxy.commonQueueMessage;
                        if (commonQueueMessage != null) {
                            commonQueueMessage.run(new Runnable() {
                                @Override
                                public final void run() {
                                    INSTANCE.onSSGameContentProxyDownloadState(url, 1L, 1L, DownloadState.DownloadStateAlreadyFinished.ordinal());
                                }
                            });
                            return true;
                        }
                        return true;
                    }
                    // Runs for each status change of the task: a status missing from the table
                    // becomes None, and Done with a result other than Ok becomes Error before any
                    // checksum check.
                    ssDownloadTask.setDownloadTaskReceiver(new SSDownloadTask.IOnDownloadTaskReceiver() {
                        @Override
                        public void onDownloadTaskStatus(final SSDownloadTask task, final String taskKey, final SSDownloadTask.DownloadStatus downloadStatus, final long receivedSize, final long fileSize) {
                            DownloadState downloadState = SSGameContentProxy.downloadStatus2DownloadState.get(downloadStatus);
                            if (downloadState == null) {
                                downloadState = DownloadState.DownloadStateNone;
                            }
                            if (downloadStatus == SSDownloadTask.DownloadStatus.Done && task.getDownloadResult() != SSDownloadTask.DownloadResult.Ok) {
                                downloadState = DownloadState.DownloadStateError;
                            }
                            if (downloadState == DownloadState.DownloadStateFinished) {
                                // Only a successful finish with the flag set is checked: Done,
                                // result Ok, flag true and validateCheckSum false yield
                                // FinishedButInvalidChecksum (ordinal 6), while with the flag
                                // false Finished (ordinal 2) is reported unchecked.
                                if (deleteLocalFileIfInvalid && !task.validateCheckSum(deleteLocalFileIfInvalid)) {
                                    downloadState = DownloadState.DownloadStateFinishedButInvalidChecksum;
                                }
                            }
                            // Computed before posting, so the queued runnable captures a final
                            // int.
                            final int ordinal = downloadState.ordinal();
                            // Track the last received size per url while the download runs.
                            synchronized (SSGameContentProxy.url2LastReceivedSize) {
                                // The map is a plain HashMap shared by every task's receiver, so
                                // it is touched only under its own lock; DoneGetfileSize clears
                                // the previous value, DownloadingNow stores the latest, and every
                                // other status leaves the last value in place.
                                switch (downloadStatus) {
                                    case DoneGetfileSize: {
                                        SSGameContentProxy.url2LastReceivedSize.remove(url);
                                        break;
                                    }
                                    case DownloadingNow: {
                                        SSGameContentProxy.url2LastReceivedSize.put(url, receivedSize);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            // Read at callback time rather than captured, so a queue message set
                            // after the download started still gets the events; while none is set,
                            // the event is dropped.
                            final CommonGLQueueMessage commonQueueMessage = SSGameContentProxy.INSTANCE.getCommonQueueMessage();
                            if (commonQueueMessage != null) {
                                commonQueueMessage.run(new Runnable() {
                                    @Override
                                    public final void run() {
                                        SSGameContentProxy.INSTANCE.onSSGameContentProxyDownloadState(url, receivedSize, fileSize, ordinal);
                                    }
                                });
                            }
                        }
                    });
                    // The task enters the table after exec(), replacing any finished or cancelled
                    // entry for the same key.
                    ssDownloadTask.exec();
                    SSGameContentProxy.mapDownloadTasks.put(key, ssDownloadTask);
                    return true;
                }
            }
        }
    }

    /**
     * Declaration order fixes the ordinals sent to native code, from 0 for None to 6 for
     * FinishedButInvalidChecksum, so new values belong at the end.
     */
    public enum DownloadState
    {
        DownloadStateNone,
        DownloadStateDownloading,
        DownloadStateFinished,
        DownloadStateAlreadyFinished,
        DownloadStateCanceled,
        DownloadStateError,
        DownloadStateFinishedButInvalidChecksum
    }

    public interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage
    {
    }
}
