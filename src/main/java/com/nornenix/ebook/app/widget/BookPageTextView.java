/*
 * Draws the reading-page footer: the page number and count on the right, and on the left a battery
 * outline whose fill follows the battery level, then the current time. setPageInfo stores the
 * numbers and posts a redraw. onMeasure records the usable width and fixes the drawing height at
 * 50dp. onDraw derives from that height one baseline, which both the texts and the battery
 * rectangles are placed against. All drawing uses ReadStyle's footer paint, and a single Rect is
 * reused for every battery shape.
 */
package com.nornenix.ebook.app.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.cache.DataCache;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.book.ReadStyle;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.date.DateUtils;

public class BookPageTextView extends View {
    private int contentWidth; //绘图空间宽度
    private int marginX; //水平起始位置
    private int marginY;
    private int baselineY; //文字垂直位置
    private int contentHeight; //绘图空间高度
    private int batteryWidth;
    private int batteryHeight;
    private int batteryLevel;
    /**
     * Shared by every battery rectangle, so each shape sets all four sides before it is drawn.
     */
    private Rect batteryRect;

    private int pageNumber;
    private int pageCount;

    public BookPageTextView(Context context) {
        super(context);
        initSizes();
    }

    public BookPageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    public BookPageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSizes() {
        marginX = DensityUtils.dpToPxInt(15.0f);
        marginY = DensityUtils.dpToPxInt(30.0f);
        initBatteryRect();
    }

    public void setPageInfo(int pageNumber, int pageCount) {
        this.pageNumber = pageNumber;
        this.pageCount = pageCount;
        postInvalidate();
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Centres the footer text in the 50dp band: contentHeight 150 and text size 30 give
            // baselineY 60. The battery code reads this value later, so it must be set first.
            baselineY = (int) ((contentHeight - ReadStyle.getInstance().getFooterPaint().getTextSize()) / 2.0f);
            String pageText = ResourceUtils.getFormattedString(getContext(),
                    R.string.book_read_page_txt, String.valueOf(pageNumber), String.valueOf
                            (pageCount));
            pageText = GenderManager.getInstance().convertText(pageText);
            int tLength = (int) ReadStyle.getInstance().getFooterPaint().measureText(pageText);
            int paddingLeft = getPaddingLeft();
            // Right-aligned: the text starts at the content width minus its measured width, moved
            // right by the left padding and left by a fifth of marginX (45px gives 9px).
            canvas.drawText(pageText, contentWidth - tLength -
                    marginX / 5 + paddingLeft, baselineY, ReadStyle.getInstance().getFooterPaint());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A separate try block means a failure in the page text does not stop the battery and
        // clock from being drawn.
        try {
            // If the cache holds no Integer under this key, the cast or the unboxing throws, and
            // the catch skips the battery and clock for this frame.
            batteryLevel = (Integer) DataCache.getInstance().get("battery_broadcast_value_action");
            drawBattery(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBatteryRect() {
        batteryRect = new Rect();
        batteryWidth = DensityUtils.dpToPxInt(20.0f);
        batteryHeight = DensityUtils.dpToPxInt(9.0f);
    }

    /**
     * 绘制电池电量
     *
     * @param canvas 绘制
     */
    private void drawBattery(Canvas canvas) {
        drawBatteryFrame(canvas);
        int tmpWidth = batteryWidth - 4;

        batteryRect.left = getPaddingLeft() + 3;
        // The fill grows with the level. With batteryWidth 60 and level 50, right = paddingLeft +
        // 50*56/100 = paddingLeft + 28. Multiplying before dividing keeps integer precision.
        batteryRect.right = getPaddingLeft() + batteryLevel * tmpWidth / 100;
        // The fill is inset a few pixels from the top and bottom bars of the frame, with baselineY
        // as the base of the body.
        batteryRect.top = baselineY + 3 - (batteryHeight - 1);
        batteryRect.bottom = baselineY - 2;

        canvas.drawRect(batteryRect, ReadStyle.getInstance().getFooterPaint());
        // The clock text starts 10px past the right edge of the battery body.
        int xTxt = getPaddingLeft() + 10 + batteryWidth;
        canvas.drawText(DateUtils.getCurrentTime(), xTxt, baselineY, ReadStyle.getInstance().getFooterPaint());
    }

    /**
     * 绘制电池框
     *
     * @param canvas 绘制
     */
    private void drawBatteryFrame(Canvas canvas) {
        // The outline is made of 2px bars (top, left, right, bottom) around a body whose bottom
        // edge is baselineY.
        int linewidth = 2;

        batteryRect.left = getPaddingLeft() + 0;
        batteryRect.right = getPaddingLeft() + batteryWidth - linewidth;
        batteryRect.top = baselineY - batteryHeight;
        batteryRect.bottom = baselineY + linewidth - batteryHeight;
        canvas.drawRect(batteryRect, ReadStyle.getInstance().getFooterPaint());

        batteryRect.left = getPaddingLeft() + 0;
        batteryRect.right = getPaddingLeft() + linewidth;
        batteryRect.top = baselineY - batteryHeight;
        batteryRect.bottom = baselineY;
        canvas.drawRect(batteryRect, ReadStyle.getInstance().getFooterPaint());

        batteryRect.left = getPaddingLeft() + (batteryWidth - linewidth);
        batteryRect.right = getPaddingLeft() + batteryWidth;
        batteryRect.top = baselineY - batteryHeight;
        batteryRect.bottom = baselineY;
        canvas.drawRect(batteryRect, ReadStyle.getInstance().getFooterPaint());

        batteryRect.left = getPaddingLeft() + 0;
        batteryRect.right = getPaddingLeft() + (batteryWidth - linewidth);
        batteryRect.top = baselineY;
        batteryRect.bottom = baselineY + linewidth;
        canvas.drawRect(batteryRect, ReadStyle.getInstance().getFooterPaint());

        // The tip is 3px wide, sits past the right edge and is inset 3px at the top and bottom.
        batteryRect.left = getPaddingLeft() + batteryWidth;
        batteryRect.right = getPaddingLeft() + (batteryWidth + 3);
        batteryRect.top = baselineY + 3 - batteryHeight;
        batteryRect.bottom = baselineY - 3;
        canvas.drawRect(batteryRect, ReadStyle.getInstance().getFooterPaint());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        contentHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(contentWidth, contentHeight);
        // contentWidth becomes the width inside the horizontal padding. contentHeight is then
        // replaced with 50dp, so onDraw centres the baseline in that band rather than in the
        // measured height.
        contentWidth = contentWidth - getPaddingLeft() - getPaddingRight();
        contentHeight = DensityUtils.dpToPxInt(50.0f);
    }

}
