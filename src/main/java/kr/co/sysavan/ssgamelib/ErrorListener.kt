/*
 * On a player error, stops render-start polling and forwards the error; returning false lets
 * MediaPlayer go on to report completion.
 */
package kr.co.sysavan.ssgamelib

import android.media.MediaPlayer

internal class ErrorListener(
    private val moviePlayer: SSMoviePlayer
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        moviePlayer.handler.removeCallbacks(moviePlayer.mCheckerRenderStart)
        moviePlayer.onErrorListener?.onError(mp, what, extra)

        return false
    }
}
