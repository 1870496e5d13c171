/*
 * A five-star rating: setStarMark rounds and clamps every mark, whether set from code or from a
 * touch, and onDraw paints each star outline and then the clipped filled part. Touches go through
 * setStarMark too, so the listener always receives a rounded, clamped value.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nornenix.ebook.app.R;

/**
 * Five stars filled up to the mark (0 to 5, in half stars). When open, a touch or drag sets the
 * mark and tells the OnStarChangeListener.
 */
public class StarBar extends View {

    public interface OnStarChangeListener {
        void onStarChange(float mark);
    }

    private static final int STARS = 5;
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float starMark;
    private boolean openStar = true;
    private OnStarChangeListener listener;

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        emptyPaint.setColor(getResources().getColor(R.color.app_division_line_color));
        fullPaint.setColor(0xFFFFB300);
    }

    public void setStarMark(float mark) {
        // Rounds to the nearest half and clamps to 0..5: 3.3 gives round(6.6) = 7, so 3.5, and 7
        // gives 5.
        starMark = Math.max(0, Math.min(STARS, Math.round(mark * 2) / 2f));
        invalidate();
    }

    public float getStarMark() {
        return starMark;
    }

    public void setOpenStar(boolean openStar) {
        this.openStar = openStar;
    }

    public void setOnStarChangeListener(OnStarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With setOpenStar(false), touches get the plain View handling and the mark stays as it
        // is.
        if (!openStar) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float cell = getWidth() / (float) STARS;
            // Rounds up to a half star: in a 500-pixel view each star is 100 wide, so x = 230
            // gives ceil(4.6) / 2 = 2.5; a drag past either end clamps to 0 or 5.
            setStarMark((float) Math.ceil(event.getX() / cell * 2) / 2f);
            if (listener != null) {
                listener.onStarChange(starMark);
            }
        }
        // Returning true, even for other actions, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) STARS;
        float radius = Math.min(cell, getHeight()) / 2f * 0.9f;
        for (int i = 0; i < STARS; i++) {
            float cx = cell * i + cell / 2f;
            float cy = getHeight() / 2f;
            star.reset();
            for (int p = 0; p < 10; p++) {
                // Ten points 36 degrees apart, starting straight up and alternating the outer
                // radius with 0.45 of it, trace a five-pointed star.
                double angle = Math.PI / 5 * p - Math.PI / 2;
                float r = p % 2 == 0 ? radius : radius * 0.45f;
                float x = cx + (float) (r * Math.cos(angle));
                float y = cy + (float) (r * Math.sin(angle));
                if (p == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            canvas.drawPath(star, emptyPaint);
            // The share of this star to fill: with a mark of 2.5, star 2 gets 0.5, so the clip
            // below keeps the left half of its square.
            float fill = Math.max(0, Math.min(1, starMark - i));
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(cx - radius, 0, cx - radius + 2 * radius * fill, getHeight());
                canvas.drawPath(star, fullPaint);
                canvas.restore();
            }
        }
    }
}
