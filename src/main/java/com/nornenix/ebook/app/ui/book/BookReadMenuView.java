/*
 * Holds the reading screen's menu panels and keeps the reading settings behind their buttons.
 * Settings live in GenderManager and SpUtils. The constructor, refreshSelections and updateTheme
 * read them back to mark the selected buttons. Every clickable TextView with an id goes to
 * menuClickListener, which either handles the click fully here or saves the setting and then
 * passes the view to the listener from setCallBackListener. The chapter seek bar maps its progress
 * to an index in the list loaded by showChapterProgress or loadChapters, and several actions call
 * back into the hosting BookReadActivity.
 */
package com.nornenix.ebook.app.ui.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.ui.activity.ReadFontActivity;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ScreenLightHelper;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ValueHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读界面的菜单: 顶栏、底栏(章节进度、目录、夜间、设置、下载)、设置面板、自动阅读和朗读的面板.
 * 阅读相关的按钮先在这里保存设置, 再交给阅读界面的点击回调处理.
 */
public class BookReadMenuView extends FrameLayout {

    /**
     * Parallel to BG_IDS: the button at index i selects the color at index i, and
     * refreshSelections marks a button only when the stored color string matches exactly.
     */
    private static final String[] BG_COLORS = {"#E8D8B7", "#F5F5F5", "#C7EDCC", "#1D1D1D", "#00794F"};
    private static final int[] BG_IDS = {R.id.read_menu_bg_1, R.id.read_menu_bg_2, R.id.read_menu_bg_3,
            R.id.read_menu_bg_4, R.id.read_menu_bg_5};
    /**
     * Parallel to SPACING_IDS; refreshSelections compares floats with ==, so a stored spacing that
     * is not exactly one of these values leaves no button selected.
     */
    private static final float[] SPACINGS = {20f, 35f, 50f};
    private static final int[] SPACING_IDS = {R.id.read_menu_spacing_small, R.id.read_menu_spacing_medium,
            R.id.read_menu_spacing_large};
    /**
     * Each button's index is the page mode value stored in GenderManager.
     */
    private static final int[] PAGE_MODE_IDS = {R.id.read_menu_page_mode_0, R.id.read_menu_page_mode_1,
            R.id.read_menu_page_mode_2};
    /**
     * Each button's index is the auto read type; setAutoReadType copies that button's text into
     * autoTypeText.
     */
    private static final int[] AUTO_TYPE_IDS = {R.id.read_menu_auto_type_0, R.id.read_menu_auto_type_1,
            R.id.read_menu_auto_type_2};
    /**
     * Font size moves by TEXT_SIZE_STEP within 30 to 90 inclusive: from 30 the steps are 34, 38
     * and so on up to 90, and a step that would pass a bound is ignored.
     */
    private static final int MIN_TEXT_SIZE = 30, MAX_TEXT_SIZE = 90, TEXT_SIZE_STEP = 4;

    private View topLayout, bottomLayout, settingLayout, autoReadLayout, readAloudLayout;
    private TextView titleText, progressText, fontSizeText, autoSpeedText, autoTypeText, speechSpeedText,
            nightText, eyeshieldText;
    private SeekBar chapterSeekBar, brightnessSeekBar;
    private PopupWindow popupWindow;
    private TextView bookmarkText;
    private SafeClickListener callBackListener;
    private ScreenLightHelper screenLightHelper;
    /**
     * Index i is the chapter shown at seek bar progress i; the list is empty until
     * showChapterProgress or loadChapters fills it.
     */
    private List<ChapterBean> chapters = new ArrayList<>();
    /**
     * menuShown tracks the top and bottom bars, importFile hides network items in the popup, and
     * fullScreen drives the status bar padding.
     */
    private boolean menuShown, importFile, fullScreen;
    private String bookId;
    /**
     * Speech speed is kept only in this field, from 0 to 9, and starts at 5 for each new view.
     */
    private int speechSpeed = 5;

