/*
 * Wraps a MoviePlayerWrapper with a queue of deferred commands that run on the main thread only
 * once the local ServerManager reports running and ready, so seeks, plays and loads issued earlier
 * are replayed in order. A caller selects an item with playItem, which queues a LoadMovieRunnable;
 * that runnable reads and writes the helper's position, paused flag and current path through the
 * static accessors. Player callbacks reach the PlaybackListener only when their player id matches
 * the current item's id. stop and reload, and saveState and restoreState, carry the position and
 * paused flag across server restarts and activity recreation.
 */
package kr.co.sysavan.ssmovieplayer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.util.LinkedList;

import kr.co.sysavan.ssmovieplayer.server.ServerManager;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class MoviePlayerHelper implements MoviePlayerWrapper.PlaybackListener {
    private static final SSOneThreadExecutor logger = new SSOneThreadExecutor("SSMoviePlayer");

    private static final boolean isApiLevel11Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private MoviePlayerWrapper player;
    /**
     * Position to seek to on the next open; written by LoadMovieRunnable, stop and restoreState. A
     * value of 0 means a fresh start with the screenshot phase.
     */
    protected int currentPosition;
    /**
     * Starts true so a newly loaded item waits for play(); play() clears it inside its queued
     * task.
     */
    private boolean paused = true;
    private PlaybackListener listener;
    private PlayItem currentItem;
    private Context context;
    /**
     * Static, so every helper posts to the same main-thread handler.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Commands waiting for the server; appended by postTask and drained only under this helper's
     * lock on the main thread.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    /**
     * URL last opened; LoadMovieRunnable compares against it to avoid reopening the same movie,
     * and stop resets it to empty so the next load reopens.
     */
    private String currentPath = "";

    /**
     * One movie and its optional screenshot as server-relative or absolute paths, plus the player
     * id assigned when the movie is opened.
     */
    public static final class PlayItem {
        /**
         * Set from the return value of MoviePlayerWrapper.open; helper callbacks carrying another
         * id are ignored while this item is current.
         */
        private int playId;
        private final String fullPath;
        private final String imagePath;

        public PlayItem(String fullPath) {
            this.fullPath = fullPath;
            // An empty image path makes LoadMovieRunnable skip the screenshot download.
            imagePath = new String();
        }

        public PlayItem(String fullPath, String imgPath) {
            this.fullPath = fullPath;
            this.imagePath = imgPath;
        }

        public static final PlayItemFactory companion = new PlayItemFactory();

        public int getPlayId() {
            return playId;
        }

        public void setPlayId(int playId) {
            this.playId = playId;
        }

        /**
         * Writes both paths under the keys the JSONObject constructor reads back; the player id is
         * not stored.
         */
        public void writeTo(JSONObject obj) throws JSONException {
            obj.put("fullPath", fullPath);
            obj.put("imagePath", imagePath);
        }

        public String getFullPath() {
            return fullPath;
        }

        public String getImagePath() {
            return imagePath;
        }

        /**
         * optString yields an empty string for a missing key, so an item saved without imagePath
         * loads without a screenshot.
         */
        public PlayItem(JSONObject obj) {
            fullPath = obj.optString("fullPath");
            imagePath = obj.optString("imagePath");
        }

        public static final class PlayItemFactory {
            private PlayItemFactory() {
            }

            public PlayItem fromAsset(String assetPath) {
                return new PlayItem(ServerManager.Companion.assetUrl(assetPath));
            }

            public PlayItem fromUrl(String url) {
                return new PlayItem(url);
            }

            /**
             * Both URLs come from ServerManager for the same package file, one for the movie entry
             * and one for the image entry.
             */
            public PlayItem createWithImage(File npkFile, String movieName, String imgName) {
                return new PlayItem(ServerManager.Companion.npkUrl(npkFile.getAbsolutePath(), movieName),
                        ServerManager.Companion.npkUrl(npkFile.getAbsolutePath(), imgName));
            }


            /**
             * Like createWithImage, but passes the four size values to ServerManager for both
             * URLs.
             */
            public PlayItem createScaled(File npkFile, String movieName, String imgName, int ww, int wh, int sw, int sh) {
                return new PlayItem(ServerManager.Companion.encryptedNpkUrl(npkFile.getAbsolutePath(), movieName, ww, wh, sw, sh),
                        ServerManager.Companion.encryptedNpkUrl(npkFile.getAbsolutePath(), imgName, ww, wh, sw, sh));
            }
        }
    }

    public interface PlaybackListener {
        void onPrepareComplete(MoviePlayerHelper helper, PlayItem playItem, MoviePlayerWrapper.PlaybackState info, boolean autoplay);

        void onPlayingComplete(MoviePlayerHelper helper, PlayItem playItem, MoviePlayerWrapper.PlaybackState info);

        void onPlayingError(MoviePlayerHelper helper, PlayItem playItem, MoviePlayerWrapper.PlaybackState info, int what, int extra);

        void onPlayingInfo(MoviePlayerHelper helper, PlayItem playItem, MoviePlayerWrapper.PlaybackState info);

        void onScreenShotReceived(MoviePlayerHelper helper, PlayItem playItem, byte[] imageBytes);

        void onVideoSizeInfo(MoviePlayerHelper helper, PlayItem playItem, int videoWidth, int videoHeight);
    }

    /**
     * The application context must be stored before startWebServer, which starts the server only
     * when the context is non-null.
     */
    public MoviePlayerHelper(Context context) {
        player = new MoviePlayerWrapper();

        if (player != null) {
            player.setListener(this);
        }


        this.context = context.getApplicationContext();

        startWebServer();
    }

    // Accessors used by LoadMovieRunnable
    public static final void setCurrentPath(MoviePlayerHelper helper, String path) {
        helper.currentPath = path;
    }

    public static final void setPaused(MoviePlayerHelper helper, boolean paused) {
        helper.paused = paused;
    }

    /**
     * Goes through loadMovie, so the new LoadMovieRunnable is built for the helper's current item,
     * not for any item the caller holds.
     */
    public static final void loadMovieFor(MoviePlayerHelper helper, boolean loadImage, int position) {
        helper.loadMovie(loadImage, position);
    }

    public static final boolean isPaused(MoviePlayerHelper helper) {
        return helper.paused;
    }

    public static final MoviePlayerWrapper getPlayer(MoviePlayerHelper helper) {
        return helper.player;
    }

    public static final PlaybackListener getListener(MoviePlayerHelper helper) {
        return helper.listener;
    }

    public static final String getCurrentPath(MoviePlayerHelper helper) {
        return helper.currentPath;
    }

    public static final LinkedList<Runnable> getPendingTasks(MoviePlayerHelper helper) {
        return helper.pendingTasks;
    }

    public final synchronized PlayItem getPlayItem() {
        return currentItem;
    }

    public final synchronized void seekTo(final int position) {
        postTask(new Runnable() {
            @Override
            public final void run() {
                if (player != null) {
                    player.seekTo(position);
                }
            }
        });
    }

    public final synchronized void saveState(Bundle outState) {
        writeState(outState);
    }

    public final synchronized void setSurfaceView(SurfaceView surfaceView) {
        if (player != null) {
            player.setSurfaceView(surfaceView);
        }
    }

    /**
     * A null task only triggers a drain. The drain runs directly when already on the main thread,
     * otherwise through mainHandler; if the server is not running and ready, tasks stay queued
     * until the ready callback posts again. Running directly holds this lock re-entrantly, so a
     * task that posts further tasks, as reload's does, nests a drain without deadlock.
     */
    protected final synchronized void postTask(Runnable task) {
        if (task != null) {
            pendingTasks.addLast(task);
        }
        Runnable taskWrapper = new Runnable() {
            @Override
            public final void run() {
                if (ServerManager.Companion.getInstance().isRunning() && ServerManager.Companion.getInstance().isReady()) {
                    synchronized (MoviePlayerHelper.this) {
                        // Loops until empty, so tasks added by a running task also run in this
                        // pass.
                        while (!pendingTasks.isEmpty()) {
                            pendingTasks.pop().run();
                        }
                    }
                }
            }
        };
        if (Looper.getMainLooper() == Looper.myLooper()) {
            taskWrapper.run();
        } else {
            mainHandler.post(taskWrapper);
        }
    }


    @Override
    public void onPrepared2(MoviePlayerWrapper ssmp, MoviePlayerWrapper.PlaybackState info) {
        // Events from an earlier open carry a different player id and are dropped. The last
        // argument is true only for a fresh start still paused, e.g. currentPosition 0 and paused
        // true after LoadMovieRunnable's reset.
        if (currentItem != null && info.playerId == currentItem.getPlayId()) {
            if (listener != null) {
                listener.onPrepareComplete(this, currentItem, info, currentPosition == 0 && paused);
            }
        }
    }

    @Override
    public void onCompletion2(MoviePlayerWrapper ssmp, MoviePlayerWrapper.PlaybackState info) {
        if (currentItem != null && info.playerId == currentItem.getPlayId()) {
            if (listener != null) {
                listener.onPlayingComplete(this, currentItem, info);
            }
        }
    }

    @Override
    public void onError2(MoviePlayerWrapper ssmp, MoviePlayerWrapper.PlaybackState info, int what, int extra) {
        if (currentItem != null && info.playerId == currentItem.getPlayId()) {
            if (listener != null) {
                listener.onPlayingError(this, currentItem, info, what, extra);
            }
        }
    }

    @Override
    public void onProgress(MoviePlayerWrapper ssmp, MoviePlayerWrapper.PlaybackState info) {
        if (currentItem != null && info.playerId == currentItem.getPlayId()) {
            if (listener != null) {
                listener.onPlayingInfo(this, currentItem, info);
            }
        }
    }

    @Override
    public void onVideoSizeChanged2(MoviePlayerWrapper ssmp, MoviePlayerWrapper.PlaybackState info, int width, int height) {
        if (currentItem != null && info.playerId == currentItem.getPlayId()) {
            if (listener != null) {
                listener.onVideoSizeInfo(this, currentItem, width, height);
            }
        }
    }

    private void loadMovie(final boolean loadImage, final int position) {
        Log.i("ssmovieplayerhelper", "loadMovie - " + loadImage);

        final PlayItem pi = currentItem;
        if (pi != null) {
            postTask(new LoadMovieRunnable(pi, pi, this, loadImage, position));
        }
    }

    /**
     * Position 0 selects the reset-and-screenshot phase; any other position opens the movie
     * directly and seeks there, e.g. playItem(item, 5000) opens and seeks to 5000.
     */
    public synchronized void playItem(PlayItem playItem, int position) {
        this.currentItem = playItem;
        loadMovie(position == 0, position);
    }

    public final synchronized void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public synchronized void play() {
        postTask(new Runnable() {
            public final void run() {
                // Cleared inside the queued task, so a play() issued before the server is ready
                // takes effect only when the queue drains.
                paused = false;
                if (player != null) {
                    player.play();
                }
            }
        });
    }

    protected void writeState(Bundle outState) {
        // Keys must match those read in restoreState.
        outState.putInt("ssmovieplayerhelperfornpk_current_playing_position", currentPosition);
        outState.putBoolean("ssmovieplayerhelperfornpk_paused", paused);
    }

    protected final synchronized void startWebServer() {
        if (!ServerManager.Companion.getInstance().isRunning()) {
            Log.i("ssmovieplayerhelper", "WebServer start ");
            if (context != null) {
                // The ready callback adds no task; it only drains whatever was queued while the
                // server started.
                ServerManager.Companion.getInstance().start(context, ServerManager.port, new ServerManager.ReadyCallback() {
                    @Override
                    public void onReady() {
                        postTask(null);
                    }
                });
            }
        }
    }

    /**
     * Restarts the server if stop() shut it, then queues a load from the position stop() saved;
     * that load waits in the queue until the server is ready.
     */
    public final synchronized void reload() {
        startWebServer();
        postTask(new Runnable() {
            public final void run() {
                loadMovie(currentPosition == 0, currentPosition);
            }
        });
    }

    public synchronized void pause() {
        postTask(new Runnable() {
            public final void run() {
                if (player != null) {
                    player.pause();
                }
            }
        });
    }

    public final synchronized void stop() {
        // Saves the player's position and playing flag so reload or saveState can resume, e.g. a
        // player stopped at 12000 while playing leaves currentPosition 12000 and paused false.
        MoviePlayerWrapper.PlaybackState currentState = player != null
                ? player.getState()
                : null;
        if (currentState != null) {
            currentPosition = currentState.position;
            paused = !currentState.playing;
        }

        if (player != null) {
            player.pause();
        }
        if (player != null) {
            player.release();
        }
        // Clearing the path makes the next load reopen the URL even when it is unchanged.
        currentPath = "";

        ServerManager.Companion.getInstance().stop();
    }

    /**
     * Unlike stop, keeps no position and drops the listener and player; afterwards
     * LoadMovieRunnable and the queued commands skip the player. setSurfaceView(null) must run
     * before the player is nulled, since it only forwards to a non-null player.
     */
    public void release() {
        if (player != null) {
            player.pause();
        }
        if (player != null) {
            player.release();
        }
        ServerManager.Companion.getInstance().stop();

        setListener(null);
        setSurfaceView(null);
        player = null;
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("ssmovieplayerhelperfornpk_current_playing_position", 0);
            // Any saved position above 0 forces playback to resume; only at 0 is the saved paused
            // flag used, falling back to the current value when absent. E.g. position 3000 saved
            // with paused true restores paused false.
            paused = currentPosition > 0 ? false : savedInstanceState.getBoolean("ssmovieplayerhelperfornpk_paused", paused);
        }
    }

    public static final class Companion {
        private Companion() {

        }
    }

    public static final Companion Companion = new Companion();
}
