package kr.co.sysavan.ssmovieplayer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import kr.co.sysavan.ssmovieplayer.server.ServerManager
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import kr.co.sysavan.sspatcher.SSFileHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes a ZIP at file, the stand-in npk format that HttpServer reads. */
fun writeNpk(file: File, entries: Map<String, ByteArray>): File {
    file.parentFile!!.mkdirs()
    ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
    }
    return file
}

fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
class MoviePlayerTest {
    private lateinit var app: Application
    private val server get() = ServerManager.getCurrentInstance()!!

    @Before
    fun setUp() {
        app = freshApplication()
        ServerManager.setInstance(null)
        // Robolectric's MediaPlayer plays any movie the local server names, 5 s long
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(5000, 0) }
    }

    @After
    fun tearDown() {
        ServerManager.getCurrentInstance()?.stop()
    }

    /** A holder whose surface is valid, as a device's is once the view shows. */
    private fun validHolder(): SurfaceHolder {
        val surface = Surface(SurfaceTexture(0))
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
    }

    /** The platform's surfaceCreated with a valid surface, as a device sends it once the view shows. */
    private fun surfaceCreated(view: MovieView) {
        val holder = validHolder()
        shadowOf(view.surfaceView).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    private fun media(helper: MoviePlayerHelper): MediaPlayer? = MoviePlayerHelper.getPlayer(helper).player

    /** Waits until the helper's player has prepared the movie at the local server's path. */
    private fun awaitPrepared(helper: MoviePlayerHelper, path: String) = idleUntil("$path prepared") {
        val mp = media(helper)
        MoviePlayerHelper.getPlayer(helper).isPlaying && mp != null &&
            shadowOf(mp).dataSource == DataSource.toDataSource(server.baseUrl() + path)
    }

    @Test
    fun playlistPlaysItsItemsFromTheLocalServerAndShowsTheScreenshot() {
        val pkg = writeNpk(File(app.filesDir, "pack.npk"), mapOf("song.mp4" to ByteArray(64), "s.png" to png(6, 4)))
        val player = PlaylistPlayer(app)
        val view = MovieView(app)
        player.setSurface(view)
        val intro = MoviePlayerHelper.PlayItem.companion.fromAsset("intro600.mp4")
        player.addItem(intro)
        val song = MoviePlayerHelper.PlayItem.companion.createWithImage(pkg, "song.mp4", "s.png")
        player.addItem(song)
        surfaceCreated(view)

        // the song is left before its screenshot arrives: that screenshot is not shown
        player.playItem(song, 0)
        player.playItem(intro, 0)
        awaitPrepared(player, "/asset/intro600.mp4")
        idleUntil("the song's screenshot download") {
            ShadowLog.getLogsForTag("ssmovieplayerhelper").any { it.msg.startsWith("image load onComplete") }
        }
        assertNull(view.imageView.drawable)
        assertTrue(player.next())
        idleUntil("the screenshot") { view.imageView.drawable != null }
        assertEquals(6, (view.imageView.drawable as BitmapDrawable).bitmap.width)
        awaitPrepared(player, "/file" + pkg.absolutePath + "@npk/song.mp4")
        assertFalse(player.next())

        assertTrue(player.previous())
        assertFalse(player.previous())
        // an item played by name becomes the current one for next and previous
        player.playItem(song, 0)
        assertFalse(player.next())
        assertTrue(player.previous())
        awaitPrepared(player, "/asset/intro600.mp4")
        player.seekTo(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1200, media(player)!!.currentPosition)
        player.release()
    }

    @Test
    fun aMovieOpenedBeforeItsSurfaceIsSetIsPreparedOnAnAlreadyValidSurface() {
        val player = PlaylistPlayer(app)
        val intro = MoviePlayerHelper.PlayItem.companion.fromAsset("intro600.mp4")
        player.addItem(intro)
        player.playItem(intro, 0)
        idleUntil("the intro opened") { media(player) != null }
        val holder = validHolder()
        player.setSurfaceView(object : SurfaceView(app) { override fun getHolder() = holder })
        awaitPrepared(player, "/asset/intro600.mp4")
        player.release()
    }

    @Test
    fun testScreenStartsPausedOnTheIntroAndItsButtonsDriveThePlayer() {
        // one npk where the screen looks for them: a path with "bodle", a name ending in ".npk"
        writeNpk(SSFileHelper.externalFile("sysavan/bodle/a.npk"), mapOf("song.mp4" to ByteArray(64), "s.jpg" to png(5, 5)))
        val controller = Robolectric.buildActivity(SSMoviePlayerTestActivity::class.java).setup()
        val activity = controller.get()
        val player = activity.player
        surfaceCreated(player.surface)
        fun click(id: Int) = activity.findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

        awaitPrepared(player, "/asset/intro600.mp4")
        assertFalse(media(player)!!.isPlaying)
        click(R.id.btn_play)
        assertTrue(media(player)!!.isPlaying)
        click(R.id.btn_pause)
        assertFalse(media(player)!!.isPlaying)

        click(R.id.btn_next)
        // the screen's npk items carry ServerManager's encrypted token, which the server accepts
        idleUntil("the npk item's screenshot") { player.surface.imageView.drawable != null }
        idleUntil("the npk movie") { MoviePlayerHelper.getCurrentPath(player).contains("@npk@") }
        click(R.id.btn_prev)
        awaitPrepared(player, "/asset/intro600.mp4")

        val seekBar = activity.findViewById<SeekBar>(R.id.seek_bar)
        seekBar.progress = 2500
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2500, media(player)!!.currentPosition)

        // leaving the screen and coming back keeps the paused movie paused where it was
        controller.pause().resume()
        awaitPrepared(player, "/asset/intro600.mp4")
        assertFalse(media(player)!!.isPlaying)
        assertEquals(2500, media(player)!!.currentPosition)
    }

    @Test
    fun movieViewPlacesTheVideoByItsViewMode() {
        val view = MovieView(app)
        view.setVideoSize(400, 200)
        fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        fun bounds(mode: Int): Rect {
            view.setViewMode(mode)
            view.measure(exactly(100), exactly(300))
            view.layout(0, 0, 100, 300)
            return view.surfaceView.run { Rect(left, top, right, bottom) }
        }
        assertEquals(Rect(0, 125, 100, 175), bounds(5)) // fit inside, centred
        assertEquals(Rect(-250, 0, 350, 300), bounds(4)) // fill, centred
        assertEquals(Rect(0, 250, 100, 300), bounds(0x2105)) // fit inside, bottom left
        assertEquals(Rect(-300, 0, 100, 200), bounds(0x1201)) // native size, top right
        assertEquals(Rect(-300, 0, 100, 200), bounds(0xFFFF)) // left as they were
        assertEquals(Rect(0, 0, 100, 300), bounds(0)) // stretched
        assertEquals(Rect(50, 150, 50, 150), bounds(7)) // unknown: empty
        assertEquals(Rect(0, 125, 100, 175), bounds(2)) // fit width
        // the screenshot lies over the video exactly
        assertEquals(Rect(0, 125, 100, 175), view.imageView.run { Rect(left, top, right, bottom) })
    }
}