    public BookReadMenuView(Context context) {
        this(context, null);
    }

    public BookReadMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this view, so the findViewById calls below find the menu children.
        LayoutInflater.from(context).inflate(R.layout.view_read_book_menu, this, true);
        topLayout = findViewById(R.id.read_menu_top_layout);
        bottomLayout = findViewById(R.id.read_menu_bottom_layout);
        settingLayout = findViewById(R.id.read_menu_setting_layout);
        autoReadLayout = findViewById(R.id.read_menu_auto_read_layout);
        readAloudLayout = findViewById(R.id.read_menu_read_aloud_layout);
        titleText = (TextView) findViewById(R.id.read_menu_title_txt);
        progressText = (TextView) findViewById(R.id.read_menu_chapter_progress_txt);
        fontSizeText = (TextView) findViewById(R.id.read_menu_font_size_txt);
        autoSpeedText = (TextView) findViewById(R.id.read_menu_auto_speed_txt);
        autoTypeText = (TextView) findViewById(R.id.read_menu_auto_type_txt);
        speechSpeedText = (TextView) findViewById(R.id.read_menu_speech_speed_txt);
        nightText = (TextView) findViewById(R.id.read_menu_day_night_switch_bt);
        eyeshieldText = (TextView) findViewById(R.id.read_menu_eyeshield_bt);
        chapterSeekBar = (SeekBar) findViewById(R.id.read_menu_chapter_seekbar);
        chapterSeekBar.setOnSeekBarChangeListener(seekBarListener);
        brightnessSeekBar = (SeekBar) findViewById(R.id.read_menu_brightness_seekbar);
        brightnessSeekBar.setOnSeekBarChangeListener(brightnessListener);
        // Must run after inflation; popup items are bound separately in showPopup because the
        // popup is not a child of this view.
        bindClicks(this);
        // Stored settings fill the labels and selections; the top padding is set only when
        // setFullScreen, onOrientationChanged or updateStatusBarPadding runs.
        fullScreen = GenderManager.getInstance().isFullScreen();
        fontSizeText.setText(String.valueOf(GenderManager.getInstance().getTextSize()));
        autoSpeedText.setText(String.valueOf(GenderManager.getInstance().getScrollSpeed()));
        speechSpeedText.setText(String.valueOf(speechSpeed));
        setAutoReadType(GenderManager.getInstance().getAutoReadType());
        refreshSelections();
        updateTheme();
    }

    /**
     * 菜单里所有带 id 的 TextView 都由 menuClickListener 处理
     */
    private void bindClicks(ViewGroup group) {
        // Recurses into every nested group; views that are not TextViews, or have no id, or are
        // not clickable get no listener from here.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                bindClicks((ViewGroup) child);
            } else if (child instanceof TextView && child.getId() != View.NO_ID && child.isClickable()) {
                child.setOnClickListener(menuClickListener);
            }
        }
    }

    private BookReadActivity getReadActivity() {
        // Precondition: this view must be inflated with a BookReadActivity as its context,
        // otherwise the cast throws ClassCastException.
        return (BookReadActivity) getContext();
    }

    /**
     * Clicks matched by the id loops, or by cases that return, are handled only here; cases that
     * break, and any other bound id, reach callBackListener after the local work.
     */
    private SafeClickListener menuClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            int id = view.getId();
            for (int i = 0; i < BG_IDS.length; i++) {
                if (id == BG_IDS[i]) {
                    // 选了背景色就退出夜间和护眼模式, 否则看不到所选的颜色
                    GenderManager.getInstance().setBgColor(BG_COLORS[i]);
                    SpUtils.getInstance().putBoolean("nightMode", false);
                    SpUtils.getInstance().putBoolean("SP_BOOK_EYESHIELD_KEY", false);
                    // Posted through EventBus as a ValueHolder named exactly backgorund_view_id;
                    // receivers match on this spelling.
                    postEvent("backgorund_view_id");
                    refreshSelections();
                    return;
                }
            }
            for (int i = 0; i < SPACINGS.length; i++) {
                if (id == SPACING_IDS[i]) {
                    GenderManager.getInstance().setLineSpacing(SPACINGS[i]);
                    // The spacing is saved first and then announced with the event name
                    // interval_view_action.
                    postEvent("interval_view_action");
                    refreshSelections();
                    return;
                }
            }
            for (int i = 0; i < PAGE_MODE_IDS.length; i++) {
                if (id == PAGE_MODE_IDS[i]) {
                    // Picking the current mode does nothing; a new mode closes the menu before the
                    // activity reloads the page view.
                    if (GenderManager.getInstance().getPageMode() != i) {
                        GenderManager.getInstance().setPageMode(i);
                        hideMenu();
                        getReadActivity().reloadPageMode();
                    }
                    return;
                }
            }
            for (int i = 0; i < AUTO_TYPE_IDS.length; i++) {
                if (id == AUTO_TYPE_IDS[i]) {
                    // Saved, then the selection and label are updated; the callback is not called
                    // for these buttons.
                    GenderManager.getInstance().setAutoReadType(i);
                    setAutoReadType(i);
                    return;
                }
            }
            switch (id) {
                case R.id.read_menu_setting_bt:
                    // Toggles the settings panel without telling the callback.
                    settingLayout.setVisibility(settingLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
                    return;
                case R.id.read_menu_more_bt:
                    showPopup(view);
                    return;
                case R.id.read_menu_font_bt:
                    hideMenu();
                    getContext().startActivity(new Intent(getContext(), ReadFontActivity.class));
                    return;
                case R.id.read_menu_more_set_bt:
                    hideMenu();
                    getContext().startActivity(new Intent(getContext(), BookMoreSetActivity.class));
                    return;
                case R.id.read_menu_auto_speed_down:
                case R.id.read_menu_auto_speed_up: {
                    // Scroll speed stays within 1 to 12: at 12 the up button does nothing and at 1
                    // the down button does nothing; a valid value is saved, shown and passed to
                    // the activity.
                    int speed = GenderManager.getInstance().getScrollSpeed() + (id == R.id.read_menu_auto_speed_up ? 1 : -1);
                    if (speed >= 1 && speed <= 12) {
                        GenderManager.getInstance().setScrollSpeed(speed);
                        autoSpeedText.setText(String.valueOf(speed));
                        getReadActivity().setScrollSpeed(speed);
                    }
                    return;
                }
                case R.id.read_menu_speech_speed_down:
                case R.id.read_menu_speech_speed_up: {
                    // Example: from the start value 5, two up taps give 7; at 9 another up tap is
                    // ignored.
                    int speed = speechSpeed + (id == R.id.read_menu_speech_speed_up ? 1 : -1);
                    if (speed >= 0 && speed <= 9) {
                        speechSpeed = speed;
                        speechSpeedText.setText(String.valueOf(speed));
                        getReadActivity().setSpeechSpeed(speed);
                    }
                    return;
                }
                case R.id.read_menu_day_night_switch_bt:
                    // Flips the stored night flag; the callback then receives the click.
                    SpUtils.getInstance().putBoolean("nightMode", !SpUtils.getInstance().getBoolean("nightMode", false));
                    break;
                case R.id.read_menu_eyeshield_bt:
                    SpUtils.getInstance().putBoolean("SP_BOOK_EYESHIELD_KEY",
                            !SpUtils.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false));
                    break;
                case R.id.book_read_menu_font_add_bt:
                case R.id.book_read_menu_font_lessen_bt: {
                    // Example: size 86 plus 4 gives 90 and is kept; 90 plus 4 gives 94 and returns
                    // before the callback. Both GenderManager and ReadStyle get the new size.
                    int size = GenderManager.getInstance().getTextSize()
                            + (id == R.id.book_read_menu_font_add_bt ? TEXT_SIZE_STEP : -TEXT_SIZE_STEP);
                    if (size < MIN_TEXT_SIZE || size > MAX_TEXT_SIZE) {
                        return;
                    }
                    GenderManager.getInstance().setTextSize(size);
                    ReadStyle.getInstance().setTextSize(size);
                    fontSizeText.setText(String.valueOf(size));
                    break;
                }
                case R.id.book_read_menu_readaloud_men:
                case R.id.book_read_menu_readaloud_women:
                    // The two voice buttons are exclusive: the tapped one is selected and the
                    // other cleared.
                    findViewById(R.id.book_read_menu_readaloud_men).setSelected(id == R.id.book_read_menu_readaloud_men);
                    findViewById(R.id.book_read_menu_readaloud_women).setSelected(id == R.id.book_read_menu_readaloud_women);
                    break;
                case R.id.book_read_menu_auto_read_bt:
                case R.id.book_read_menu_read_aloud_bt:
                    // Starting auto read or read aloud closes the settings panel before the
                    // callback acts on the click.
                    settingLayout.setVisibility(GONE);
                    break;
                case R.id.view_readmenu_popview_add_bookmark:
                case R.id.view_readmenu_popview_share:
                case R.id.view_readmenu_popview_back_error:
                    // Popup items close the popup, then go to the callback.
                    dismissPopup();
                    break;
            }
            if (callBackListener != null) {
                callBackListener.onClick(view);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // While dragging, fromUser is true and the activity gets a preview call with false;
            // the bound check covers an empty list, where max is 0 but no chapter exists.
            if (fromUser && progress < chapters.size()) {
                progressText.setText(chapters.get(progress).getName());
                getReadActivity().onChapterSelected(false, chapters.get(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getProgress() < chapters.size()) {
                // Releasing the thumb commits the chapter at the final progress with true.
                getReadActivity().onChapterSelected(true, chapters.get(seekBar.getProgress()));
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Brightness changes are applied only once setScreenLightHelper has supplied a helper.
            if (fromUser && screenLightHelper != null) {
                screenLightHelper.setBrightness(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void postEvent(String name) {
        // A bare ValueHolder that carries only a name; receivers tell events apart by that name.
        ValueHolder valueHolder = new ValueHolder();
        valueHolder.setName(name);
        EventBus.getDefault().post(valueHolder);
    }

    private void showPopup(View anchor) {
        // Built once on first use and reused. It is focusable, and its transparent background lets
        // outside touches dismiss it.
        if (popupWindow == null) {
            View content = LayoutInflater.from(getContext()).inflate(R.layout.view_readmenu_popview, null);
            bookmarkText = (TextView) content.findViewById(R.id.view_readmenu_popview_add_bookmark);
            bindClicks((ViewGroup) content);
            popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);
            // bookmarkText was just assigned and setBookMarkStatus does nothing before that, so
            // the bookmark state is refreshed right after the popup is built.
            getReadActivity().updateBookmarkStatus();
        }
        // Re-evaluated on every show because setImportFile may change after the popup was built.
        content(R.id.view_readmenu_popview_share).setVisibility(importFile ? GONE : VISIBLE);
        content(R.id.view_readmenu_popview_back_error).setVisibility(importFile ? GONE : VISIBLE);
        popupWindow.showAsDropDown(anchor);
    }

    private View content(int id) {
        // Valid only after showPopup has created popupWindow.
        return popupWindow.getContentView().findViewById(id);
    }

    /**
     * 选中的背景、行距、翻页方式
     */
    private void refreshSelections() {
        String bgColor = GenderManager.getInstance().getBgColor();
        for (int i = 0; i < BG_IDS.length; i++) {
            findViewById(BG_IDS[i]).setSelected(BG_COLORS[i].equals(bgColor));
        }
        float spacing = GenderManager.getInstance().getLineSpacing();
        for (int i = 0; i < SPACING_IDS.length; i++) {
            findViewById(SPACING_IDS[i]).setSelected(SPACINGS[i] == spacing);
        }
        setPageType(GenderManager.getInstance().getPageMode());
    }

    public void setBook(final Book book) {
        bookId = book.getId();
        // The title is set through post, so it appears on a later pass of the view's message queue
        // rather than immediately.
        post(new Runnable() {
            @Override
            public void run() {
                titleText.setText(book.getName());
            }
        });
    }

    public void setCallBackListener(SafeClickListener listener) {
        callBackListener = listener;
    }

    public void setScreenLightHelper(ScreenLightHelper helper) {
        screenLightHelper = helper;
        // A negative brightness from the helper shows as 0 on the seek bar; for example -1 becomes
        // 0.
        brightnessSeekBar.setProgress(Math.max(helper.getBrightness(), 0));
    }

    /**
     * 沉浸式阅读时底栏让出虚拟导航栏的高度
     */
    public void setImmersionRead(Activity activity) {
        int navHeight = 0;
        // Padding applies only in immersive reading with a navigation bar present; the height
        // comes from the platform dimen navigation_bar_height, and a missing resource id (0) gives
        // no padding.
        if (SystemUiHelper.isReadImmersion() && SystemUiHelper.checkNavBarPresent(activity)) {
            int resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            navHeight = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
        }
        // Always reset, so leaving immersive mode removes earlier padding.
        bottomLayout.setPadding(0, 0, 0, navHeight);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        updateStatusBarPadding();
    }

    /**
     * 本地导入的书没有网络功能: 重新加载、换源、报错、评论、下载
     */
    public void setImportFile(boolean importFile) {
        this.importFile = importFile;
        // importFile is also read by showPopup for the share and error items.
        int visibility = importFile ? GONE : VISIBLE;
        findViewById(R.id.read_menu_reload_chapter).setVisibility(visibility);
        findViewById(R.id.read_menu_chang_source).setVisibility(visibility);
        findViewById(R.id.read_menu_report_failed).setVisibility(visibility);
        findViewById(R.id.read_menu_comment_bt).setVisibility(visibility);
        findViewById(R.id.book_read_menu_cache_bt).setVisibility(visibility);
    }

    public void setPageType(int pageType) {
        for (int i = 0; i < PAGE_MODE_IDS.length; i++) {
            // Only the button whose index equals pageType is selected; an out-of-range value
            // clears all of them.
            findViewById(PAGE_MODE_IDS[i]).setSelected(i == pageType);
        }
    }

    public void setAutoReadType(int type) {
        for (int i = 0; i < AUTO_TYPE_IDS.length; i++) {
            findViewById(AUTO_TYPE_IDS[i]).setSelected(i == type);
        }
        // An out-of-range type clears every button but leaves the label as it was.
        if (type >= 0 && type < AUTO_TYPE_IDS.length) {
            autoTypeText.setText(((TextView) findViewById(AUTO_TYPE_IDS[type])).getText());
        }
    }

    public void setBookMarkStatus(boolean marked) {
        // bookmarkText exists only after the popup is first built; before that the call is
        // ignored.
        if (bookmarkText != null) {
            bookmarkText.setSelected(marked);
            bookmarkText.setText(marked ? R.string.book_mark_added_txt : R.string.book_mark_add_txt);
        }
    }

    public void showMenu() {
        menuShown = true;
        topLayout.setVisibility(VISIBLE);
        bottomLayout.setVisibility(VISIBLE);
        // The settings panel always reopens collapsed, and the bookmark state is refreshed each
        // time the menu shows.
        settingLayout.setVisibility(GONE);
        getReadActivity().updateBookmarkStatus();
    }

    public void hideMenu() {
        menuShown = false;
        topLayout.setVisibility(GONE);
        bottomLayout.setVisibility(GONE);
        // Hiding the bars also closes the popup so it does not stay over the page.
        dismissPopup();
    }

    public boolean isMenuShown() {
        return menuShown;
    }

    public void showAutoReadMenu() {
        autoReadLayout.setVisibility(VISIBLE);
    }

    public void hideAutoReadMenu() {
        autoReadLayout.setVisibility(GONE);
    }

    public boolean isAutoReadMenuShown() {
        return autoReadLayout.getVisibility() == VISIBLE;
    }

    public void showReadAloudMenu() {
        readAloudLayout.setVisibility(VISIBLE);
    }

    public void hideReadAloudMenu() {
        readAloudLayout.setVisibility(GONE);
    }

    public boolean isReadAloudMenuShown() {
        return readAloudLayout.getVisibility() == VISIBLE;
    }

    /**
     * 朗读结束: 收起朗读面板, 清除所选的声音
     */
    public void resetReadAloud() {
        hideReadAloudMenu();
        findViewById(R.id.book_read_menu_readaloud_men).setSelected(false);
        findViewById(R.id.book_read_menu_readaloud_women).setSelected(false);
    }

    public boolean isPopupShown() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismissPopup() {
        if (isPopupShown()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 进度条显示当前章节在目录中的位置
     */
    public void showChapterProgress(String bookId, String chapterId) {
        // Replaces the list using the given book id; max is size minus one, or 0 for an empty
        // list. Example: 120 chapters give max 119, the current chapter's getPosition places the
        // thumb, and the listener maps progress back through chapters.get(progress).
        chapters = GenderManager.getInstance().getChapterList(bookId);
        ChapterBean chapter = getChapter(chapterId);
        chapterSeekBar.setMax(Math.max(chapters.size() - 1, 0));
        if (chapter != null) {
            chapterSeekBar.setProgress(chapter.getPosition());
            progressText.setText(chapter.getName());
        }
    }

    public ChapterBean getChapter(String chapterId) {
        // Fills chapters from the stored bookId only if the list is still empty, then searches by
        // oid in order; no match, including a null chapterId, returns null.
        loadChapters();
        for (ChapterBean chapter : chapters) {
            if (chapter.getOid().equals(chapterId)) {
                return chapter;
            }
        }
        return null;
    }

    public int getChapterCount() {
        loadChapters();
        return chapters.size();
    }

    /**
     * 菜单还没显示过时, 从内存中的目录取章节
     */
    private void loadChapters() {
        // Needs setBook to have set bookId; a list already loaded is never reloaded here.
        if (chapters.isEmpty() && bookId != null) {
            chapters = GenderManager.getInstance().getChapterList(bookId);
        }
    }

    public void onOrientationChanged() {
        // Rotation hides the bars and recomputes the top padding for the new layout.
        hideMenu();
        updateStatusBarPadding();
    }

    /**
     * 顶栏在沉浸式且非全屏时让出状态栏的高度
     */
    public void updateStatusBarPadding() {
        // Example: immersive and not full screen gives 25 dp converted to pixels; otherwise the
        // padding is 0.
        int top = SystemUiHelper.isReadImmersion() && !fullScreen ? DensityUtils.dpToPx(25f) : 0;
        topLayout.setPadding(0, top, 0, 0);
    }

    /**
     * 夜间和护眼按钮显示当前状态
     */
    public void updateTheme() {
        boolean night = SpUtils.getInstance().getBoolean("nightMode", false);
        // The label shows the mode the button switches to: the day text while night is on, the
        // night text otherwise.
        nightText.setText(ResourceUtils.getString(getContext(), night ? R.string.read_menu_day_txt : R.string.read_menu_night_txt));
        nightText.setSelected(night);
        eyeshieldText.setSelected(SpUtils.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false));
        // Choosing a background clears the night and eyeshield flags, so the selections are
        // recomputed here to match the stored settings.
        refreshSelections();
    }
}
