/*
 * Deferred retry of SSMoviePlayer.play with a raw resource id.
 */
package kr.co.sysavan.ssgamelib

internal class PlayResourceIdTask(
    private val moviePlayer: SSMoviePlayer,
    private val resId: Int
) : Runnable {
    override fun run() {
        moviePlayer.play(resId)
    }
}
