/*
 * Starts the current MediaPlayer whenever a video size is reported.
 */
package kr.co.sysavan.ssgamelib

import android.media.MediaPlayer

internal class VideoSizeChangedListener(
    private val moviePlayer: SSMoviePlayer
) : MediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {
        moviePlayer.mediaPlayer?.start()
    }
}
