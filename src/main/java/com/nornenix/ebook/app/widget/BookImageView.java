/*
 * An image view that sizes itself to a height-to-width ratio, 1.28 unless setRatio changes it.
 * When only the width is exact, the height is derived from it. When only the height is exact, the
 * width is derived instead. Otherwise both specs pass through unchanged.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class BookImageView extends AppCompatImageView {
    private float ratio = 1.28f;// 高宽比

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY && ratio != 0.0f) {
            // Rounds to the nearest pixel: width 100 with ratio 1.28 gives (int)(128.0 + 0.5) =
            // 128.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((width * ratio) + 0.5f), MeasureSpec.EXACTLY);
        } else if (widthMode != MeasureSpec.EXACTLY & heightMode == MeasureSpec.EXACTLY & ratio != 0.0f) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((height / ratio) + 0.5f), MeasureSpec.EXACTLY);
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置高和宽的比例，比例计算方式为，高/宽
     */
    public void setRatio(float ratio) {
        // A ratio of 0 turns off both branches of onMeasure, which leaves the incoming specs as
        // they are.
        this.ratio = ratio;
    }

}
