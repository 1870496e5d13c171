/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. Its views are plain working Android views that show the ads AdManager fetches.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.xyz.mobads.sdk.listener.OnFinishProgressListener;

/**
 * Round countdown (the "skip" control of splash ads): a filled disc with a text, and a ring that
 * fills up over setTimeMillis; reStart() starts it, and the listener hears when it runs out.
 */
public class BqProgressbar extends View {

    private static final long TICK = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int outLineColor = Color.BLACK;
    private int inCircleColor = Color.GRAY;
    private int progressColor = Color.RED;
    private int textColor = Color.WHITE;
    private float textSize;
    private int progressLineWidth = 3;
    private String text = "";
    private long timeMillis = 3000;
    private long startTime;
    private float progress;
    private OnFinishProgressListener finishListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            progress = timeMillis > 0 ? Math.min(1f, elapsed / (float) timeMillis) : 1f;
            invalidate();
            if (progress >= 1f) {
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            } else {
                handler.postDelayed(this, TICK);
            }
        }
    };

    public BqProgressbar(Context context) {
        this(context, null);
    }

    public BqProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = sp(12);
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void setOutLineColor(int color) {
        outLineColor = color;
        invalidate();
    }

    public void setInCircleColor(int color) {
        inCircleColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTextSize(float sizeSp) {
        textSize = sp(sizeSp);
        invalidate();
    }

    public void setProgressLineWidth(int width) {
        progressLineWidth = width;
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setFinishProgressListener(OnFinishProgressListener listener) {
        finishListener = listener;
    }

    public void reStart() {
        handler.removeCallbacks(tick);
        startTime = SystemClock.uptimeMillis();
        progress = 0f;
        handler.postDelayed(tick, TICK);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Math.max(sp(40), textSize * 3);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float r = size / 2f;
        float half = progressLineWidth / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inCircleColor);
        canvas.drawCircle(r, r, r - progressLineWidth, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressLineWidth);
        paint.setColor(outLineColor);
        canvas.drawCircle(r, r, r - half, paint);
        paint.setColor(progressColor);
        arcRect.set(half, half, size - half, size - half);
        canvas.drawArc(arcRect, -90, 360 * progress, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, r, r - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
