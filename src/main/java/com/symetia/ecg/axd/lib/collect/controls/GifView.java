/*
 * Plays a GIF raw resource in a loop using the platform Movie decoder. setMovieResource decodes it
 * and resets the start time, and onMeasure sizes the view to the movie. onDraw picks the frame
 * from elapsed uptime, scales it to fit, and schedules the next frame.
 */
package com.symetia.ecg.axd.lib.collect.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用Movie循环播放raw目录下的GIF
 */
public class GifView extends View {
    private Movie mMovie;
    private long mMovieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie不能在硬件加速画布上绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        try {
            // The stream is closed whatever decoding does; a failed decode leaves mMovie null,
            // which onMeasure and onDraw treat as nothing to show.
            mMovie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        // 0 marks the clock as not started, so the first draw begins at frame 0.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
                resolveSize(mMovie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) return;
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) mMovieStart = now;
        int duration = mMovie.duration();
        // Elapsed time modulo the duration loops playback: 2500 ms into a 1000 ms GIF shows 500
        // ms, and a zero duration keeps frame 0.
        mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
        // The smaller ratio keeps the whole movie inside the view: a 200×100 movie in a 400×400
        // view scales by 2.
        float scale = Math.min(getWidth() / (float) mMovie.width(), getHeight() / (float) mMovie.height());
        canvas.save();
        canvas.scale(scale, scale);
        // Offsets are in scaled units and center the movie: (400/2 - 200)/2 = 0 across and (400/2
        // - 100)/2 = 50 down.
        mMovie.draw(canvas, (getWidth() / scale - mMovie.width()) / 2, (getHeight() / scale - mMovie.height()) / 2);
        canvas.restore();
        // Redraws continue only for an animated, visible view; a static GIF is drawn once.
        if (duration > 0 && getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
