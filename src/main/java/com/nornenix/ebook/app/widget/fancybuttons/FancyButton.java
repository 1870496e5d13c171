package com.nornenix.ebook.app.widget.fancybuttons;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Rounded text button (category tabs, add-to-shelf, keyword chips). The colour given by the layout's
 * background or by setBackgroundColor fills a shape with rounded corners.
 */
public class FancyButton extends AppCompatTextView {

    private final GradientDrawable shape = new GradientDrawable();

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        shape.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        if (getBackground() instanceof ColorDrawable) {
            setBackgroundColor(((ColorDrawable) getBackground()).getColor());
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        shape.setColor(color);
        setBackground(shape);
    }
}
