/*
 * Draws one line of text, the one given to setText, in ReadStyle's footer paint at the left
 * padding. The baseline is half of 30dp, and the text goes through GenderManager.convertText on
 * each draw.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.book.ReadStyle;
import com.nornenix.ebook.app.utils.DensityUtils;

public class BookTitleTextView extends View {

    private int baselineY;
    private String text;


    public BookTitleTextView(Context context) {
        super(context);
        initDimensions();
    }

    public BookTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions();
    }

    public BookTitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimensions();
    }


    private void initDimensions() {
        baselineY = DensityUtils.dpToPxInt(30.0f);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(text)) {
            // The converted result overwrites the stored text. After the first draw, getText
            // returns the converted form, and each later draw converts the already converted
            // string again.
            text = GenderManager.getInstance().convertText(text);
            // baselineY / 2 uses integer division: 30dp at 3x density is 90px, which puts the
            // baseline at 45px.
            canvas.drawText(text, getPaddingLeft(), baselineY / 2, ReadStyle.getInstance().getFooterPaint());
        }
    }

    public void setText(String text) {
        this.text = text;
        // postInvalidate lets setText be called off the UI thread.
        postInvalidate();
    }

    public String getText(){
        return text;
    }

}
