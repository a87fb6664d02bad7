/*
 * Forwards player callbacks to the on-screen seek bar and the playlist. Prepare and info events
 * set the bar's range and progress from the reported state. Completion moves the playlist on, and
 * received screenshot bytes are passed to the player. The first info event that reports playback
 * past position zero clears the screenshot, and size events resize the surface. Completion, info
 * and size events look the player up again through the activity, while prepare and screenshot
 * events use the player stored at construction.
 */
package kr.co.sysavan.ssmovieplayer;

import kotlin.jvm.internal.Intrinsics;

import android.widget.SeekBar;

/**
 * Relays SSMoviePlayerTestActivity's playback events to the seek bar and the player: it advances
 * the playlist, shows and clears screenshots, and passes the video size to the surface.
 */
public final class PlayerListener implements MoviePlayerHelper.PlaybackListener {
    final PlaylistPlayer playlistPlayer;
    final SSMoviePlayerTestActivity activity;
    final SeekBar seekBar;

    /**
     * The activity builds this with the player it has just created, so both references point to
     * the same player while the activity lives.
     */
    PlayerListener(PlaylistPlayer playlistPlayer, SSMoviePlayerTestActivity activity, SeekBar seekBar) {
        this.playlistPlayer = playlistPlayer;
        this.activity = activity;
        this.seekBar = seekBar;
    }

    @Override
    public void onPlayingComplete(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, MoviePlayerWrapper.PlaybackState info) {
        // The Kotlin Intrinsics checks throw if a callback passes null for any of these arguments.
        Intrinsics.checkParameterIsNotNull(helper, "ssmph");
        Intrinsics.checkParameterIsNotNull(item, "item");
        Intrinsics.checkParameterIsNotNull(info, "info");
        // Moving to the next item here chains the whole playlist: the intro plays first, then each
        // collected file in turn.
        PlaylistPlayer currentPlayer = this.activity.getPlayer();
        if (currentPlayer != null) {
            currentPlayer.next();
        }
    }

    @Override
    public void onPlayingError(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, MoviePlayerWrapper.PlaybackState info, int what, int extra) {
        Intrinsics.checkParameterIsNotNull(helper, "ssmph");
        Intrinsics.checkParameterIsNotNull(item, "item");
        Intrinsics.checkParameterIsNotNull(info, "info");
    }

    @Override
    public void onPlayingInfo(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, MoviePlayerWrapper.PlaybackState info) {
        Intrinsics.checkParameterIsNotNull(helper, "ssmph");
        Intrinsics.checkParameterIsNotNull(item, "item");
        Intrinsics.checkParameterIsNotNull(info, "info");
        SeekBar seekBar = this.seekBar;
        Intrinsics.checkExpressionValueIsNotNull(seekBar, "seekBar");
        // Progress uses the same units as the range set in onPrepareComplete, so the bar tracks
        // playback between prepare events.
        seekBar.setProgress(info.position);
        // The screenshot is cleared only once the player is playing and has moved past position 0,
        // so it stays up while playback has not started or sits at the start.
        if (info.playing && info.position > 0) {
            PlaylistPlayer currentPlayer = this.activity.getPlayer();
            if (currentPlayer != null) {
                // Passing null goes through the same showScreenShot call that onScreenShotReceived
                // uses with real image bytes.
                currentPlayer.showScreenShot(null);
            }
        }
    }

    @Override
    public void onPrepareComplete(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, MoviePlayerWrapper.PlaybackState info, boolean pauseRequested) {
        Intrinsics.checkParameterIsNotNull(helper, "ssmph");
        Intrinsics.checkParameterIsNotNull(item, "item");
        Intrinsics.checkParameterIsNotNull(info, "info");
        SeekBar seekBar = this.seekBar;
        Intrinsics.checkExpressionValueIsNotNull(seekBar, "seekBar");
        // The range is set before the progress, so the position is checked against the new item's
        // length. For example, a duration of 5000 gives a range of 0 to 5001.
        seekBar.setMax(info.duration + 1);
        Intrinsics.checkExpressionValueIsNotNull(seekBar, "seekBar");
        seekBar.setProgress(info.position);
        // Prepare reports a pending pause here. The activity uses this after it pauses the freshly
        // built playlist, so prepare does not start playback.
        if (pauseRequested) {
            this.playlistPlayer.pause();
        }
    }

    @Override
    public void onScreenShotReceived(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, byte[] fileData) {
        Intrinsics.checkParameterIsNotNull(helper, "ssmph");
        Intrinsics.checkParameterIsNotNull(item, "item");
        Intrinsics.checkParameterIsNotNull(fileData, "fileData");
        this.playlistPlayer.showScreenShot(fileData);
    }

    @Override
    public void onVideoSizeInfo(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, int width, int height) {
        Intrinsics.checkParameterIsNotNull(helper, "ssmph");
        Intrinsics.checkParameterIsNotNull(item, "item");
        PlaylistPlayer currentPlayer = this.activity.getPlayer();
        if (currentPlayer != null) {
            // The size reaches the surface only if the player and its surface both exist.
            // Otherwise the event is dropped.
            MovieView currentSurface = currentPlayer.getSurface();
            if (currentSurface != null) {
                currentSurface.setVideoSize(width, height);
            }
        }
    }
}
