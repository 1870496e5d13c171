/*
 * Shows a block of text clipped to a set number of lines, which the user can expand or collapse by
 * tapping the text or a toggle button. setText marks a measure as pending. The next onMeasure lays
 * the text out with no line limit. Only if the text has more lines than the limit does it record
 * the full text height, clamp the lines, show the button and record the clamped height. onClick
 * flips the state and runs ExpandAnimation between the current height and one of those recorded
 * heights, blocking child touches until it ends. Both child views are found by id in
 * onFinishInflate, so the layout must supply them.
 */
package com.nornenix.ebook.app.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = ExpandableTextView.class.getSimpleName();

    protected TextView contentView;
    protected ImageButton toggleButton;

    /**
     * Set by setText and cleared by the next onMeasure while visible, so the line count check runs
     * once per text change rather than on every layout pass.
     */
    private boolean measurePending;
    private int animationDuration;
    private float fadeAlpha;
    /**
     * Container height minus text view height, read after layout. ExpandAnimation subtracts it so
     * the text view's max height leaves room for the rest of the container, such as the button.
     */
    private int paddingOffset;

    private Drawable expandIcon;
    private Drawable collapseIcon;
    private int collapsedMaxLines;
    /**
     * Container height measured while the text is clamped to collapsedMaxLines; onClick animates
     * back to it when collapsing.
     */
    private int expandedHeight;
    /**
     * Height the text needs with every line shown, including its top and bottom compound padding.
     */
    private int overflowHeight;

    private SparseBooleanArray expandStates;
    private int statePosition;
    private boolean isCollapsed = true;
    private boolean isAnimating;

    @Nullable
    private OnExpandStateChangeListener expandStateListener;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public ExpandableTextView(Context
            context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(attrs);
    }

    @Override public void setOrientation(int orientation) {
        // Passing HORIZONTAL throws; parseAttributes sets VERTICAL through this method, so
        // construction passes the check.
        if (HORIZONTAL == orientation) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical " +
                    "Orientation.");
        }
        super.setOrientation(orientation);
    }

    @Override
    public void onClick(View view) {
        // The button is visible only when the text has more lines than collapsedMaxLines, so taps
        // on short text do nothing.
        if (toggleButton.getVisibility() != View.VISIBLE) {
            return;
        }

        isCollapsed = !isCollapsed;
        toggleButton.setImageDrawable(isCollapsed ? expandIcon : collapseIcon);

        if (expandStates != null) {
            expandStates.put(statePosition, isCollapsed);
        }

        isAnimating = true;
        Animation animation;
        // Collapsing returns to the height recorded in onMeasure while the text was clamped.
        if (isCollapsed) {
            animation = new ExpandAnimation(this, getHeight(), expandedHeight);
        } else {
            // Expanding grows the container by the text's hidden height: with container 300, text
            // view 240 and full text 600, the target is 300 + 600 - 240 = 660.
            animation = new ExpandAnimation(this, getHeight(), getHeight() + overflowHeight -
                    contentView.getHeight());
        }
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                // The text starts dimmed to fadeAlpha, and applyTransformation raises it to full
                // opacity.
                setViewAlpha(contentView, fadeAlpha);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Removing the finished animation leaves the layout height set by its last frame.
                // The listener receives true when the view is now expanded.
                clearAnimation();
                isAnimating = false;
                if (null != expandStateListener) {
                    expandStateListener.onExpandStateChanged(contentView, !isCollapsed);
                }
            }
        });

        clearAnimation();
        startAnimation(animation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning isAnimating makes this view take every touch while an animation runs, so the
        // children get no taps mid-way.
        return isAnimating;
    }

    public interface OnExpandStateChangeListener {
        /**
         * Called when the expand/collapse animation has been finished
         *
         * @param textView    - TextView being expanded/collapsed
         * @param isExpanded- true if the TextView has been expanded
         */
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    @Override
    protected void onFinishInflate() {
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 如果不是出于可显示阶段,则不需要进行Measure

        if (!measurePending || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Hiding the button and lifting the line limit first lets the next measure report the
        // text's true line count.
        measurePending = false;
        toggleButton.setVisibility(GONE);

        // 设定
        contentView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //  检测，如果行数不超过折叠行数，不显示
        if (contentView.getLineCount() <= collapsedMaxLines) {
            // Text that fits leaves the button hidden and keeps the measure just taken; the
            // recorded heights are not updated.
            return;
        }

        // 计算高度
        overflowHeight = calculateCollapsedHeight(contentView);

        if (isCollapsed) {
            contentView.setMaxLines(collapsedMaxLines);
        }
        toggleButton.setVisibility(View.VISIBLE);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set initial padding
        if (isCollapsed) {
            // Real heights exist only after layout, so the offset is read in a posted task once
            // this pass has finished.
            contentView.post(new Runnable() {
                @Override public void run() {
                    paddingOffset = getHeight() - contentView.getHeight();
                }
            });
            expandedHeight = getMeasuredHeight();
        }
    }

    public void setOnExpandStateChangeListener(@Nullable OnExpandStateChangeListener listener) {
        expandStateListener = listener;
    }

    public void setText(@Nullable CharSequence charSequence) {
        measurePending = true;
        contentView.setText(charSequence);
        setVisibility(TextUtils.isEmpty(charSequence) ? View.GONE : View.VISIBLE);
    }

    @Nullable
    public CharSequence getText() {
        return null == contentView ? "" : contentView.getText();
    }

    // 从Xml中读取参数
    private void parseAttributes(AttributeSet attrs) {
        // Attributes are read by position in R.styleable.ExpandableTextView. The defaults are 8
        // lines, 300 ms and 0.7 alpha, and bundled arrows replace missing icons.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.ExpandableTextView);

        // 共同属性
        collapsedMaxLines = typedArray.getInt(0, 8);
        animationDuration = typedArray.getInt(1, 300);
        fadeAlpha = typedArray.getFloat(2, 0.7f);

        // 按钮属性
        expandIcon = typedArray.getDrawable(3);
        collapseIcon = typedArray.getDrawable(4);

        // 设置默认的资源文件
        if (null == expandIcon) {
            expandIcon = loadDrawable(getContext(), R.drawable.sjxq_down_arrow);
        }

        if (null == collapseIcon) {
            collapseIcon = loadDrawable(getContext(), R.drawable.sjxq_up_arrow);
        }

        typedArray.recycle();

        // 默认的突出方式是纵向
        setOrientation(VERTICAL);
        // Starts hidden; setText makes it visible only for non-empty text, and onMeasure skips
        // line counting while it is GONE.
        setVisibility(GONE);
    }

    private void initViews() {
        // Initialize the text view
        contentView = (TextView) findViewById(R.id.expandable_text);
        contentView.setOnClickListener(this);

        // Initialize expand/collapse button
        toggleButton = (ImageButton) findViewById(R.id.expand_collapse);
        toggleButton.setImageDrawable(isCollapsed ? expandIcon : collapseIcon);
        toggleButton.setOnClickListener(this);
    }

    class ExpandAnimation extends Animation {
        private final int startHeight;
        private final int endHeight;
        private final View view;

        public ExpandAnimation(View v, int start, int end) {
            view = v;
            startHeight = start;
            endHeight = end;
            setDuration(animationDuration);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation: going from 660 to 300, interpolatedTime 0.5 gives 660 + (300 -
            // 660) * 0.5 = 480.
            int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);

            // The text view's cap tracks the container minus paddingOffset, so the text is clipped
            // in step with the container.
            contentView.setMaxHeight(newHeight - paddingOffset);

            // Fade the text in or out
            if (Float.compare(fadeAlpha, 1f) != 0) {
                // Alpha rises from fadeAlpha to 1 over the animation: 0.7 at the start and 0.85
                // halfway. The step is skipped when fadeAlpha is exactly 1.
                float alpha = fadeAlpha + (interpolatedTime * (1f - fadeAlpha));
                setViewAlpha(contentView, alpha);
            }

            // Writing the height into the layout params and requesting layout makes the parent
            // resize this view on each frame, which is why willChangeBounds returns true.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }
    }

    // 检查API版本是否大于等于11
    private static boolean isApiAtLeast11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @TargetApi(11)
    private static void setViewAlpha(View v, float alpha) {
        // From API 11 alpha is a view property. Older versions hold the value with a zero-length
        // AlphaAnimation kept by fillAfter.
        if (isApiAtLeast11()) {
            v.setAlpha(alpha);
        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            v.startAnimation(alphaAnimation);
        }
    }

    @SuppressWarnings("deprecation")
    private static Drawable loadDrawable(Context context, int drawableResId) {

        return context.getResources().getDrawable(drawableResId);
    }

    private static int calculateCollapsedHeight(@NonNull TextView contentView) {
        // Returns the full text height, not a clamped one. The top of the line after the last line
        // equals the total line height, and the compound top and bottom padding is added. This
        // needs a laid-out text, which the preceding measure provides.
        return contentView.getCompoundPaddingBottom() + contentView.getCompoundPaddingTop() +
                contentView.getLayout().getLineTop(contentView.getLineCount());
    }
}
