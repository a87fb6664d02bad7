/*
 * Loads one play item into the helper's player in two phases, each run through the helper's task
 * queue. The first phase pauses and releases the player, resets the position to zero and marks
 * playback paused. It then optionally fetches a screenshot from the local server before queuing
 * the second phase through MoviePlayerHelper.loadMovieFor. The second phase resolves the movie
 * URL, opens it when needed, seeks to the stored position and starts playback unless paused.
 */
package kr.co.sysavan.ssmovieplayer;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;

import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.ssmovieplayer.server.ServerManager;

final class LoadMovieRunnable implements Runnable {

    final MoviePlayerHelper.PlayItem playItem;
    final MoviePlayerHelper.PlayItem currentItem;
    final MoviePlayerHelper helper;
    /**
     * True selects the first phase (reset plus screenshot); false opens the movie and seeks to
     * position. MoviePlayerHelper passes true whenever the requested position is 0.
     */
    final boolean fromStart;
    final int position;

    LoadMovieRunnable(MoviePlayerHelper.PlayItem playItem, MoviePlayerHelper.PlayItem currentItem, MoviePlayerHelper helper, boolean fromStart, int position) {
        this.playItem = playItem;
        this.currentItem = currentItem;
        this.helper = helper;
        this.fromStart = fromStart;
        this.position = position;
    }

    @Override
    public final void run() {
        if (fromStart) {

            MoviePlayerWrapper ssmp = MoviePlayerHelper.getPlayer(helper);
            if (ssmp != null) {
                ssmp.pause();
                ssmp.release();
                // Resetting the position and pausing here means the later open starts at 0 and
                // does not start playing; play() must be called afterwards.
                helper.currentPosition = 0;
                MoviePlayerHelper.setPaused(helper, true);
            }

            if (!TextUtils.isEmpty(playItem.getImagePath())) {

                String screenShotUrl = ServerManager.Companion.getInstance().baseUrl() + playItem.getImagePath();
                final LiteFileDownloadManager lfdm = new LiteFileDownloadManager(screenShotUrl);
                lfdm.setListener(new LiteFileDownloadManager.DownloadListener() {

                    @Override
                    public void onComplete(int networkStatusCode, boolean executed, boolean isSaveOk) {
                        Log.i("ssmovieplayerhelper", "image load onComplete " + networkStatusCode + " " + executed + " " + isSaveOk);
                        // The download completes through a listener, so the helper's item may have
                        // been replaced meanwhile; only the still-current item gets its screenshot
                        // and its second load phase.
                        if (playItem == helper.getPlayItem()) {

                            if (executed && (networkStatusCode == HttpURLConnection.HTTP_OK)) {
                                MoviePlayerHelper.PlaybackListener listener = MoviePlayerHelper.getListener(helper);
                                if (listener != null) {
                                    listener.onScreenShotReceived(helper, playItem, lfdm.getBody());
                                }
                            }
                            // Runs whether or not the image request succeeded, so a failed
                            // screenshot does not block the movie load; false selects the
                            // open-and-seek phase.
                            MoviePlayerHelper.loadMovieFor(helper, false, 0);
                        } else {
                            Log.d("ssmovieplayerhelper", "index != mCurrentPlayListItemIndex");
                        }
                    }
                });
                lfdm.startDownload();
            } else {
                MoviePlayerHelper.loadMovieFor(helper, false, 0);
            }
        } else {
            helper.currentPosition = position;
            String url = ServerManager.Companion.getInstance().baseUrl() + playItem.getFullPath();
            // Absolute http or https paths bypass the local server's base URL, e.g. an item built
            // from an absolute URL is opened as given.
            if (playItem.getFullPath().startsWith("http://") || playItem.getFullPath().startsWith("https://")) {
                url = playItem.getFullPath();
            }
            MoviePlayerWrapper ssmp = MoviePlayerHelper.getPlayer(helper);
            if (ssmp != null) {

                // Reopens only when the URL changed or the player is not playing; reopening stores
                // the new player id on the item, which MoviePlayerHelper uses to filter out
                // callbacks from earlier opens.
                if (!TextUtils.equals(MoviePlayerHelper.getCurrentPath(helper), url)
                        || !ssmp.isPlaying()) {
                    Log.i("ssmovieplayerhelper", "Prepare!!!");
                    MoviePlayerHelper.setCurrentPath(helper, url);
                    playItem.setPlayId(ssmp.open(url));
                    ssmp.seekTo(helper.currentPosition);
                }

                // A paused helper stays loaded at the seek position without starting.
                if (!MoviePlayerHelper.isPaused(helper)) {
                    helper.play();
                }
            }
        }
    }
}
