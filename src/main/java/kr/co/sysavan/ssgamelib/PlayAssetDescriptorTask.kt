/*
 * Deferred retry of SSMoviePlayer.play with an asset descriptor, posted while no surface exists
 * yet.
 */
package kr.co.sysavan.ssgamelib

import android.content.res.AssetFileDescriptor

internal class PlayAssetDescriptorTask(
    private val moviePlayer: SSMoviePlayer,
    private val afd: AssetFileDescriptor
) : Runnable {
    override fun run() {
        moviePlayer.play(afd)
    }
}
