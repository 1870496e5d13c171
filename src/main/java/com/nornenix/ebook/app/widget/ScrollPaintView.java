/*
 * Plays a timed reveal over a page image in one of two modes, chosen from GenderManager's scroll
 * mode. Mode 0 shrinks a bottom-aligned clip of the image from a start height down to zero; any
 * other mode grows a cover view's width up to the screen width. startScroll picks the mode and
 * starts a linear ObjectAnimator plus a CountDownTimer of the same length, whose finish reports
 * onScrollComplete. A touch drag cancels both and moves the clip or width by the drag distance; on
 * release the new position is stored in savedScroll or savedWidth and the run restarts from there.
 */
package com.nornenix.ebook.app.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.book.GenderManager;

/**
 * The three children looked up in onFinishInflate must be present in the inflated layout, since
 * setScroll, setWidth and reset use them directly.
 */
public class ScrollPaintView extends RelativeLayout {
    private ScrollPaintCallback listener;

    /**
     * onScrollComplete fires when a run's timer ends; onTapStateChanged reports true for a release
     * within the touch slop and false after a real drag.
     */
    public interface ScrollPaintCallback {
        void onScrollComplete();

        void onTapStateChanged(boolean z);
    }

    private RelativeLayout contentLayout;
    private RelativeLayout.LayoutParams contentLayoutParams;
    private ImageView contentImage;
    private RelativeLayout.LayoutParams contentImageParams;
    private View aroundView;
    private RelativeLayout.LayoutParams aroundParams;


    /**
     * animHeight is the clip height the current run started from, with 0 meaning start from the
     * full image. savedScroll is the clip height to resume from. duration is the milliseconds for
     * a full run, default 30000 (speed level 7).
     */
    private int animHeight, savedScroll, duration = 30000;
    /**
     * Screen width divided by screen height, used to turn a vertical drag into a width change.
     */
    private float aspectRatio;
    private CountDownTimer timer;
    /**
     * Set by setScroll when a drag pushes the clip past either end; they block further moves until
     * ACTION_UP clears them.
     */
    private boolean reachedTop, reachedBottom;
    private int screenWidth, imageHeight, touchSlop, scrollY, downY, currentY, offset, lastY;
    private int scrollX, savedWidth;
    private ObjectAnimator animator;


    /**
     * 0 selects the height clip and anything else the width cover; it is refreshed only in
     * startScroll, so onTouchEvent uses the mode of the last run.
     */
    private int mode;


    public ScrollPaintView(Context context) {
        this(context, null);
    }

    public ScrollPaintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ScrollPaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onFinishInflate() {
        // Each child's params object is cached so later changes mutate it and reapply the same
        // instance.
        aroundView = findViewById(R.id.roll_around_view);
        aroundParams = (RelativeLayout.LayoutParams) aroundView.getLayoutParams();

        contentLayout = findViewById(R.id.roll_content_layout);
        contentLayoutParams = (LayoutParams) contentLayout.getLayoutParams();

        contentImage = findViewById(R.id.roll_content_view);
        contentImageParams = (LayoutParams) contentImage.getLayoutParams();
        contentImage.setLayoutParams(contentImageParams);
    }

