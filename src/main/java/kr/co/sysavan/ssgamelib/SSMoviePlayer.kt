/*
 * Plays a video onto a SurfaceView through one MediaPlayer, which is rebuilt on every play call.
 * Each play overload checks the surface flag kept by the SurfaceHolder callbacks; without a
 * surface, it reposts itself every 50 ms on playHandler and returns false. With a surface,
 * playInternal discards the old player, wires the forwarding listener classes back to this object
 * and starts polling for the first rendered frame; the overload then sets the data source and
 * prepares synchronously. No play overload calls start; playback begins when the size-change
 * listener calls start.
 */
package kr.co.sysavan.ssgamelib

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.IOException

class SSMoviePlayer(
    private val context: Context,
    private val surfaceView: SurfaceView
) : SurfaceHolder.Callback {

    interface OnRenderStartAtFirst {
        fun onRenderStartFromFirst()
    }

    /**
     * The forwarding listener classes read these on every callback, so a setter call also affects
     * a player that already exists.
     */
    internal var onPreparedListener: MediaPlayer.OnPreparedListener? = null
    internal var onBufferingUpdateListener: MediaPlayer.OnBufferingUpdateListener? = null
    internal var onCompletionListener: MediaPlayer.OnCompletionListener? = null
    internal var onErrorListener: MediaPlayer.OnErrorListener? = null
    internal var onRenderStartAtFirst: OnRenderStartAtFirst? = null

    /**
     * Only the SurfaceHolder callbacks set and clear this flag; play calls defer themselves while
     * it is false.
     */
    private var isSurfaceCreated = false
    private var surfaceHolder: SurfaceHolder

    var mediaPlayer: MediaPlayer? = null
        private set
    /**
     * Deferred play retries are posted here, and because it is bound to the main Looper they run
     * on the main thread.
     */
    var playHandler: Handler = Handler(Looper.getMainLooper())

    internal var handler: Handler = Handler(Looper.getMainLooper())

    init {
        surfaceHolder = surfaceView.holder.also {
            it.addCallback(this)
            it.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }

        // This replaces the main-Looper handler with one bound to the constructing thread's
        // Looper, so render polling runs there; Handler() throws if that thread has no Looper.
        handler = Handler()
    }

    // Polls until playback has advanced, then reports that rendering started.
    internal val mCheckerRenderStart = object : Runnable {
        override fun run() {
            // A null player ends the polling. Otherwise the check repeats every 100 ms: positions
            // 0, 0, then 40 report once, about 200 ms after the first check, and polling stops.
            if (mediaPlayer != null) {
                if (mediaPlayer!!.currentPosition > 0) {
                    onRenderStartAtFirst?.onRenderStartFromFirst()
                } else {
                    handler.postDelayed(this, 100)
                }
            }
        }
    }

    /**
     * The caller keeps ownership of afd, because only its offset and length window goes to the
     * player and it is not closed here.
     */
    fun play(afd: AssetFileDescriptor): Boolean {
        if (!isSurfaceCreated) {
            playHandler.postDelayed(PlayAssetDescriptorTask(this, afd), 50)
            return false
        }

        // This must precede setDataSource, since it supplies the fresh idle player that
        // setDataSource requires.
        playInternal()

        try {
            mediaPlayer?.apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)

                prepare()
            }
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    fun play(resId: Int): Boolean {
        if (!isSurfaceCreated) {
            playHandler.postDelayed(PlayResourceIdTask(this, resId), 50)
            return false
        }

        playInternal()

        try {
            // use closes the raw resource descriptor once prepare returns or throws.
            context.resources.openRawResourceFd(resId).use { afd ->
                mediaPlayer?.apply {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)

                    prepare()
                }
            }
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    fun play(fd: FileDescriptor): Boolean {
        if (!isSurfaceCreated) {
            playHandler.postDelayed(PlayFileDescriptorTask(this, fd), 50)
            return false
        }

        playInternal()

        try {
            mediaPlayer?.apply {
                setDataSource(fd)

                prepare()
            }
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    fun play(path: String): Boolean {
        if (!isSurfaceCreated) {
            playHandler.postDelayed(PlayPathTask(this, path), 50)
            return false
        }

        playInternal()

        try {
            mediaPlayer?.apply {
                setDataSource(path);

                prepare();
            }
        } catch (e: FileNotFoundException) {
            // Unlike the other overloads, this one reports a missing file as false and prints no
            // stack trace.
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    fun pause(): Boolean {
        mediaPlayer?.let {
            // Returns true only when a playing player was paused; returns false with no player or
            // when it is already paused.
            if (it.isPlaying) {
                mediaPlayer?.pause()
                return true
            }
        }

        return false
    }

    fun resume(): Boolean {
        mediaPlayer?.let {
            // Returns true whenever a player exists and is not playing, including after
            // completion, because start is then issued.
            if (it.isPlaying.not()) {
                mediaPlayer?.start()
                return true
            }
        }

        return false
    }

    fun release() {
        mediaPlayer?.apply {
            setVolume(0f, 0f)

            // stop throws on a player whose prepare failed; it is released all the same.
            try {
                stop()
            } catch (e: IllegalStateException) {
            }

            release()
        }

        // Clearing the reference makes pause and resume return false and ends mCheckerRenderStart
        // at its next check.
        mediaPlayer = null
    }

    fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener?) {
        onPreparedListener = listener
    }

    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener?) {
        onBufferingUpdateListener = listener
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener?) {
        onCompletionListener = listener
    }

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener?) {
        onErrorListener = listener
    }
    fun setOnRenderStartAtFirst(listener: OnRenderStartAtFirst?) {
        onRenderStartAtFirst = listener
    }

    private fun playInternal() {
        if (mediaPlayer != null) {
            release()
        }

        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).let { am ->
            mediaPlayer = MediaPlayer().apply {
                // The display is bound to the holder captured at construction, which is why play
                // waits for surfaceCreated.
                setDisplay(surfaceHolder)

                setOnPreparedListener(PreparedListener(this@SSMoviePlayer))
                setOnBufferingUpdateListener(BufferingUpdateListener(this@SSMoviePlayer))
                setOnCompletionListener(CompletionListener(this@SSMoviePlayer))
                setOnVideoSizeChangedListener(VideoSizeChangedListener(this@SSMoviePlayer))
                setOnErrorListener(ErrorListener(this@SSMoviePlayer))
            }
        }

        // Removing before posting keeps a single polling chain when play is called again while
        // earlier polling is still pending.
        handler.removeCallbacks(mCheckerRenderStart)
        handler.post(mCheckerRenderStart)
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        isSurfaceCreated = true
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Later play calls defer again until the surface is recreated, and a current player is
        // left as it is.
        isSurfaceCreated = false
    }
}
