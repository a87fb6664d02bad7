/*
 * Stacks a video SurfaceView and an ImageView in one rectangle computed from the video frame size
 * and a packed view mode. setVideoSize and setViewMode store their value and request layout;
 * onLayout then calls computeBounds with the view's own size and places both children on the
 * result.
 */
package kr.co.sysavan.ssmovieplayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Locale;

/**
 * View holding a video surface and an image view laid over it.
 */
public class MovieView extends ViewGroup {
    /**
     * Output of computeBounds, read by onLayout; mode 0xFFFF keeps the previous rectangle.
     */
    Rect bounds = new Rect();
    int viewMode = 0;
    /**
     * Defaults of 1 keep the scale divisions finite before setVideoSize is called.
     */
    int videoWidth = 1, videoHeight = 1;
    SurfaceView surfaceView;
    ImageView imageView;

    public MovieView(Context context) {
        super(context);

        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        imageView = new ImageView(context);
        addView(imageView);

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Sets the video frame size used to lay out the children.
     *
     * @param videoWidth  Video Frame Size, width
     * @param videoHeight Video Frame Size, height
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        requestLayout();
    }

    /**
     * @param width  View Size
     * @param height View Size
     */
    protected void computeBounds(int width, int height) {
        // 0xFFFF leaves the bounds untouched
        if (viewMode == 0xFFFF) {
            return;
        }

        // Low byte selects the scale mode
        int scaleMode = viewMode & 0x00FF;
        // w and h stay 0 for an unknown scale mode, giving an empty rectangle.
        int w = 0, h = 0;
        // Mode 1 keeps the frame's own size, 2 matches the view width and 3 the view height
        // keeping the aspect ratio, and 0 stretches to the view.
        if (scaleMode == 1) {
            w = videoWidth;
            h = videoHeight;
        } else if (scaleMode == 2) {
            float scale = (float) width / (float) videoWidth;
            w = (int) (videoWidth * scale);
            h = (int) (videoHeight * scale);
        } else if (scaleMode == 3) {
            float scale = (float) height / (float) videoHeight;
            w = (int) (videoWidth * scale);
            h = (int) (videoHeight * scale);
        } else if (scaleMode == 0) {
            w = width;
            h = height;
        } else if (scaleMode == 5) {
            float scaleWidth = (float) width / (float) videoWidth;
            float scaleHeight = (float) height / (float) videoHeight;
            // Fit inside: view 1080x1920 and video 1920x1080 give scale min(0.5625, 1.78) =
            // 0.5625, size 1080x607, and centred y = (1920 - 607) / 2 = 656.
            float scale = Math.min(scaleWidth, scaleHeight);
            w = (int) (videoWidth * scale);
            h = (int) (videoHeight * scale);
        } else if (scaleMode == 4) {
            float scaleWidth = (float) width / (float) videoWidth;
            float scaleHeight = (float) height / (float) videoHeight;
            // Fill: the same sizes give scale 1.78 and 3413x1920, so centred x = (1080 - 3413) / 2
            // = -1166 places the frame partly outside the view, cropping it.
            float scale = Math.max(scaleWidth, scaleHeight);
            w = (int) (videoWidth * scale);
            h = (int) (videoHeight * scale);
        } else {
            Log.e("SSMoviePlayerVideoView", String.format(Locale.US, "Invalid ScaleType %d", scaleMode));
        }
        // 0x0100 left, 0x0200 right, 0 centered
        int horizMode = viewMode & 0x0F00;
        int x = 0;
        // Any other horizontal value leaves x at 0, the same as left; the vertical choice below
        // behaves likewise.
        if (horizMode == 0x0100) {
            x = 0;
        } else if (horizMode == 0x0200) {
            x = width - w;
        } else if (horizMode == 0) {
            x = (width - w) / 2;
        }
        // 0x1000 top, 0x2000 bottom, 0 centered
        int vertMode = viewMode & 0xF000;
        int y = 0;
        if (vertMode == 0x1000) {
            y = 0;
        } else if (vertMode == 0x2000) {
            y = height - h;
        } else if (vertMode == 0) {
            y = (height - h) / 2;
        }

        bounds.set(x, y, x + w, y + h);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Needs both children; index 0 is the surface and index 1 the image added after it, so the
        // image is drawn on top.
        if (getChildCount() > 1) {
            int w = r - l;
            int h = b - t;

            computeBounds(w, h);

            View surfaceView = getChildAt(0);
            View imageView = getChildAt(1);

            surfaceView.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

            imageView.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        // Children are never measured here; with an exact spec the view takes the parent's size,
        // otherwise its suggested minimum, capped at an AT_MOST limit.
        int width = resolveSize(getSuggestedMinimumWidth(), wms);
        int height = resolveSize(getSuggestedMinimumHeight(), hms);
        setMeasuredDimension(width, height);
    }

    public void setViewMode(int mode) {
        viewMode = mode;

        requestLayout();
    }
}