    private void initView() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        DisplayMetrics displayMetrics = getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        // imageHeight starts at the display height so the clip has a size before any bitmap is
        // set; getRealMetrics gives the full display size.
        imageHeight = displayMetrics.heightPixels;
        // For example 1080 / 2160 = 0.5, so a 400 px vertical drag changes the cover width by 200
        // px.
        aspectRatio = (float)screenWidth * 1.0f / imageHeight * 1.0f;
        setScrollSpeed(GenderManager.getInstance().getScrollSpeed());
    }


    /**
     * Repeats initView, so it also replaces a bitmap height from setImage with the display height
     * until setImage is called again.
     */
    public void updateLayout() {
        DisplayMetrics displayMetrics = getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        imageHeight = displayMetrics.heightPixels;
        aspectRatio = (float)screenWidth * 1.0f / imageHeight * 1.0f;
        setScrollSpeed(GenderManager.getInstance().getScrollSpeed());
    }

    /**
     * Subtracted from imageHeight only when a clip run starts from the full image (see
     * startHeightAnimation).
     */
    public void setOffset(int i) {
       offset = i;
    }

    /**
     * The context must be an AppCompatActivity; any other context makes the cast below throw
     * ClassCastException.
     */
    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        ((AppCompatActivity) getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    /**
     * A null bitmap is ignored and keeps the old height; otherwise the clip range becomes the
     * bitmap's height.
     */
    public void setImage(Bitmap bitmap) {
        if (bitmap != null) {
            imageHeight = bitmap.getHeight();
            if (null != contentImage) {
                contentImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Levels 1 to 12 map to 60000 down to 5000 ms in steps of 5000, so higher levels run faster;
     * any other value leaves duration unchanged.
     */
    public void setScrollSpeed(int i) {
        switch (i) {
            case 1:
                duration = 60000;
              break;
            case 2:
                duration = 55000;
                break;
            case 3:
                duration = 50000;
                break;
            case 4:
                duration = 45000;
                break;
            case 5:
                duration = 40000;
                break;
            case 6:
                duration = 35000;
                break;
            case 7:
                duration = 30000;
                break;
            case 8:
                duration = 25000;
                break;
            case 9:
                duration = 20000;
                break;
            case 10:
                duration = 15000;
                break;
            case 11:
                duration = 10000;
                break;
            case 12:
                duration = 5000;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        // Raw screen Y measures the drag in screen coordinates, independent of this view's
        // position.
        int rawY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Parents may not take the gesture while dragging, and the running animation and
                // timer stop so the finger controls the position.
                requestDisallowInterceptTouchEvent(true);
                scrollX = 0;
                scrollY = 0;
                lastY = 0;
                downY = currentY = rawY;
                cancelAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 0) {

                    // Once setScroll has hit an end, the rest of the gesture is ignored.
                    if (reachedBottom || reachedTop) {
                        break;
                    }

                     currentY = rawY;
                     if (lastY != 0) {
                         currentY = lastY;
                     }

                    // A downward drag lowers the clip height below savedScroll, floored at 1; an
                    // upward drag raises it, e.g. savedScroll 1200 and a 300 px upward drag give
                    // 1500.
                    if (currentY > downY) {
                        if (reachedTop) {
                            lastY = currentY;
                        }

                        scrollY = savedScroll - Math.abs(currentY - downY);
                        if (scrollY <= 1) {
                            scrollY = 1;
                        }

                       setScroll(scrollY);
                    } else  {
                        if (reachedBottom) {
                            lastY = currentY;
                        }
                        scrollY = savedScroll + Math.abs(currentY - downY);
                        setScroll(scrollY);
                    }

                } else {
                    // Width follows the drag distance times aspectRatio from savedWidth: larger
                    // for a downward drag, smaller for an upward one.
                    currentY = rawY;
                    if (currentY > downY ) {
                       scrollX = savedWidth + (int)((currentY - downY) * aspectRatio);
                       setWidth(scrollX);
                   } else {
                       scrollX = savedWidth - (int)((downY - currentY) *  aspectRatio);
                       setWidth(scrollX);
                   }
                }
                break;
            case MotionEvent.ACTION_UP:
                requestDisallowInterceptTouchEvent(false);
                // Only a move beyond the touch slop counts as a drag: the new value is clamped and
                // stored, the callback hears false and the run restarts from there. A shorter
                // touch is reported as a tap (true) and leaves the animation stopped.
                if (Math.abs(currentY - downY) > touchSlop) {
                    // A zero scrollY means no vertical drag moved the clip in this gesture, so
                    // savedScroll is kept.
                    if (scrollY != 0 ) {
                        savedScroll = scrollY;
                        if (savedScroll > imageHeight) {
                            savedScroll = imageHeight;
                        } else if (savedScroll < 0) {
                            savedScroll = 0;
                        }
                    }

                    if (scrollX != 0) {
                        if (scrollX < 0) {
                            scrollX = 0;
                        } else if (scrollX > screenWidth) {
                            scrollX = screenWidth;
                        }
                        savedWidth = scrollX;
                    }

                    if (null != listener) {
                        listener.onTapStateChanged(false);
                    }

                    startScroll();
                } else {
                    if (null != listener) {
                        listener.onTapStateChanged(true);
                    }
                }
                // Cleared so the next gesture can move the clip again.
                reachedTop = reachedBottom = false;
                break;
            default:
                handled = super.onTouchEvent(event);
                break;
        }
        return handled;
    }

    /**
     * The mode is read anew on each call, so a changed setting takes effect on the next start;
     * only the view for the chosen mode is shown.
     */
    public void startScroll() {
        mode = GenderManager.getInstance().getScrollMode();
        if (mode == 0) {
            contentLayout.setVisibility(View.VISIBLE);
            aroundView.setVisibility(View.GONE);
            startHeightAnimation();
        } else {
            contentLayout.setVisibility(View.GONE);
            aroundView.setVisibility(View.VISIBLE);
            startWidthAnimation();
        }
    }

    private void startWidthAnimation() {
        long time = duration;

        // Resuming scales the time to the width left, using integer milliseconds per pixel: with
        // 30000 / 1080 = 27 and savedWidth 540, the time is 27 * 540 = 14580 ms.
        if (savedWidth != 0) {
            long remainDuration = duration / screenWidth;
            time = remainDuration * (screenWidth - savedWidth);
        }

        animator = ObjectAnimator.ofInt(this, "width", savedWidth, screenWidth);
        animator.setDuration(time);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        // Each frame sets the cover width and records it in savedWidth, so a drag or a later start
        // resumes from that width.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int var = (int) animation.getAnimatedValue();
                setWidth(var);
                savedWidth = var;
            }
        });
        // The interval equals the total time, so only onFinish does anything; it reports
        // completion after the same time the animator runs, as a separate timer that
        // cancelAnimation also stops.
        timer = new CountDownTimer(time, time) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (null != listener) {
                    listener.onScrollComplete();
                }
            }
        };
        timer.start();
    }

    private void setWidth(int var) {
        aroundParams.width = var;
        aroundView.setLayoutParams(aroundParams);
    }

    private void startHeightAnimation() {
        // A run after construction or reset starts at imageHeight minus offset; later runs resume
        // from savedScroll.
        if (animHeight == 0) {
            animHeight = imageHeight - offset;
        } else {
            animHeight = savedScroll;
        }
        long time = duration;

        // A zero start height keeps the full duration; it also leaves animHeight at 0, so the next
        // run starts from imageHeight minus offset again.
        if (animHeight != 0) {
            // Full duration scaled by the share of height left, e.g. 30000 * 1200 / 2000 =
            // 18000 ms.
            time = time * animHeight / imageHeight;
        }

        // Animates the clip height down to 0, and the listener records each value in savedScroll.
        animator = ObjectAnimator.ofInt(this, "height", animHeight, 0);
        animator.setDuration(time);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int var = (int) animation.getAnimatedValue();
                setScroll(var);
                savedScroll = var;
            }
        });
        timer = new CountDownTimer(time, time) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (null != listener) {
                    listener.onScrollComplete();
                }
            }
        };
        timer.start();
    }

    private void setScroll(int scroll) {
        // Values past either end are clamped and set reachedBottom or reachedTop for onTouchEvent.
        if (scroll > imageHeight) {
            scroll = imageHeight;
            reachedBottom = true;
        } else if (scroll < 0) {
            scroll = 0;
            reachedTop = true;
        }
        // The clip is bottom-aligned with height scroll, and the full-height image is shifted up
        // by imageHeight - scroll, so its lower part shows: with imageHeight 2000 and scroll 1200
        // the topMargin is -800 and rows 800 to 2000 are visible.
        contentLayoutParams.height = scroll;
        contentLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentImageParams.height = imageHeight;
        contentImageParams.topMargin = scroll - imageHeight;
        contentImage.setLayoutParams(contentImageParams);
    }

    /**
     * Either object may still be null before the first start.
     */
    public void cancelAnimation() {
        if (null != timer) {
            timer.cancel();
        }
        if (null != animator) {
            animator.cancel();
        }
    }

    /**
     * Shows the whole image and an empty cover and clears the saved positions, so the next start
     * begins a full run; it does not stop a running animation.
     */
    public void reset() {
        animHeight = 0;
        savedScroll = 0;
        setScroll(imageHeight);
        savedWidth = 0;
        aroundParams.width = 0;
        aroundView.setLayoutParams(aroundParams);
    }

    /**
     * A null argument is ignored and the current listener is kept.
     */
    public void setScrollPaintCompleteListener(ScrollPaintCallback l) {
        if (null != l) {
            listener = l;
        }
    }
}
