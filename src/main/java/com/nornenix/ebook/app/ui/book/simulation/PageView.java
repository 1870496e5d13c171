/*
 * Draws a page-curl flip by rendering pages into two view-sized bitmaps and clipping between them
 * at a fold line. A drag or an edge tap calls startFlip, which asks the controller to move a page;
 * the controller is expected to call back prepareAnimation, which renders the target page into
 * nextBitmap and sets animating. Drags move cornerX directly, taps and releases hand it to a
 * Scroller through settle, and computeScroll ends in finishAnimation. That call either swaps the
 * bitmaps or asks the controller to undo the turn. The flags animating, dragging and settling are
 * shared across these steps and decide what each touch and draw does.
 */
package com.nornenix.ebook.app.ui.book.simulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.book.ChapterPagerController;

/**
 * 仿真翻页(翻页方式 2): 当前页和目标页都画成图片, 拖动时当前页从一侧折起, 露出下面的目标页.
 * 页面内容由 ChapterPagerController.refreshPage 绑定到与阅读列表相同的页面布局上.
 */
public class PageView extends View {

    public interface TouchListener {
        /**
         * @return true表示可滑动
         */
        boolean onTouchAllowed();

        void onCenterClick();

        boolean canFlipPrevious();

        boolean canFlipNext();

        void onCancel();
    }

    private ChapterPagerController pageFactory;
    private TouchListener touchListener;
    /**
     * One inflated page layout reused for both bitmaps; each render rebinds and redraws it.
     */
    private View pageContent;
    private Bitmap currentBitmap, nextBitmap;
    /**
     * Same default as the stored reading background in GenderManager.
     */
    private int bgColor = Color.parseColor("#E8D8B7");
    private int viewWidth, viewHeight;
    private final Scroller scroller;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    /**
     * 折起的角的位置: 从 viewWidth(未翻动) 到 -viewWidth(整页翻过)
     */
    private float cornerX;
    private float downX;
    /**
     * 1 向后翻, -1 向前翻, 0 没有翻页
     */
    private int direction, autoDirection;
    /**
     * animating: a target page is in nextBitmap; settling: the Scroller owns cornerX; completing:
     * the settle direction; blocked: ignore the rest of this gesture; moved: the slop was crossed.
     */
    private boolean animating, dragging, settling, completing, blocked, moved;

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageFactory(ChapterPagerController pageFactory) {
        this.pageFactory = pageFactory;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setBgColor(int color) {
        bgColor = color;
    }

    /**
     * 背景色改变后重画当前页
     */
    public void refreshBackground() {
        drawCurrentPage(false);
    }

    /**
     * 按当前的宽高重建页面图片
     */
    public void updateSize() {
        // Posted so that it runs after layout, when getWidth and getHeight reflect the new size.
        post(new Runnable() {
            @Override
            public void run() {
                refreshSize();
            }
        });
    }

    public void refreshSize() {
        // Bitmaps are rebuilt only for a non-zero size that differs from the last one, so repeated
        // calls cost nothing.
        if (getWidth() > 0 && getHeight() > 0 && (getWidth() != viewWidth || getHeight() != viewHeight)) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            currentBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            nextBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            drawCurrentPage(false);
        }
    }

    public void onOrientationChanged() {
        // Any running auto-flip is ended first so that no half-turned page survives the rebuild.
        resetPage();
        updateSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshSize();
    }

    /**
     * 把控制器的当前页画出来; flip 为 true 时只重画, 不重新绑定内容
     */
    public void drawCurrentPage(boolean flip) {
        if (pageFactory == null || currentBitmap == null) {
            return;
        }
        pageFactory.refreshPage(getPageContent(), flip);
        // During a flip the visible current page must stay intact, so the redraw goes into the
        // target bitmap.
        renderContent(animating ? nextBitmap : currentBitmap);
        invalidate();
    }

    /**
     * 控制器已切到目标页: 把目标页画到下层图片上, 拖动中由手指带动, 点击时自动翻过, 其余情况直接换页
     */
    public void prepareAnimation() {
        if (pageFactory == null || currentBitmap == null) {
            return;
        }
        pageFactory.refreshPage(getPageContent(), false);
        renderContent(nextBitmap);
        animating = true;
        // A drag keeps control of cornerX; a tap, which sets autoDirection, animates from the
        // edge; a page change from elsewhere is swapped in at once.
        if (!dragging) {
            if (autoDirection != 0) {
                direction = autoDirection;
                // Forward starts flat at viewWidth; backward starts fully folded at -viewWidth and
                // unfolds.
                cornerX = direction > 0 ? viewWidth : -viewWidth;
                settle(true);
            } else {
                finishAnimation(true);
            }
        }
        invalidate();
    }

    /**
     * 停止正在进行的自动翻页, 拖动中不受影响
     */
    public void resetPage() {
        // A settle is cut short at its intended outcome, so a cancelled flip is still undone
        // through finishAnimation.
        if (!dragging && settling) {
            scroller.abortAnimation();
            finishAnimation(completing);
        }
        invalidate();
    }

    private View getPageContent() {
        if (pageContent == null) {
            pageContent = LayoutInflater.from(getContext()).inflate(R.layout.item_read_list_content_layout, null);
        }
        return pageContent;
    }

