// Stand-in for the microembed display module's DisplayView: a plain view drawing the last YUV420 frame it was given.
package com.microembed.displaymodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Converts each I420 frame to an ARGB bitmap using integer coefficients scaled by 1024 (hence the
 * >> 10), under the view's lock, and onDraw stretches the last bitmap over the whole view; a frame
 * whose array is shorter than its three planes is dropped silently.
 */
public class DisplayView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect target = new Rect();
    private Bitmap frame;
    private int[] pixels;

    public DisplayView(Context context) {
        this(context, null);
    }

    public DisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Shows one frame; may be called from any thread.
     *
     * @param yuv    planar YUV 4:2:0 (I420: the Y plane, then U, then V)
     * @param width  frame width
     * @param height frame height
     * @param flag   not used by the stand-in
     */
    public void displayVideo(byte[] yuv, int width, int height, int flag) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int uOffset = width * height;
        int vOffset = uOffset + chromaWidth * chromaHeight;
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < vOffset + chromaWidth * chromaHeight) {
            return;
        }
        synchronized (this) {
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pixels = new int[width * height];
            }
            for (int row = 0; row < height; row++) {
                int chromaRow = (row / 2) * chromaWidth;
                for (int col = 0; col < width; col++) {
                    int y = Math.max((yuv[row * width + col] & 0xff) - 16, 0) * 1192;
                    int u = (yuv[uOffset + chromaRow + col / 2] & 0xff) - 128;
                    int v = (yuv[vOffset + chromaRow + col / 2] & 0xff) - 128;
                    int r = clamp((y + 1634 * v) >> 10);
                    int g = clamp((y - 833 * v - 400 * u) >> 10);
                    int b = clamp((y + 2066 * u) >> 10);
                    pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            frame.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        postInvalidate();
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (frame != null) {
                target.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(frame, null, target, paint);
            }
        }
    }
}
