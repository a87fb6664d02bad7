/*
 * On playback completion, stops render-start polling on the player's handler, then forwards
 * completion to the caller's listener.
 */
package kr.co.sysavan.ssgamelib

import android.media.MediaPlayer

internal class CompletionListener(
    private val moviePlayer: SSMoviePlayer
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        moviePlayer.handler.removeCallbacks(moviePlayer.mCheckerRenderStart)
        moviePlayer.onCompletionListener?.onCompletion(mp)
    }
}
