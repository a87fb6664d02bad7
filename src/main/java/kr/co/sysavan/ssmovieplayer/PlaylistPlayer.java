/*
 * Keeps an ordered playlist on top of the base movie player and tracks which item is current, so
 * that explicit playItem calls, next and previous all go through the base playItem with the index
 * kept in step. The class registers itself as its own playback listener, so events from the base
 * player come back here. Screenshots are decoded into the attached ImageView and cleared once
 * playback reports a position past zero, and video sizes are passed to the MovieView. The playlist
 * and the index are saved into a Bundle as JSON strings and rebuilt on restore, which then reloads
 * the current item.
 */
package kr.co.sysavan.ssmovieplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Objects;

import kr.co.sysavan.ssmovieplayer.MoviePlayerWrapper.PlaybackState;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class PlaylistPlayer extends MoviePlayerHelper implements MoviePlayerHelper.PlaybackListener {

    public static final Companion Companion = new Companion();
    /**
     * Items in play order; currentIndex points into this list, and every method that changes
     * either of them is synchronized on the instance.
     */
    private final ArrayList<MoviePlayerHelper.PlayItem> playList = new ArrayList<>();
    /**
     * Index of the item last handed to the base player; it is 0 after a clear, so it can equal the
     * size of an empty list, which is why readers check it against size before calling get.
     */
    private int currentIndex;
    private ImageView imageView;
    private MovieView surface;
    /**
     * Screenshot currently shown in imageView; it is owned here and recycled before being replaced
     * or cleared.
     */
    private Bitmap bitmap;

    public PlaylistPlayer(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Routes base-player events to the on* methods below; only the screenshot, info and
        // video-size callbacks do any work.
        setListener(this);
    }

    public final void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public PlaylistPlayer(Context context, Bundle bundle) {
        this(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Runs after this(context), so the listener is already registered when restore reloads the
        // current item.
        restoreState(bundle);
    }

    public final synchronized void addItem(MoviePlayerHelper.PlayItem playItem) {
        Intrinsics.checkParameterIsNotNull(playItem, "item");
        this.playList.add(playItem);
    }

    public final synchronized void clearPlayList() {
        this.playList.clear();
        // Resetting the index stops it from pointing past the end of the now-empty list.
        this.currentIndex = 0;
    }

    public final MovieView getSurface() {
        return this.surface;
    }

    public final void setSurface(MovieView movieView) {
        Intrinsics.checkParameterIsNotNull(movieView, "sv");
        this.surface = movieView;
        if (movieView != null) {
            // The base player's video surface and the screenshot target both come from the same
            // MovieView.
            setSurfaceView(movieView.getSurfaceView());
            setImageView(movieView.getImageView());
        }
    }

    public final void showScreenShot(byte[] imageBytes) {
        ImageView view = this.imageView;
        if (view != null) {
            // The bitmap is detached from the view before it is recycled, so the view never holds
            // a recycled bitmap.
            view.setImageBitmap(null);
        }
        Bitmap oldBitmap = this.bitmap;
        if (oldBitmap != null) {
            if (!oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
            // With null bytes the method stops here, which is how release and onPlayingInfo clear
            // the screenshot.
            this.bitmap = null;
        }
        ImageView target = this.imageView;
        if (target != null && imageBytes != null) {
            try {
                // BitmapFactory returns null for data it cannot decode, and the view then simply
                // shows nothing.
                this.bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                target.setImageBitmap(this.bitmap);
            } catch (Throwable th) {
                // The error is logged and not rethrown, so a bad screenshot cannot break the
                // listener callback that delivered it.
                Log.e("sssimplemovieplayerhelper", "", th);
            }
        }
    }

    @Override
    public synchronized void playItem(MoviePlayerHelper.PlayItem playItem, int position) {
        Intrinsics.checkParameterIsNotNull(playItem, "playItem");
        // Linear search using equals, where the first match wins; for example, with the list [A,
        // B, A], playing A sets currentIndex to 0.
        boolean found = false;
        int size = this.playList.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                break;
            } else if (Objects.equals(this.playList.get(index), playItem)) {
                found = true;
                break;
            } else {
                index++;
            }
        }
        if (found) {
            this.currentIndex = index;
            super.playItem(playItem, position);
            return;
        }
        // Items must be added with addItem first; otherwise currentIndex could not be kept in step
        // with what is playing.
        throw new IllegalStateException("It's not in playlist");
    }

    @Override
    public synchronized void pause() {
        // Hands the current playlist item to the base player at position 0 before the base pause
        // runs. This happens only when nothing is loaded yet and the index is in range.
        if (getPlayItem() == null && this.currentIndex < this.playList.size()) {
            MoviePlayerHelper.PlayItem playItem = this.playList.get(this.currentIndex);
            Intrinsics.checkExpressionValueIsNotNull(playItem, "playList[currentPlayListItemIndex]");
            super.playItem(playItem, 0);
        }
        super.pause();
    }

    @Override
    protected void writeState(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "outState");
        super.writeState(bundle);
        ArrayList<String> items = new ArrayList<>();
        for (MoviePlayerHelper.PlayItem playItem : this.playList) {
            try {
                JSONObject json = new JSONObject();
                playItem.writeTo(json);
                items.add(json.toString());
            } catch (Exception e) {
                Log.e("sssimplemovieplayerhelper", "", e);
            }
        }
        // The list key is written only when at least one item was serialized, while the index is
        // always written.
        if (items.size() > 0) {
            bundle.putStringArrayList("ssmovieplayerhelperfornpk_playlist", items);
        }
        bundle.putInt("bundlekey_current_playlistitem_index", this.currentIndex);
    }

    @Override
    protected void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        // Clearing first makes a restore replace the playlist rather than append to it.
        clearPlayList();
        if (bundle != null) {
            ArrayList<String> items = bundle.getStringArrayList("ssmovieplayerhelperfornpk_playlist");
            if (items != null) {
                for (String item : items) {
                    try {
                        addItem(new MoviePlayerHelper.PlayItem(new JSONObject(item)));
                    } catch (Exception e) {
                        Log.e("sssimplemovieplayerhelper", "", e);
                    }
                }
            }
            // Defaults to 0 when the bundle has no saved index.
            this.currentIndex = bundle.getInt("bundlekey_current_playlistitem_index", 0);
            // An empty playlist is saved without items, so there may be nothing to resume
            if (this.currentIndex < this.playList.size()) {
                MoviePlayerHelper.PlayItem playItem = this.playList.get(this.currentIndex);
                Intrinsics.checkExpressionValueIsNotNull(playItem, "playList[currentPlayListItemIndex]");
                // Resumes at the base class's currentPosition, whereas next and previous always
                // start their item at 0.
                super.playItem(playItem, this.currentPosition);
            }
        }
    }

    @Override
    public void release() {
        // The order is: base release, then detaching both views, then showScreenShot(null); with
        // imageView already null, that last call only recycles the bitmap.
        super.release();
        setSurfaceView(null);
        setImageView(null);
        this.surface = null;
        showScreenShot(null);
    }

    public final synchronized boolean next() {
        // There is no wraparound; for example, with size 3 and currentIndex 2, 3 >= 3 returns
        // false and the index stays unchanged.
        if (this.currentIndex + 1 >= this.playList.size()) {
            return false;
        }
        this.currentIndex++;
        MoviePlayerHelper.PlayItem playItem = this.playList.get(this.currentIndex);
        Intrinsics.checkExpressionValueIsNotNull(playItem, "playList[currentPlayListItemIndex]");
        super.playItem(playItem, 0);
        return true;
    }

    public final synchronized boolean previous() {
        // Returns false at the first item or on an empty list; otherwise it steps back one item
        // and plays it from 0.
        if (this.currentIndex <= 0 || this.playList.size() <= 0) {
            return false;
        }
        this.currentIndex--;
        MoviePlayerHelper.PlayItem playItem = this.playList.get(this.currentIndex);
        Intrinsics.checkExpressionValueIsNotNull(playItem, "playList[currentPlayListItemIndex]");
        super.playItem(playItem, 0);
        return true;
    }

    @Override
    public void onPlayingComplete(MoviePlayerHelper moviePlayerHelper, MoviePlayerHelper.PlayItem playItem, PlaybackState playbackState) {
        Intrinsics.checkParameterIsNotNull(moviePlayerHelper, "ssmph");
        Intrinsics.checkParameterIsNotNull(playItem, "item");
        Intrinsics.checkParameterIsNotNull(playbackState, "info");
    }

    @Override
    public void onPlayingError(MoviePlayerHelper moviePlayerHelper, MoviePlayerHelper.PlayItem playItem, PlaybackState playbackState, int what, int extra) {
        Intrinsics.checkParameterIsNotNull(moviePlayerHelper, "ssmph");
        Intrinsics.checkParameterIsNotNull(playItem, "item");
        Intrinsics.checkParameterIsNotNull(playbackState, "info");
    }

    @Override
    public void onPlayingInfo(MoviePlayerHelper moviePlayerHelper, MoviePlayerHelper.PlayItem playItem, PlaybackState playbackState) {
        Intrinsics.checkParameterIsNotNull(moviePlayerHelper, "ssmph");
        Intrinsics.checkParameterIsNotNull(playItem, "item");
        Intrinsics.checkParameterIsNotNull(playbackState, "info");
        // The screenshot stays up as a placeholder until playback has actually moved past zero,
        // and is then removed so the video shows.
        if (playbackState.playing && playbackState.position > 0) {
            showScreenShot(null);
        }
    }

    @Override
    public void onPrepareComplete(MoviePlayerHelper moviePlayerHelper, MoviePlayerHelper.PlayItem playItem, PlaybackState playbackState, boolean autoplay) {
        Intrinsics.checkParameterIsNotNull(moviePlayerHelper, "ssmph");
        Intrinsics.checkParameterIsNotNull(playItem, "item");
        Intrinsics.checkParameterIsNotNull(playbackState, "info");
    }

    @Override
    public void onScreenShotReceived(MoviePlayerHelper moviePlayerHelper, MoviePlayerHelper.PlayItem playItem, byte[] fileData) {
        Intrinsics.checkParameterIsNotNull(moviePlayerHelper, "ssmph");
        Intrinsics.checkParameterIsNotNull(playItem, "item");
        Intrinsics.checkParameterIsNotNull(fileData, "fileData");
        // Replaces any screenshot that is already shown, recycling the old bitmap.
        showScreenShot(fileData);
    }

    @Override
    public void onVideoSizeInfo(MoviePlayerHelper moviePlayerHelper, MoviePlayerHelper.PlayItem playItem, int width, int height) {
        Intrinsics.checkParameterIsNotNull(moviePlayerHelper, "ssmph");
        Intrinsics.checkParameterIsNotNull(playItem, "item");
        MovieView movieView = this.surface;
        if (movieView != null) {
            // Nothing happens if no MovieView is attached.
            movieView.setVideoSize(width, height);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
