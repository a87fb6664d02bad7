/*
 * Wraps one Android MediaPlayer at a time, ties its video output to a SurfaceView and reports
 * playback changes to a PlaybackListener. open replaces any earlier player, sets the data source
 * and starts asynchronous preparation only once a valid surface and a player both exist; the
 * surface callbacks retry when the surface arrives later. Until onPrepared sets the playing flag,
 * play, pause and seekTo are queued in pendingActions and replayed in order on the main thread.
 * While playing, a Timer posts progress reports every 500 ms through a main-looper Handler, and
 * each report first refreshes the shared PlaybackState from the player.
 */
package kr.co.sysavan.ssmovieplayer;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 비디오 플레이어 Wrapper Class. 재생, 일시정지, 정지, 탐색 등의 용이함을 제공한다.
 */
public final class MoviePlayerWrapper
implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback {

    // region [companionObject]

    public static final class PlaybackState {

        /** MediaPlayer를 구분하기 위한 ID */
        public int playerId;
        /**
         * Both values are in milliseconds, copied from getCurrentPosition and getDuration by
         * refreshState.
         */
        public int position;
        public int duration;
        /**
         * Mirrors MediaPlayer.isPlaying at the last refresh, unlike the wrapper's own playing
         * flag, which means the player has been prepared.
         */
        public boolean playing;
    }

    /**
     * 동영상 상태가 바뀔 때 감지할 수 있는 이벤트 모음.
     */
    public interface PlaybackListener {

        /**
         * Called on the main thread after preparation, before any queued play, pause or seek
         * actions run.
         */
        void onPrepared2(MoviePlayerWrapper self, PlaybackState state);

        /**
         * Not posted to the main thread; it arrives on whichever thread MediaPlayer delivers the
         * size callback, with an empty state if none exists.
         */
        void onVideoSizeChanged2(MoviePlayerWrapper self, PlaybackState state, int width, int height);

        /**
         * Also fired by the four-second check in play when playback never showed a rendered frame.
         */
        void onCompletion2(MoviePlayerWrapper self, PlaybackState state);

        /**
         * MediaPlayer 내부에서 에러가 발생하면 호출된다.
         */
        void onError2(MoviePlayerWrapper self, PlaybackState state, int what, int extra);

        /**
         * Fired every 500 ms while the progress timer runs, and after play, pause and each
         * completed seek.
         */
        void onProgress(MoviePlayerWrapper self, PlaybackState state);

    }

