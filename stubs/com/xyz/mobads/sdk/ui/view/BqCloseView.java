/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. Its views are plain working Android views that show the ads AdManager fetches.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Round close button of the given size in px: a dark grey disc with a white cross. */
public class BqCloseView extends View {

    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BqCloseView(Context context, int size) {
        super(context);
        this.size = size;
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = size / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#99000000"));
        canvas.drawCircle(r, r, r, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(size / 10f);
        float a = size * 0.3f;
        float b = size * 0.7f;
        canvas.drawLine(a, a, b, b, paint);
        canvas.drawLine(a, b, b, a, paint);
    }
}
