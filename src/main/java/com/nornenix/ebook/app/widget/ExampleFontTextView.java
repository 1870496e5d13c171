/*
 * Previews a typeface by drawing a sample text resource, split on '#' into lines, each centred
 * across the screen width. The paint is fixed at 18dp with a set colour. setTypeface changes only
 * its typeface and schedules a redraw. The vertical step between lines comes from the ReadStyle
 * singleton.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.book.ReadStyle;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;

public class ExampleFontTextView extends View {

    private int viewWidth;
    private Paint paint;
    private String[] exampleLines;

    public ExampleFontTextView(Context context) {
        super(context);
        initPaint();
    }

    public ExampleFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ExampleFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    private void initPaint() {
        // The screen width is taken once, at construction, and used for centring instead of the
        // view's own width. Lines therefore look centred only when the view spans the screen.
        viewWidth = DensityUtils.getScreenWidth();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(DensityUtils.dpToPx(18.0f));
        paint.setColor(getResources().getColor(R.color.color_3F3F3F));
        // Each '#' starts a new preview line, and a string with no '#' gives a single line.
        exampleLines = ResourceUtils.getString(getContext(), R.string.book_read_font_example_txt).split("#");
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first baseline is one text size plus the spacing term down. A 54px text with spacing
        // minus getCharWidth("") equal to 16 gives 70, and each later line adds the same 70.
        int pY = (int) (paint.getTextSize() + (ReadStyle.getInstance().getLineSpacing() -
                ReadStyle.getInstance().getCharWidth("")));
        for (String title : exampleLines) {
            float fontWidth = paint.measureText(title);
            // Centres the line: a 1080px screen and a 400px line give a left edge of 340. A line
            // wider than the screen gets a negative start and is cut off on both sides.
            float leftMargin = (viewWidth - fontWidth) / 2;
            canvas.drawText(title, leftMargin, pY, paint);
            pY += paint.getTextSize() + (ReadStyle.getInstance().getLineSpacing() -
                    ReadStyle.getInstance().getCharWidth(""));
        }
    }

}