    private void renderContent(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        View content = getPageContent();
        // Measured exactly to the view size so that the page layout fills the bitmap.
        content.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        content.layout(0, 0, viewWidth, viewHeight);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        content.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                moved = false;
                // Touches during a settle or refused by the listener are ignored until the next
                // ACTION_DOWN.
                blocked = settling || touchListener == null || !touchListener.onTouchAllowed();
                break;
            case MotionEvent.ACTION_MOVE:
                if (blocked) {
                    break;
                }
                if (!moved && Math.abs(x - downX) > touchSlop) {
                    moved = true;
                    // Finger moving left means a forward flip (1).
                    direction = x < downX ? 1 : -1;
                    dragging = true;
                    // If the controller cannot move, the gesture is blocked so that its release is
                    // not taken as a tap.
                    if (!startFlip(direction)) {
                        dragging = false;
                        blocked = true;
                        break;
                    }
                }
                if (dragging) {
                    // Doubled so that dragging half the width folds the whole page: with width
                    // 1000, a 300 px left drag gives cornerX 400.
                    float distance = Math.abs(x - downX) * 2;
                    cornerX = direction > 0 ? viewWidth - distance : -viewWidth + distance;
                    cornerX = Math.max(-viewWidth, Math.min(viewWidth, cornerX));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boolean complete = event.getAction() == MotionEvent.ACTION_UP
                            && Math.abs(x - downX) > viewWidth / 8;
                    settle(complete);
                } else if (!blocked && !moved && event.getAction() == MotionEvent.ACTION_UP) {
                    onTap(x);
                }
                break;
        }
        return true;
    }

    private void onTap(float x) {
        // Thirds of the width: with 900 px, 300 < x < 600 is the centre; x ≥ 600 flips forward and
        // x ≤ 300 backward.
        if (x > viewWidth / 3 && x < viewWidth * 2 / 3) {
            touchListener.onCenterClick();
        } else {
            // Set before startFlip because prepareAnimation runs inside the controller call and
            // reads it; it is cleared afterwards so drags are unaffected.
            autoDirection = x >= viewWidth * 2 / 3 ? 1 : -1;
            startFlip(autoDirection);
            autoDirection = 0;
        }
    }

    /**
     * 让控制器切到下一页或上一页; 它会回调 prepareAnimation
     */
    private boolean startFlip(int dir) {
        boolean flipped;
        if (dir > 0) {
            flipped = touchListener.canFlipNext() && pageFactory.scrollToNextPage();
        } else {
            flipped = touchListener.canFlipPrevious() && pageFactory.scrollToPrevPage();
        }
        // A refused move clears a stale animating flag, but never during a settle.
        if (!flipped && animating && !settling) {
            animating = false;
        }
        // True only if prepareAnimation ran during the controller call and set animating.
        return flipped && animating;
    }

    private void settle(boolean complete) {
        completing = complete;
        settling = true;
        // 向后翻: 翻过去角到 -viewWidth, 取消则回到 viewWidth; 向前翻正相反
        float target = (direction > 0) == complete ? -viewWidth : viewWidth;
        scroller.startScroll((int) cornerX, 0, (int) (target - cornerX), 0, 400);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (!settling) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            cornerX = scroller.getCurrX();
            invalidate();
        } else {
            // The Scroller has finished, so the flip is committed or undone according to the value
            // settle stored.
            finishAnimation(completing);
        }
    }

    private void finishAnimation(boolean complete) {
        boolean wasAnimating = animating;
        settling = false;
        animating = false;
        // Swapping makes the rendered target page current, and the old bitmap is reused for the
        // next target.
        if (complete) {
            Bitmap swap = currentBitmap;
            currentBitmap = nextBitmap;
            nextBitmap = swap;
        } else if (wasAnimating) {
            pageFactory.finishPageTurn();
            if (touchListener != null) {
                touchListener.onCancel();
            }
        }
        direction = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentBitmap == null) {
            canvas.drawColor(bgColor);
            return;
        }
        if (!animating || direction == 0) {
            canvas.drawBitmap(currentBitmap, 0, 0, null);
            return;
        }
        // 向后翻时折起的是当前页, 向前翻时是展开中的上一页
        Bitmap top = direction > 0 ? currentBitmap : nextBitmap;
        Bitmap bottom = direction > 0 ? nextBitmap : currentBitmap;
        // Halfway between cornerX and the right edge: cornerX 1000 gives 1000 (flat), 400 gives
        // 700, and -1000 gives 0.
        float foldX = (cornerX + viewWidth) / 2;
        canvas.drawBitmap(bottom, 0, 0, null);
        canvas.save();
        // The top page shows left of the fold and the bottom page to its right.
        canvas.clipRect(0, 0, foldX, viewHeight);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.restore();
        // 折起的页背: 底色加深, 折线处有阴影
        float flapLeft = Math.max(cornerX, 0);
        if (foldX > flapLeft) {
            paint.setShader(null);
            paint.setColor(bgColor);
            canvas.drawRect(flapLeft, 0, foldX, viewHeight, paint);
            paint.setShader(new LinearGradient(flapLeft, 0, foldX, 0, 0x10000000, 0x50000000, Shader.TileMode.CLAMP));
            canvas.drawRect(flapLeft, 0, foldX, viewHeight, paint);
        }
        // The shadow is up to 30 px wide right of the fold and shrinks to zero as the fold reaches
        // the right edge.
        float shadow = Math.min(30, viewWidth - foldX);
        if (shadow > 0) {
            paint.setShader(new LinearGradient(foldX, 0, foldX + shadow, 0, 0x60000000, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(foldX, 0, foldX + shadow, viewHeight, paint);
        }
        paint.setShader(null);
    }
}
