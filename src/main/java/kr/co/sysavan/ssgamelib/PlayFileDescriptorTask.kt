/*
 * Deferred retry of SSMoviePlayer.play with a raw file descriptor, posted until a surface exists.
 */
package kr.co.sysavan.ssgamelib

import java.io.FileDescriptor

internal class PlayFileDescriptorTask(
    private val moviePlayer: SSMoviePlayer,
    private val fd: FileDescriptor
) : Runnable {
    override fun run() {
        moviePlayer.play(fd)
    }
}
