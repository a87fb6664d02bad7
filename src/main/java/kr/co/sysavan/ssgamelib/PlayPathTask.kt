/*
 * Deferred retry of SSMoviePlayer.play with a path string.
 */
package kr.co.sysavan.ssgamelib

internal class PlayPathTask(
    private val moviePlayer: SSMoviePlayer,
    private val path: String
) : Runnable {
    override fun run() {
        moviePlayer.play(path)
    }
}
