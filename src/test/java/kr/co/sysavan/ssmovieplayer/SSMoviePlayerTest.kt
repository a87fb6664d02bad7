/*
 * Robolectric test that SSMoviePlayer plays a packaged resource on a SurfaceView that already has
 * a surface, and reports through its listener that the movie is prepared.
 */
package kr.co.sysavan.ssmovieplayer

import android.app.Activity
import android.os.Looper
import android.view.SurfaceView
import kr.co.sysavan.ssgamelib.R
import kr.co.sysavan.ssgamelib.SSMoviePlayer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

@RunWith(RobolectricTestRunner::class)
class SSMoviePlayerTest {
    @Test
    fun playsAShippedResourceOnAnExistingSurface() {
        // Robolectric's MediaPlayer prepares any source it is given a duration for
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(5000, 0) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = SurfaceView(activity).also { activity.setContentView(it) }
        // The player is bound to this view before the surface callbacks are sent.
        val player = SSMoviePlayer(activity, view)
        var prepared = false
        player.setOnPreparedListener { prepared = true }
        // Robolectric creates no surface, so the created callback is sent by hand; toList iterates
        // a copy in case a callback changes the list.
        shadowOf(view).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(view.holder) }

        // play returns true for the resource, and the prepared callback runs only once the main
        // looper is idled.
        assertTrue(player.play(R.drawable.sslocalpush_icon))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prepared)
        player.release()
    }
}