    /**
     * Holds no members; the static helpers at the end of the class take the wrapper as an argument
     * instead.
     */
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }

    // endregion


    // region [field]

    private PlaybackListener listener;

    /**
     * Cancelled and set to null by releasePlayer, so this first instance is discarded when open is
     * called; play installs a fresh one each time.
     */
    private Timer progressTimer = new Timer();

    /**
     * Holds calls made before preparation finished, kept in call order including duplicates;
     * cleared by releasePlayer and drained by onPrepared.
     */
    private ArrayList<Runnable> pendingActions = new ArrayList<>();

    /**
     * Static, so it is shared by every instance; each constructor replaces it with another handler
     * on the same main looper.
     */
    private static Handler handler;

    private SurfaceView surfaceView;

    /**
     * 안드로이드 플랫폼의 SurfaceView 준비 여부
     */
    private volatile boolean surfaceReady;

    /**
     * Set when the current player reports its first rendered video frame; the check scheduled in
     * play reads it.
     */
    private volatile boolean renderStarted;

    /**
     * Guards against calling prepareAsync twice for one player; only releasePlayer resets it.
     */
    private volatile boolean preparing;

    /**
     * True from onPrepared until the player is released; pause leaves it true, so it means
     * prepared, not actively playing.
     */
    private volatile boolean playing;

    private volatile MediaPlayer player;

    /**
     * Replaced for each new player and null after release, so callbacks build an empty
     * PlaybackState when they find none.
     */
    private PlaybackState state;

    // endregion


    // region [init]

    /**
     * 메인 핸들러 변수 초기화
     */
    public MoviePlayerWrapper() {
        // Every callback that touches listeners or the queue from another thread is posted through
        // this handler.
        handler = new Handler(Looper.getMainLooper());
    }

    // endregion


    // region [private]

    /**
     * State값 리프레시
     */
    private void refreshState() {
        MediaPlayer p = this.player;
        if (p != null) {
            PlaybackState s = this.state;
            if (s != null) {
                // getCurrentPosition and getDuration are called unguarded; only isPlaying below is
                // wrapped, and a failure there keeps the previous playing value.
                s.position = p.getCurrentPosition();
                s.duration = p.getDuration();
                try {
                    s.playing = p.isPlaying();
                } catch (Exception e) {
                    Log.e("SSMoviePlayer", "", e);
                }
            }
        }
    }

    /**
     * Refreshes from the player first so the listener sees current numbers; nothing is reported
     * once the state has been released.
     */
    private void notifyListener() {
        this.refreshState();
        PlaybackState state = this.state;
        if (state != null) {
            PlaybackListener listener = this.listener;
            if (listener != null) {
                listener.onProgress(this, state);
            }
        }
    }

    /**
     * 플레이어 제거
     */
    private void releasePlayer() {
        Timer timer = this.progressTimer;
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the reference is dropped and play
            // creates a new one.
            timer.cancel();
        }

        this.progressTimer = null;

        MediaPlayer p = this.player;
        if (p != null) {
            Log.i("SSMoviePlayer", String.format(Locale.US, "removeMediaPlayer() hash: %d",
                    this.player != null ? this.player.hashCode() : 0));

            // Muting before stop and release keeps the last buffered audio from being heard while
            // the player shuts down.
            p.setVolume(0.0f, 0.0f);
            p.stop();
            p.release();

            p.setOnBufferingUpdateListener(null);
            p.setOnCompletionListener(null);
            p.setOnErrorListener(null);
            p.setOnInfoListener(null);
            p.setOnPreparedListener(null);
            p.setOnSeekCompleteListener(null);
            p.setOnVideoSizeChangedListener(null);
        }

        // Resetting every per-player flag and discarding queued actions makes the next open start
        // from a clean state.
        this.player = null;
        this.state = null;
        this.pendingActions.clear();
        this.preparing = false;
        this.playing = false;
        this.renderStarted = false;
    }

    /**
     * Releases any current player first so only one exists. The returned id is the new player's
     * hash code, also stored in state.playerId so listeners can tell which player a callback
     * belongs to.
     */
    private int createPlayer() {
        releasePlayer();
        MediaPlayer p = new MediaPlayer();

        this.player = p;
        this.state = new PlaybackState();

        PlaybackState s = this.state;
        if (s != null) {
            s.playerId = this.player != null ? this.player.hashCode() : 0;
        }
        Log.i("SSMoviePlayer", String.format(Locale.US, "createMediaPlayer hash : %d",
                this.player != null ? this.player.hashCode() : 0));

        MediaPlayer pl = this.player;
        if (pl != null) {
            pl.setOnBufferingUpdateListener(this);
            pl.setOnCompletionListener(this);
            pl.setOnErrorListener(this);
            pl.setOnInfoListener(this);
            pl.setOnPreparedListener(this);
            pl.setOnSeekCompleteListener(this);
            pl.setOnVideoSizeChangedListener(this);
        }

        PlaybackState pcs = this.state;
        if (pcs != null) {
            return pcs.playerId;
        } else {
            return -1;
        }
    }

    /**
     * 준비되지 않은 플레이어를 준비시킨다.
     */
    private void startPreparation() {
        // Called from open, setSurfaceView and surfaceCreated, so whichever of the surface and the
        // data source arrives last triggers preparation; for example, open before the surface
        // exists waits until surfaceCreated posts this again.
        if (this.surfaceReady && !this.preparing) {
            SurfaceView sfv = this.surfaceView;

            if (sfv != null) {
                MediaPlayer p = player;
                if (p != null) {
                    this.preparing = true;

                    SurfaceHolder holder = sfv.getHolder();
                    // Binds video output to the view's holder before preparing; completion is
                    // reported later through onPrepared.
                    p.setDisplay(holder);

                    p.prepareAsync();
                }
            }
        }
    }

    // endregion


    // region [open]

    public final int open(String url) {
        // Returns the new player's id, or 0 if setDataSource throws; in that case preparation is
        // skipped and the unprepared player stays current.
        int playerId = createPlayer();
        try {
            MediaPlayer p = this.player;
            if (p != null) {
                p.setDataSource(url);
            }
            startPreparation();
        } catch (Exception error) {
            error.printStackTrace();
            playerId = 0;
        }
        return playerId;
    }

    /**
     * Player 인스턴스를 반환한다.
     */
    public final MediaPlayer getPlayer() {
        return this.player;
    }

    // endregion


    // region [public]

    public final void seekTo(final int position) {
        // Once prepared, the seek runs at once; otherwise a runnable calling seekTo again is
        // queued. Example: open, seekTo(5000) and play before preparation queue [seek 5000, play],
        // and onPrepared runs the seek and then play.
        if (this.playing) {
            MediaPlayer cp = this.player;
            if (cp != null) {
                try {
                    cp.seekTo(position);
                } catch (Exception e) {
                    Log.e("SSMoviePlayer", "", e);
                }
            }
        } else {
            this.pendingActions.add(new Runnable() {
                @Override
                public final void run() {
                    seekTo(position);
                }
            });
        }
    }

    /**
     * 동영상을 플레이할 SurfaceView 객체를 설정한다.
     */
    public final void setSurfaceView(SurfaceView v) {
        SurfaceView sfv = this.surfaceView;
        if (sfv != null) {
            // Detaches from the previous view so its surface events no longer change surfaceReady.
            sfv.getHolder().removeCallback(this);
        }
        this.surfaceView = null;
        this.surfaceView = v;
        if (v != null) {
            SurfaceHolder holder = v.getHolder();
            holder.addCallback(this);
            Surface surface = holder.getSurface();
            // The surface may already exist before the callback is added, in which case
            // surfaceCreated will not fire, so readiness is read directly here.
            this.surfaceReady = surface != null && surface.isValid();
            startPreparation();
        }
    }

    public final void setListener(PlaybackListener l) {
        this.listener = l;
    }

    /**
     * Reports the prepared flag, not whether media is running; it stays true after pause.
     */
    public final boolean isPlaying() {
        return this.playing;
    }

    /**
     * Returns the live object, which later refreshes overwrite.
     */
    public final PlaybackState getState() {
        return this.state;
    }

    /**
     * 플레이어 종료
     */
    public final void release() {
        releasePlayer();
    }

    public final void pause() {
        // Before preparation the call is queued instead. When prepared, the player is paused and
        // the progress timer stopped only if media is running, but the listener is notified either
        // way.
        if (playing) {
            final MediaPlayer p = this.player;

            if (p != null && p.isPlaying()) {
                try {
                    p.pause();
                } catch (Exception e) {
                    Log.e("SSMoviePlayer", "", e);
                }
                Timer timer = this.progressTimer;
                if (timer != null) {
                    timer.cancel();
                }
                this.progressTimer = null;
            }
            notifyListener();
        } else {
            pendingActions.add(new Runnable() {
                @Override
                public final void run() {
                    pause();
                }
            });
        }
    }

    public final void play() {
        // Starts the player only if it is not already running, reports progress at once, then
        // restarts the progress timer.
        if (this.playing) {
            MediaPlayer p = this.player;
            boolean res = p != null && !p.isPlaying();
            if (res) {
                try {
                    p.start();
                } catch (Exception e) {
                    Log.e("SSMoviePlayer", "", e);
                }
            }
            notifyListener();

            // Cancelling the old timer keeps two timers from reporting at the same time.
            Timer timer = this.progressTimer;
            if (timer != null) {
                timer.cancel();
            }

            Timer newTimer = new Timer();
            this.progressTimer = newTimer;
            if (newTimer != null) {
                // TimerTask runs on the timer's own thread, so each tick posts notifyListener to
                // the main thread; the first report comes after 500 ms and then every 500 ms.
                newTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                notifyListener();
                            }
                        });
                    }
                }, 500, 500);
            }

            // 작동안하는 플레이어 검사
            final MediaPlayer current = this.player;
            // Four seconds later, if the same player is still current, reports playing, sits below
            // 700 ms and has never signalled a rendered frame, playback is paused and reported as
            // completed. Example: position 300 with no render signal is ended; position 2000 is
            // left alone.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MediaPlayer p = current;
                    // current was captured when play ran, so a player replaced by a later open
                    // fails the identity check and is ignored.
                    if (p != null && p == getPlayer() && p.isPlaying() && p.getCurrentPosition() < 700
                            && !MoviePlayerWrapper.this.renderStarted) {
                        Log.e("SSMoviePlayer", "MediaPlayer Bug!!! Skip Movie");
                        try {
                            pause();
                            // onCompletion refreshes the state and calls onCompletion2, as a
                            // natural end would.
                            onCompletion(p);
                        } catch (Exception e) {
                            Log.e("SSMoviePlayer", "", e);
                        }
                    }
                }
            }, 4000);
        } else {
            pendingActions.add(new Runnable() {
                @Override
                public final void run() {
                    play();
                }
            });
        }
    }

    // endregion


    // region [MediaPlayer.OnBufferingUpdateListener]

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    // endregion


    // region [MediaPlayer.OnCompletionListener]

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs on the MediaPlayer callback thread, not posted; completions from a replaced player
        // are ignored.
        Log.i("SSMoviePlayer", String.format(Locale.US, "onCompletion() hash: %d", mp.hashCode()));

        if (mp == this.player) {
            refreshState();

            PlaybackListener listener = this.listener;
            if (listener != null) {
                PlaybackState state = this.state;
                if (state == null) {
                    state = new PlaybackState();
                }
                listener.onCompletion2(this, state);
            }
        }
    }

    // endregion


    // region [MediaPlayer.OnErrorListener]

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        // Errors from a replaced player are only logged, and what -38 is dropped; others reach
        // onError2 on the main thread. Returning true marks the error as handled, so MediaPlayer
        // does not also call onCompletion.
        Log.e("SSMoviePlayer", String.format(Locale.US, "onError(%d,%d)", what, extra));

        if (mp == this.player) {
            // -38 에러는 무시한다
            if (what != -38) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        PlaybackListener listener = MoviePlayerWrapper.this.listener;
                        if (listener != null) {
                            MoviePlayerWrapper self = MoviePlayerWrapper.this;
                            // The state may have been released between the error and this post, so
                            // an empty one is passed instead.
                            PlaybackState state = self.getState();
                            if (state == null) {
                                state = new PlaybackState();
                            }
                            listener.onError2(self, state, what, extra);
                        }
                    }
                });
            }
        }

        return true;
    }

    // endregion


    // region [MediaPlayer.OnInfoListener]

    @Override
    public boolean onInfo(MediaPlayer mp, final int info, final int extra) {
        Log.i("SSMoviePlayer", String.format(Locale.US, "onInfo(%d,%d)", info, extra));
        // The check applies only when the device model string contains the given substring; a null
        // model skips it.
        String model = Build.MODEL;

        boolean lgDevice = false;
        if (model != null) {
            lgDevice = model.contains("LG");
        }

        // LG 단말에서 info(1, 9210)을 받으면 일시정지 후 에러로 알린다
        if (lgDevice) {
            // MEDIA_INFO_UNKNOWN with extra 9210 pauses and is reported through onError2 with what
            // 1 and the original extra. The reporting player is not compared with the current one
            // here.
            if (info == MediaPlayer.MEDIA_INFO_UNKNOWN && extra == 9210) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        pause();
                        PlaybackListener listener = MoviePlayerWrapper.this.listener;
                        if (listener != null) {
                            MoviePlayerWrapper self = MoviePlayerWrapper.this;
                            PlaybackState state = self.getState();
                            if (state == null) {
                                state = new PlaybackState();
                            }
                            listener.onError2(self, state, 1, extra);
                        }
                    }
                });
            }
        }

        // Marking the render start keeps the check scheduled in play from ending this playback.
        if (info == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mp == player) {
            renderStarted = true;
        }
        return false;
    }

    // endregion


    // region [MediaPlayer.OnPreparedListener]

    @Override
    public void onPrepared(MediaPlayer mp) {
        final MediaPlayer p = mp;

        Log.i("SSMoviePlayer", "onPrepared()");

        // Checked here and again after posting, since open may replace the player before the
        // posted runnable runs.
        if (p == this.player) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    MediaPlayer p = getPlayer();
                    if (mp == p) {
                        // Must be set before the queue is drained, so replayed play, pause and
                        // seekTo act directly instead of queuing again.
                        playing = true;
                        refreshStateFor(MoviePlayerWrapper.this);
                        PlaybackState state = MoviePlayerWrapper.this.state;
                        if (state != null) {
                            PlaybackListener listener = MoviePlayerWrapper.this.listener;
                            if (listener != null) {
                                listener.onPrepared2(MoviePlayerWrapper.this, state);
                            }
                        }
                        // Copying and clearing first lets a listener or action change the queue,
                        // for example through open, which clears it, without disturbing this loop.
                        ArrayList<Runnable> list = new ArrayList<Runnable>(pendingActions);
                        pendingActions.clear();
                        Iterator<Runnable> it = list.iterator();
                        while (it.hasNext()) {
                            Runnable action = it.next();
                            action.run();
                        }
                    }
                }
            });
        }
    }

    // endregion


    // region [MediaPlayer.OnSeekCompleteListener]

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports for any player, not only the current one; the update is posted so the listener
        // runs on the main thread.
        Log.i("SSMoviePlayer", "onSeekComplete " + mp.hashCode() + " " + mp.getCurrentPosition());

        handler.post(new Runnable() {
            @Override
            public final void run() {
                notifyListener();
            }
        });
    }

    // endregion


    // region [MediaPlayer.OnVideoSizeChangedListener]

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
        Log.d("SSMoviePlayer", String.format(Locale.US, "onVideoSizeChanged(%d,%d)", width, height));

        // Only checks that some player exists, not that mp is the current one, and calls the
        // listener on the callback thread.
        if (this.player != null) {
            PlaybackListener listener = this.listener;
            if (listener != null) {
                PlaybackState state = this.state;
                if (state == null) {
                    state = new PlaybackState();
                }
                listener.onVideoSizeChanged2(this, state, width, height);
            }
        }
    }

    // endregion


    // region [SurfaceHolder.Callback]

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("SSMoviePlayer", String.format(Locale.US, "surfaceChanged(%d,%d,%d)", format, width, height));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null or invalid surface leaves surfaceReady unchanged; a valid one marks it ready and
        // posts a preparation attempt.
        Log.i("SSMoviePlayer", "surfaceCreated()");
        Surface surface = holder.getSurface();
        if (surface == null) {
            Log.e("SSMoviePlayer", "surfaceCreated() - holder.getSurface() returned null.");
            return;
        }

        boolean invalidSurface = !surface.isValid();
        Log.i("SSMoviePlayer", "surfaceCreated() - invalidSurface = " + invalidSurface);
        if (invalidSurface) {
            return;
        }
        this.surfaceReady = true;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                startPreparation();
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("SSMoviePlayer", "surfaceDestoryed()");
        // Stops new preparation from using a surface that is gone; a player already running is not
        // touched.
        this.surfaceReady = false;
    }

    // endregion


    // region [Object]

    @Override
    @SuppressWarnings("deprecation")
    protected final void finalize() {
        // Releases the player if the wrapper is collected without release being called.
        releasePlayer();
    }

    // endregion


    public static final boolean isRenderStarted(MoviePlayerWrapper wrapper) {
        // These static helpers expose private state and steps to callers outside the class, taking
        // the wrapper as an argument.
        return wrapper.renderStarted;
    }

    public static final void prepareIfReady(MoviePlayerWrapper wrapper) {
        wrapper.startPreparation();
    }

    public static final void refreshStateFor(MoviePlayerWrapper wrapper) {
        wrapper.refreshState();
    }

    public static final void syncAndNotify(MoviePlayerWrapper wrapper) {
        wrapper.notifyListener();
    }

    public static final void setPlaying(MoviePlayerWrapper wrapper, boolean playing) {
        // Bypasses onPrepared; setting true makes play, pause and seekTo act directly instead of
        // queuing.
        wrapper.playing = playing;
    }

    public static final PlaybackListener getListener(MoviePlayerWrapper wrapper) {
        return wrapper.listener;
    }

    public static final ArrayList<Runnable> getPendingActions(MoviePlayerWrapper wrapper) {
        // Returns the same list that onPrepared drains and releasePlayer clears, not a copy.
        return wrapper.pendingActions;
    }

}
