/*
 * Forwards MediaPlayer buffering progress to whatever buffering listener is currently set on the
 * SSMoviePlayer, if any.
 */
package kr.co.sysavan.ssgamelib

import android.media.MediaPlayer

internal class BufferingUpdateListener(
    private val moviePlayer: SSMoviePlayer
) : MediaPlayer.OnBufferingUpdateListener {
    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        moviePlayer.onBufferingUpdateListener?.onBufferingUpdate(mp, percent)
    }
}
