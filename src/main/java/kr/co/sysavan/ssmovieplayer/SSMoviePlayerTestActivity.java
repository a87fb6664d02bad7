/*
 * Test screen for the movie player. It builds a video view inside a container and attaches a
 * playlist player and its listener. On a fresh start it fills the playlist with a bundled intro
 * clip and then the matching package files found under external storage. Buttons and the seek bar
 * drive the player, and lifecycle callbacks stop, reload and save its state. If the activity is
 * recreated, the saved bundle goes to the PlaylistPlayer constructor instead of a rebuilt
 * playlist.
 */
package kr.co.sysavan.ssmovieplayer;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kr.co.sysavan.sspatcher.SSFileHelper;

public final class SSMoviePlayerTestActivity extends Activity
{
    public static final Companion Companion = new Companion();
    /**
     * Created in onCreate and read through getPlayer by the listener and the click handlers, each
     * of which checks it for null first.
     */
    private PlaylistPlayer player;
    private MovieView playerView;

    public final PlaylistPlayer getPlayer() {
        return this.player;
    }

    // Recursively collects ".npk" files whose path contains "bodle".
    public final void collectNpkFiles(File folder, ArrayList<File> out) {
        Intrinsics.checkParameterIsNotNull(folder, "folder");
        Intrinsics.checkParameterIsNotNull(out, "out");
        // File.listFiles returns null when the path is not a directory or cannot be read, so a
        // missing storage folder gives an empty result rather than an exception.
        if (folder.listFiles() == null) {
            return;
        }
        for (File file : folder.listFiles()) {
            Intrinsics.checkExpressionValueIsNotNull(file, "file");
            // The search is depth-first: each subdirectory's matches are added before the
            // remaining entries of the parent. The order within a folder follows listFiles, which
            // is not sorted.
            if (file.isDirectory()) {
                collectNpkFiles(file, out);
            } else if (file.isFile()) {
                String name = file.getName();
                Intrinsics.checkExpressionValueIsNotNull(name, "file.name");
                if (name.endsWith(".npk")) {
                    String absolutePath = file.getAbsolutePath();
                    Intrinsics.checkExpressionValueIsNotNull(absolutePath, "file.absolutePath");
                    if (absolutePath.contains("bodle")) {
                        out.add(file);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_movie_player_test);
        Context context = this;
        // The view must exist and be attached before the player is created, so that setSurface can
        // hand it over right away.
        this.playerView = new MovieView(context);
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.player_container);
        // MATCH_PARENT for width and height, so the video view fills the container.
        viewGroup.addView(this.playerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        MovieView movieView = this.playerView;
        if (movieView != null) {
            movieView.setViewMode(8197);
        }
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The saved bundle, null on a fresh launch, goes to the player. It pairs with writeState
        // in onSaveInstanceState to restore the playlist after recreation.
        this.player = new PlaylistPlayer(context, bundle);
        PlaylistPlayer playlistPlayer = this.player;
        if (playlistPlayer != null) {
            if (this.playerView != null) {
                playlistPlayer.setSurface(this.playerView);
            }
            // The listener is set before any items are added, so prepare and size events for the
            // first item reach the seek bar and the surface.
            playlistPlayer.setListener(new PlayerListener(playlistPlayer, this, seekBar));
        }
        // The playlist is built only on a fresh launch. A restored instance relies on the state
        // written to the bundle, so items are not added twice.
        if (bundle == null) {
            String absolutePath = SSFileHelper.externalFile("sysavan").getAbsolutePath();
            ArrayList npkFiles = new ArrayList();
            collectNpkFiles(new File(absolutePath), npkFiles);
            if (this.player != null) {
                // The intro asset is added first, so it plays before any package found on storage.
                this.player.addItem(MoviePlayerHelper.PlayItem.companion.fromAsset("intro600.mp4"));
            }
            Iterator it = npkFiles.iterator();
            while (it.hasNext()) {
                File npkFile = (File) it.next();
                if (this.player != null) {
                    MoviePlayerHelper.PlayItem.PlayItemFactory playItemFactory = MoviePlayerHelper.PlayItem.companion;
                    Intrinsics.checkExpressionValueIsNotNull(npkFile, "f");
                    // Each package supplies an mp4 entry and a jpg entry by name, and the four
                    // numbers are passed through to createScaled unchanged.
                    this.player.addItem(playItemFactory.createScaled(npkFile, "song.mp4", "s.jpg",
                            19,
                            80,
                            8,
                            30));
                }
            }
            if (this.player != null) {
                // The playlist starts paused. Playback waits for the play button.
                this.player.pause();
            }
        }
        findViewById(R.id.btn_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PlaylistPlayer player = getPlayer();
                if (player != null) {
                    player.pause();
                }
            }
        });
        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PlaylistPlayer player = getPlayer();
                if (player != null) {
                    player.play();
                }
            }
        });
        findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PlaylistPlayer player = getPlayer();
                if (player != null) {
                    player.previous();
                }
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PlaylistPlayer player = getPlayer();
                if (player != null) {
                    player.next();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
            }

            // The seek happens only when the finger lifts, so dragging sends one seekTo with the
            // final progress rather than one per change.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
                PlaylistPlayer player = getPlayer();
                if (player != null) {
                    player.seekTo(seekBar.getProgress());
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i("SSMoviePlayerTestAct", "onPause()");
        PlaylistPlayer playlistPlayer = this.player;
        if (playlistPlayer != null) {
            // Stopping here and reloading in onResume frees the player while the screen is hidden
            // and prepares the current item again on return.
            playlistPlayer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("SSMoviePlayerTestAct", "onResume()");
        PlaylistPlayer playlistPlayer = this.player;
        if (playlistPlayer != null) {
            playlistPlayer.reload();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "outState");
        super.onSaveInstanceState(bundle);
        Log.i("SSMoviePlayerTestAct", "onSaveInstanceState()");
        PlaylistPlayer playlistPlayer = this.player;
        if (playlistPlayer != null) {
            // Saving happens after the superclass call, and the player adds its state to the same
            // bundle that onCreate later hands to the constructor.
            playlistPlayer.writeState(bundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("SSMoviePlayerTestAct", "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("SSMoviePlayerTestAct", "onStop()");
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
