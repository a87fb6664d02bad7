/*
 * Forwards the prepared event to the player's current prepared listener, read at callback time.
 */
package kr.co.sysavan.ssgamelib

import android.media.MediaPlayer

internal class PreparedListener(
    private val moviePlayer: SSMoviePlayer
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        moviePlayer.onPreparedListener?.onPrepared(mp)
    }
}
