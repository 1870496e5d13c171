/*
 * Draws a three-quarter arc that advances while spinning; each onDraw schedules the next frame
 * itself, so spin and stopSpinning only set the flag and ask for a redraw.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.R;

/**
 * Spinner: an arc that turns round while spinning and stands still otherwise.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning = true;
    private float angle;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.app_normal_color));
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        // Resetting the angle makes a later spin start from the same place.
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        // Insetting by the stroke width keeps the outer half of the stroke inside the view.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (spinning && getVisibility() == VISIBLE) {
            // 8 degrees every 16 ms is 45 frames, about 0.72 s, per turn; no further frame is
            // queued once spinning stops or the view is hidden.
            angle = (angle + 8) % 360;
            postInvalidateDelayed(16);
        }
    }
}
