/*
 * Hosts the book reader: it works out which book, chapter and page to open, drives a
 * ChapterPagerController over a RecyclerViewPager (with a page-curl PageView on top in mode 2),
 * and turns taps, flings, volume keys and menu clicks into page turns, chapter jumps and settings
 * changes. Startup runs onCreate, then initViews, applyReadTheme and initData. initData's worker
 * thread picks the start position and calls openBook, which waits until measureReadLayout has set
 * pageHeight. Two timed modes share the page state: auto-read, which scrolls a ScrollPaintView or
 * a smooth-scrolling pager, and read-aloud, which feeds page text to TtsManager and advances after
 * each finished page. chapterId, chapterPage, pageHeight and the static uiHandler are shared by
 * all these paths, and EventBus ValueHolder events carry settings changes and let a newly opened
 * reader close older ones.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBannerController;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.cache.CacheDownloader;
import com.nornenix.ebook.app.cache.ChapterCache;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.listener.StringListener;
import com.nornenix.ebook.app.receiver.BatteryReceiver;
import com.nornenix.ebook.app.tts.TtsHelper;
import com.nornenix.ebook.app.tts.TtsManager;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.activity.ChangeSourceActivity;
import com.nornenix.ebook.app.ui.activity.CommentWebActivity;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ChapterTipUtils;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ScreenLightHelper;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.CacheSelectDialog;
import com.nornenix.ebook.app.widget.InterceptTouchViewPager;
import com.nornenix.ebook.app.widget.ReadBookLayout;
import com.nornenix.ebook.app.widget.ScrollPaintView;
import com.nornenix.ebook.app.widget.TipsDialog.CancelListener;
import com.nornenix.ebook.app.widget.TipsDialog.OkListener;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.litepal.crud.DataSupport;

/**
 * 书籍阅读的页面
 */
public class BookReadActivity extends NoBackBaseActivity {
    /**
     * Registered in onCreate for the battery and minute-tick broadcasts, and unregistered in
     * onDestroy when set.
     */
    private BatteryReceiver batteryReceiver;//阅读电池电量以及时间观察者
    private DrawerLayout drawerLayout;//目录左右滑开关
    private LinearLayout loadingLayout, dirsLayout;//加载框,目录布局
    private TextView loadingMsgText, dirsTitleText, dirsCateTab, dirsBookmarkTab;//加载信息,目录tab
    private ImageView dirsCollectionImage;//目录布局的图标
    private RecyclerViewPager recyclerPager;
    private ReadBookLayout readLayout;//阅读界面布局
    private ScrollPaintView scrollPaintView;
    private BookReadMenuView readMenuView;//阅读菜单UI布局
    private BookTitleTextView chapterNameText;
    private BookPageTextView pageSlideText;
    private InterceptTouchViewPager dirsViewPager;//目录viewpager
    private com.nornenix.ebook.app.ui.fragment.ChapterListFragment catalogFragment;//目录fragment
    private com.nornenix.ebook.app.ui.fragment.BookMarkFragment bookmarkFragment;//书签fragment
    /**
     * Page cache for this reader. onDestroy clears it only when this reader was not replaced by a
     * newer one, and single chapters are dropped from it on reload or source change.
     */
    private ChapterPager chapterCache;//章节缓存
    private ChapterPagerController pageFactory;//书籍页面工厂
    /**
     * Inflated from its ViewStub only when page mode 2 is first needed, so it stays null until
     * then.
     */
    private PageView pageView;//仿真页面效果
    private ScreenLightHelper menuHelper;//屏幕亮度处理
    private BookShelfManager shelfManager;//书架辅助
    private CollectBook collectBook;
    private Book book;//阅读的书籍
    private AudioManager audioManager;//语音管理
    /**
     * autoReading and speaking are the two timed modes. While either is true, volume keys stop
     * turning pages and onKeyUp stops consuming them. While speaking, handleTouch also consumes
     * every touch on the pager.
     */
    private boolean autoReading, speaking, hasStatusBar, hasImmersive, isLocalBook;
    /**
     * viewWidth and pageHeight are the usable text area in pixels, and pageHeight excludes the
     * banner and the status-bar strip. pageHeight stays 0 until the runnable posted by
     * measureReadLayout runs, and openBook waits for that.
     */
    private int viewWidth, pageHeight, chapterPage, statusBarHeight;
    /**
     * Tap-zone sizes are a third of the width and a fifth of the height, computed with integer
     * division before widening to float. For example, 1080 x 1800 gives 360 and 360.
     */
    private float zoneWidth, zoneHeight;
    /**
     * chapterId and chapterPage are the reading position used by bookmarks, speech, shelf saving
     * and last-page checks. pendingSpeechText is the text handed to TTS; onSpeechProgress shortens
     * it, and it is spoken again after an error or a voice or speed change.
     */
    private String chapterId, pendingSpeechText, chapterName;
    /**
     * openTime serves both as a timestamp and as this reader's identity in the
     * random_close_read_key event. closeTime holds the value from the last such event received.
     */
    private long openTime, closeTime;//开启阅读界面的时间和关闭的时间
    private GestureDetector gestureDetector;//手势处理
    /**
     * Holds the two halves of a long page while a batch utterance runs, and is empty when the page
     * was spoken in one piece. onSpeechFinish removes one entry per finished part.
     */
    private List<String> speechQueue = new ArrayList<String>();
    /**
     * Counts errors since the last finished utterance; onSpeechFinish resets it to 0.
     */
    private int ttsRetryCount;
    /**
     * Set in onDestroy so that a TTS init callback arriving later only resets the menu instead of
     * starting speech.
     */
    private boolean destroyed;
    /**
     * Receives chapter choices from the catalog and bookmark fragments. Both methods close the
     * drawer, point the factory at the chapter with setNovelInfo before jumpToPage, and show the
     * chapter tip. onTextAt also restores a given page, while onText always starts at page 0.
     */
    private StringListener chapterListener = new StringListener() {
        @Override
        public void onText(String chapterId) {
            closeDrawer(Gravity.START);
            try {
                BookReadActivity.this.chapterId = chapterId;
                pageFactory.setNovelInfo(getBookId(), BookReadActivity.this.chapterId);
                chapterPage = 0;
                pageFactory.jumpToPage(chapterPage);
                showChapterTip();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTextAt(String chapterId, int chapterPage) {
            closeDrawer(Gravity.START);
            try {
                BookReadActivity.this.chapterId = chapterId;
                BookReadActivity.this.chapterPage = chapterPage;
                pageFactory.setNovelInfo(getBookId(), BookReadActivity.this.chapterId);
                pageFactory.jumpToPage(BookReadActivity.this.chapterPage);
                showChapterTip();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles the drawer's back button, its two tabs and its header button. The header button has
     * a different role on each tab: on the catalog tab it jumps the list to one end, and on the
     * bookmark tab it toggles edit mode.
     */
    private SafeClickListener dirsClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.novel_dirs_back_image:
                    closeDrawer(Gravity.START);
                    break;
                case R.id.novel_dirs_actionbar_collection://目录排序切换或书签编辑
                    try {
                        if (dirsViewPager.getCurrentItem() == 0) {
                            // The tag starts as "bottom" in initDirsLayout. The first press
                            // therefore calls scrollToEdge(1) and switches to the ascending icon
                            // with tag "top"; the next press calls scrollToEdge(0) and switches
                            // back. Any other tag does nothing.
                            if (dirsCollectionImage.getTag().equals("top")) {
                                catalogFragment.scrollToEdge(0);
                                dirsCollectionImage.setImageResource(R.drawable.reader_category);
                                dirsCollectionImage.setTag("bottom");
                            } else if (dirsCollectionImage.getTag().equals("bottom")) {
                                catalogFragment.scrollToEdge(1);
                                dirsCollectionImage.setImageResource(R.drawable.reader_category_asc);
                                dirsCollectionImage.setTag("top");
                            }
                        } else {
                            if (bookmarkFragment.isEditMode()) {
                                bookmarkFragment.hideEditLayout();
                            } else {
                                bookmarkFragment.showEditLayout();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.novel_dirs_tab_cate_layout:
                    dirsViewPager.setCurrentItem(0);
                    break;
                case R.id.novel_dirs_tab_bookmark_layout:
                    dirsViewPager.setCurrentItem(1);
                    break;
            }
        }
    };
    /**
     * Whether the bottom banner takes space on screen. It is read once here and again only when
     * the banner is closed, so pageHeight and the tap zones subtract adHeight only while this is
     * true.
     */
    private boolean adEnabled = AdConfigManager.getInstance().isBottomBannerShown();
    /**
     * Pixel sizes: 15 dp of side padding and 30 dp of bottom room for the page-info strip.
     * adHeight is the banner height in pixels, subtracted from pageHeight while adEnabled is true.
     */
    private int horizontalPadding = DensityUtils.dpToPx(15f), verticalPadding = DensityUtils.dpToPx(30f), adHeight = AdConfigManager.getInstance().getBannerHeightPx();
    /**
     * Container for the banner. initAdLayout shows it, and it is hidden again when the banner is
     * closed.
     */
    private View adViewLayout;
    /**
     * Created in initAdLayout only when a banner config exists; otherwise it stays null, which
     * loadBannerAd and the lifecycle methods check.
     */
    private AdBannerController adManager;
    /**
     * Handles the banner's close callback, and only type 41 is acted on. Closing returns the
     * banner's height to the text area: the page-info strip goes back to a plain 30 dp bar,
     * pageHeight grows by adHeight, the zones are recomputed and all chapters are paginated again.
     * For example, pageHeight 1600 with adHeight 150 becomes 1750, and zoneHeight becomes 350.
     */
    private AdConfigManager.InsertAdCloseListener adListener = new AdConfigManager.InsertAdCloseListener() {
        @Override
        public void onInsertAdClosed(final int adType) {
            switch (adType) {

                case 41://关闭底部广告
                    AdConfigManager.getInstance().bottomBannerDisabled = true;
                    adManager.destroy();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(30f)
                    );
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    pageSlideText.setLayoutParams(params);
                    pageSlideText.setPadding(DensityUtils.dpToPx(15f), 0, DensityUtils.dpToPx(15f), 0);
                    adViewLayout.setVisibility(View.GONE);
                    pageFactory.setFullscreenSlide(false);
                    // Read again after bottomBannerDisabled is set, so later measureReadLayout and
                    // onSizeChanged runs follow the new setting.
                    adEnabled = AdConfigManager.getInstance().isBottomBannerShown();
                    pageHeight += adHeight;
                    zoneWidth = viewWidth / 3;
                    zoneHeight = pageHeight / 5;
                    pageFactory.updateSize(viewWidth, pageHeight);
                    pageFactory.reloadChapters();
                    break;
            }
        }
    };
    /**
     * Dispatches each control of the reading menu by view id. Entries that need network chapters
     * (reload, report, cache) do nothing or show a toast for local books.
     */
    private SafeClickListener readMenuListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.read_menu_back://返回,退出
                    confirmExit();
                    break;
                case R.id.read_menu_reload_chapter://进行  重新加载本章    操作
                    if (!isLocalBook) {
                        reloadChapter(chapterId);
                        hideMenu();
                    }
                    break;
                case R.id.read_menu_report_failed:
                    if (!isLocalBook) {
                        // A chapter already reported shows a toast and returns early, so the menu
                        // stays open.
                        if (GenderManager.getInstance().isChapterReported(getBookId(), chapterId)) {
                            ToastUtils2.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_chapter_faild_back_in_txt));
                            return;
                        }
                        AppHelper.reportError(BookReadActivity.this, getBookId(), chapterId);
                        hideMenu();
                    }
                    break;
                case R.id.read_menu_chang_source://换源.
                    ChapterBean chapterBean = getChapter(chapterId);
                    if (chapterBean != null && book != null && !TextUtils.isEmpty(chapterId)) {
                        // The static immersion flag is set first, which makes onSizeChanged skip
                        // re-pagination. The intent is built 200 ms later, after hideMenu, and
                        // looks the chapter up again at that point.
                        SystemUiHelper.immersionEnabled = true;
                        hideMenu();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(BookReadActivity.this, ChangeSourceActivity.class);
                                intent.putExtra("bookId", book.getId());
                                intent.putExtra("bookName", book.getName());
                                intent.putExtra("author", book.getAuthor());
                                intent.putExtra("chapterBean", getChapter(chapterId));
                                startActivity(intent);
                            }
                        }, 200);
                    }
                    break;
                case R.id.read_menu_eyeshield_bt://护眼模式
                case R.id.read_menu_day_night_switch_bt://日间/夜间 模式切换
                    // applyReadTheme sets the layout background and the ReadStyle colours.
                    // notifyAdapterChanged and refreshBackground then redraw the pager pages and
                    // the page-curl view with them.
                    applyReadTheme();
                    pageFactory.notifyAdapterChanged();
                    if (pageView != null) {
                        pageView.refreshBackground();
                    }
                    break;
                case R.id.read_menu_comment_bt://评论列表
                    if (book != null) {
                        Intent intent = new Intent(BookReadActivity.this, CommentWebActivity.class);
                        intent.putExtra("id", book.getId());
                        intent.putExtra("title", book.getName());
                        AppLauncher.getInstance().startActivity(BookReadActivity.this, intent);
                    }
                    hideMenu();
                    break;
                case R.id.book_read_menu_last_chapter://上一章
                    pageFactory.prependPreviousChapter();
                    break;
                case R.id.book_read_menu_next_chapter://下一章
                    // isLastPage(false) is true on any page of the last chapter. On that chapter
                    // the next-chapter button therefore opens the end screen instead of appending
                    // a chapter.
                    if (isLastPage(false)) {
                        openReadEnd();
                    } else {
                        pageFactory.appendNextChapter();
                    }
                    break;
                case R.id.book_read_menu_novel_list_bt:
                    hideMenu();
                    dirsViewPager.setCurrentItem(0);
                    openDrawer(Gravity.START);
                    break;
                case R.id.book_read_menu_auto_read_bt://自动阅读
                    startAutoRead();
                    readMenuView.setAutoReadType(GenderManager.getInstance().getAutoReadType());
                    break;
                case R.id.book_read_menu_read_aloud_bt://开启朗读
                    // This only starts TTS initialisation. Reading begins in
                    // ttsListener.onInitFinished, on the UI thread, if init succeeded and
                    // auto-read is off.
                    TtsManager.getInstance().init(BookReadActivity.this, ttsListener);
                    break;
                case R.id.book_read_menu_cache_bt://下载
                    if (isLocalBook) {
                        ToastUtils2.show(BookReadActivity.this, R.string.tips_local_import_tips_txt);
                        return;
                    }
                    // A book not yet on the shelf can be cached only if the shelf has room. The
                    // dialog is then told to add the book after a successful download.
                    boolean isInBookShelf = shelfManager.findBook(getBookId()) != null;
                    if (!isInBookShelf && shelfManager.isShelfFull(BookReadActivity.this, false))
                        return;
                    showCacheDialog(!isInBookShelf);
                    break;
                case R.id.book_read_menu_font_lessen_bt://字体调整
                case R.id.book_read_menu_font_add_bt:
                    if (GenderManager.getInstance().isVipChapter(getChapter(chapterId), false)) {
                        //收费小说不允许设置字体,使用默认字体
                    } else {
                        ReadStyle.getInstance().loadTypeface(GenderManager.getInstance().getFontPath());
                        pageFactory.reloadChapters();
                    }
                    break;
                case R.id.read_menu_read_orientation://切换横竖屏
                    // The stored orientation is flipped after the request. The pager, metrics and
                    // views are then refreshed for the new shape, and a REFRESH_SCREEN_KEY event
                    // is posted.
                    boolean currState = GenderManager.getInstance().isPortrait();
                    if (currState) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    GenderManager.getInstance().setPortrait(!currState);
                    pageFactory.clearPageView();
                    pageFactory.refreshMetrics();
                    readMenuView.onOrientationChanged();
                    if (pageView != null) {
                        pageView.onOrientationChanged();
                    }
                    if (scrollPaintView != null) {
                        scrollPaintView.updateLayout();
                    }
                    postScreenChanged();
                    break;
                case R.id.book_read_menu_readaloud_men://男声朗读
                    // The voice switch runs on VoiceTaskExecutor. showLoading posts to the UI
                    // thread, and onSpeechStart hides the loading view again.
                    VoiceTaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                            switchVoice("1");
                        }
                    });
                    break;
                case R.id.book_read_menu_readaloud_women://女声朗读
                    VoiceTaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                            switchVoice("0");
                        }
                    });
                    break;
                case R.id.book_read_menu_readaloud_logout://退出朗读
                    stopReadAloud();
                    ToastUtils2.show(BookReadActivity.this,
                            ResourceUtils.getString(BookReadActivity.this, R.string.book_voice_is_exit_txt));
                    break;
                case R.id.book_read_menu_auto_read_exit://退出自动阅读
                    stopAutoRead();
                    ToastUtils2.show(BookReadActivity.this,
                            ResourceUtils.getString(BookReadActivity.this, R.string.book_auto_read_is_exit_txt));
                    break;
                case R.id.view_readmenu_popview_add_bookmark: {//添加书签
                    ChapterBean chapterBean1 = getChapter(chapterId);
                    if (chapterBean1 != null) {
                        // The bookmark uses the chapter record's own id and name, with the current
                        // page's text from chapterCache as its excerpt. The bookmark icon is
                        // refreshed afterwards.
                        String chapterId = chapterBean1.getOid();
                        String chapterName = chapterBean1.getName();
                        GenderManager.getInstance().addBookmark(BookReadActivity.this, getBookId(), chapterId, chapterName, chapterCache.getPageText(chapterId, chapterPage), chapterPage);
                        updateBookmarkStatus();
                    }
                    break;
                }
                case R.id.view_readmenu_popview_share://分享给朋友
                    if (book != null) {
                        AppHelper2.getInstance().shareLink(BookReadActivity.this, book.getName(), 2);
                    }
                    break;
                case R.id.view_readmenu_popview_back_error://错误反馈
                    if (isLocalBook || book == null) {
                        return;
                    }
                    // The feedback body is filled with the book name, the current chapter name and
                    // the chapter id. Local books and a missing book return before this point.
                    String body = ResourceUtils.getString(BookReadActivity.this, R.string.book_chapter_faild_back_txt,
                            book.getName(), chapterName, chapterId);
                    AppHelper2.getInstance().sendFeedback(BookReadActivity.this, body, "");
                    break;
            }
        }
    };
    /**
     * Posted by scheduleScreenOff to turn keep-screen-on on. Both runnables are fields, so
     * removeScreenCallbacks can cancel them by identity.
     */
    private Runnable showStatusRunnable = new Runnable() {
        @Override
        public void run() {
            menuHelper.setKeepScreenOn(true);
        }
    };
    private Runnable hideStatusRunnable = new Runnable() {
        @Override
        public void run() {
            menuHelper.setKeepScreenOn(false);
        }
    };
    /**
     * The page mode in force before auto-read changed it, or -1 when nothing is saved;
     * stopAutoRead restores it. Only the first save counts, so starting auto-read twice keeps the
     * user's own mode.
     */
    private int savedOrientation = -1;
    /**
     * Tracks whether audio focus is held, so a transient loss pauses speech once and the later
     * gain resumes only speech that was paused.
     */
    private boolean audioFocused = true;

    /**
     * Only transient loss and full gain are handled; other focus changes leave speech as it is.
     * Exceptions from TtsManager are printed.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            try {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (speaking && audioFocused) {
                        TtsManager.getInstance().pause();
                    }
                    audioFocused = false;
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (speaking && !audioFocused) {
                        TtsManager.getInstance().resume();
                    }
                    audioFocused = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };
    /**
     * Callbacks from the auto-read overlay, ignored unless auto-read is on. A press toggles the
     * auto-read menu, and hiding the menu this way restarts the scroll. While auto-reading,
     * lifting the finger always hides the menu.
     */
    private ScrollPaintView.ScrollPaintCallback scrollPaintListener = new ScrollPaintView.ScrollPaintCallback() {
        @Override
        public void onTapStateChanged(boolean isDown) {
            if (!autoReading) {
                return;
            }
            if (isDown) {
                if (readMenuView.isAutoReadMenuShown()) {
                    readMenuView.hideAutoReadMenu();
                    scrollPaintView.startScroll();
                } else {
                    readMenuView.showAutoReadMenu();
                }
            } else {
                readMenuView.hideAutoReadMenu();
            }
        }

        // Called each time the overlay finishes one page. Auto-read stops at the end of the book
        // or when the next chapter cannot be loaded; otherwise the next page starts.
        @Override
        public void onScrollComplete() {
            if (!autoReading) {
                scrollPaintView.cancelAnimation();
            } else if (BookReadActivity.this.isLastPage(true)) {
                ToastUtils2.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_auto_read_stop_last_page_txt));
                stopAutoRead();
            } else {
                try {
                    // Probes the chapter after the pager's current position. A null chapter, or
                    // text that is empty or LOAD_FAILED, stops auto-read with a toast. Exceptions
                    // here are only printed, so the scroll continues.
                    BookChapter nextChapter = BookReadActivity.this.pageFactory.getChapterAt(recyclerPager.getCurrentPosition() + 1);
                    if(nextChapter == null) {
                        ToastUtils2.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_auto_read_failed_stop_txt));
                        stopAutoRead();
                        return;
                    }
                    String result = BookReadActivity.this.pageFactory.getChapterText(nextChapter.getChapterId(), nextChapter.getReadPage());
                    if (TextUtils.isEmpty(result) || "LOAD_FAILED".equals(result)) {
                        ToastUtils2.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_auto_read_failed_stop_txt));
                        stopAutoRead();
                        return;
                    }
                } catch (Exception e) {
                    //获取下一章失败则不弹出了,让他滚动下去
                    e.printStackTrace();
                }
                // For type 0, the layout is captured again as the overlay image, the scroll
                // restarts, and the pager turns one page. Other types call goNext(true) on the
                // factory, then reset and restart the scroll.
                if (GenderManager.getInstance().getAutoReadType() == 0) {
                    scrollPaintView.setVisibility(View.INVISIBLE);
                    scrollPaintView.setImage(captureReadLayout());
                    scrollPaintView.reset();
                    scrollPaintView.setVisibility(View.VISIBLE);
                    scrollPaintView.startScroll();
                    pageFactory.nextPage();
                } else {
                    BookReadActivity.this.pageFactory.goNext(true);
                    scrollPaintView.reset();
                    scrollPaintView.startScroll();
                }
            }
        }

    };
    /**
     * Bridges TtsManager callbacks to the reader. A finished page either turns to the next page on
     * the UI thread or, on the last page, stops read-aloud. Errors retry the pending text a
     * limited number of times.
     */
    private TtsHelper.TtsListener ttsListener = new TtsHelper.TtsListener() {
        // The work is posted with runOnUiThread. A destroyed reader only resets the read-aloud
        // menu. A failed init shows a toast, and neither outcome does anything while auto-read is
        // on.
        @Override
        public synchronized void onInitFinished(final boolean isInitTTS, boolean showTips) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        readMenuView.resetReadAloud();
                        return;
                    }
                    if (!autoReading) {
                        if (isInitTTS) {
                            startReadAloud();
                            return;
                        }
                        ToastUtils2.show(BookReadActivity.this,
                                ResourceUtils.getString(BookReadActivity.this, R.string.book_recode_tts_init_failed_txt));
                    }
                }
            });
        }

        // Mode 1 first scrolls the list to the current position, and mode 2 hides the page-curl
        // view. Then the factory is put into voice mode and the current page's text is spoken.
        private void startReadAloud() {
            if (GenderManager.getInstance().getPageMode() == 1) {
                pageFactory.scrollToCurrentPosition();
            } else if (GenderManager.getInstance().getPageMode() == 2 && pageView != null) {
                pageView.setVisibility(View.INVISIBLE);
            }
            pageFactory.setVoice(true);
            String text = pageFactory.getChapterText(chapterId, chapterPage);
            speak(text);
            hideMenu();
        }

        @Override
        public void onSpeechStart() {
            hideLoading();
        }

        // Drops the first character of pendingSpeechText on each progress callback, whatever the
        // position value is. An empty string is left unchanged.
        @Override
        public void onSpeechProgress(String id, int position) {
            try {
                if (pendingSpeechText.length() > 0) {
                    pendingSpeechText = pendingSpeechText.substring(1, pendingSpeechText.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void onSpeechFinish() {
            // Resets the error counter, then waits for the last queued part. With two parts, the
            // first finish removes one entry and returns, and the second empties the queue and
            // goes on.
            ttsRetryCount = 0;
            if (speechQueue.size() > 0) {
                speechQueue.remove(0);
                if (speechQueue.size() > 0) return;
            }
            // The page turn or the stop is posted to the UI thread. When speaking is already
            // false, TTS is just stopped.
            if (speaking) {
                if (isLastPage(true)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopReadAloud();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pageFactory.nextPage();
                        }
                    });
                }
            } else {
                TtsManager.getInstance().stop();
            }
        }

        // Retries the pending text while fewer than three errors have occurred in a row: the first
        // and second errors speak it again, and the third gives up. An empty pending text is never
        // retried.
        @Override
        public void onError() {
            hideLoading();
            ttsRetryCount++;
            if (ttsRetryCount < 3 && !TextUtils.isEmpty(pendingSpeechText)) {
                TtsManager.getInstance().stop();
                speak(pendingSpeechText);
            }
        }
    };
    /**
     * 监听系统亮度变化的内容观察者
     */
    private final Uri brightnessModeUri = Settings.System.getUriFor
            (Settings.System.SCREEN_BRIGHTNESS_MODE);
    private final Uri brightnessUri = Settings.System.getUriFor
            (Settings.System.SCREEN_BRIGHTNESS);
    private final Uri brightnessAdjUri = Settings.System.getUriFor
            ("screen_auto_brightness_adj");
    /**
     * True between registerBrightnessObserver and unregisterBrightnessObserver. This keeps onStart
     * and onStop from registering twice or unregistering an observer that is not registered.
     */
    private boolean observerRegistered = false;
    /**
     * The Handler is created while this field initialises with the activity. The one-argument
     * onChange forwards to the two-argument one so both share the same filter, and changes
     * reported as self changes are ignored.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            if (!selfChange) {
                menuHelper.updateBrightness();
            }
        }
    };

    /**
     * Turns gestures on the pager into reader actions. A single tap goes to handleTap, a scroll
     * hides an open menu, and a fling past the last page opens the end screen.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private int touchSlop;

        public GestureListener() {
            // Touch slop in pixels for this device, used in onFling both as a distance threshold
            // and as a velocity threshold.
            touchSlop = ViewConfiguration.get(BookReadActivity.this).getScaledTouchSlop();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return handleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        /**
         * Hides the menu on scroll only when the immersion flag is off. Returning true then
         * reports the scroll as handled by the detector.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean flag = false;
            if (!SystemUiHelper.immersionEnabled && readMenuView.isMenuShown()) {
                BookReadActivity.this.hideMenu();
                flag = true;
            }
            return flag;
        }

        /**
         * A fling counts when both the distance and the speed exceed the touch slop. In horizontal
         * mode, a right-to-left fling on the last page opens the end screen; in vertical mode, an
         * upward fling does the same. Every other fling returns false and is left to the pager.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (recyclerPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal) {
                    if ((e1.getX() - e2.getX() > touchSlop) && (Math.abs(velocityX) > touchSlop)) {
                        if (BookReadActivity.this.isLastPage(true)) {
                            openReadEnd();
                            return true;
                        }
                    } else if ((e2.getX() - e1.getX() > touchSlop) && (Math.abs(velocityX) > touchSlop)) {

                    }
                } else {
                    if (BookReadActivity.this.isLastPage(true)) {
                        if ((e1.getY() - e2.getY() > touchSlop) && (Math.abs(velocityY) > touchSlop)) {
                            openReadEnd();
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Returning false here and from handleTap means the pager's OnTouchListener returns false.
         * The pager's own touch handling therefore still receives each event, so its swipes keep
         * working.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        //不处理
    }

    /**
     * The orientation and the AppCompat night-mode override are applied before super.onCreate, so
     * the first inflation already uses them. A portrait setting requests nothing.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (GenderManager.getInstance().isPortrait()) {
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        try {
            // When the app-wide night flag loads as true, this activity's local night mode is set
            // to MODE_NIGHT_NO. Reading colours come from applyReadTheme.
            if (AppContext.getInstance().loadNightMode()) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        // Window flags are set after super.onCreate and before setContentView. In the
        // non-full-screen branch the mask is FLAG_FULLSCREEN only, so the call just clears that
        // bit.
        if (GenderManager.getInstance().isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setStatusBarColor(this, android.R.color.black);
        }
        setContentView(R.layout.activity_read_book);
        // hasImmersive is true when SystemUiHelper reports a navigation bar. It gates the
        // immersion setup here, in onResume and in updateStatusBarHeight.
        hasImmersive = SystemUiHelper.checkNavBarPresent(this);
        if (hasImmersive && SystemUiHelper.isReadImmersion()) {
            SystemUiHelper.applyImmersion(this, false, false);
        }
        // menuHelper is created before initViews because initViews hands it to the menu view.
        menuHelper = new ScreenLightHelper(this);
        // The order matters. applyReadTheme needs the layouts found by initViews; initData starts
        // the load that waits for the measurement initViews posts; and initAdLayout reshapes the
        // page-info view found there.
        initViews();
        applyReadTheme();
        initData();
        initAdLayout();
        registerBatteryReceiver();
        scheduleScreenOff();
        requestAudioFocus();
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as soon
     * as it is registered. ACTION_TIME_TICK arrives every minute.
     */
    private void registerBatteryReceiver() {
        batteryReceiver = new BatteryReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(batteryReceiver, intentFilter);
    }

    /**
     * Builds the reading screen. It announces this reader on EventBus, wires the pager to a new
     * ChapterPager and ChapterPagerController, and inflates the page-curl view for mode 2. It then
     * measures the text area and sets up the drawer with its two fragments.
     */
    private void initViews() {
        //用来判断 不同的阅读界面
        openTime = System.currentTimeMillis();
        ValueHolder valueHolder = new ValueHolder<>();
        valueHolder.setName("random_close_read_key");
        valueHolder.setValue(openTime);
        org.greenrobot.eventbus.EventBus.getDefault().post(valueHolder);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        loadingMsgText = (TextView) findViewById(R.id.id_tv_loadingmsg);
        adViewLayout = findViewById(R.id.adview_layout);
        readMenuView = (BookReadMenuView) findViewById(R.id.read_book_menu_view);
        readMenuView.setScreenLightHelper(menuHelper);
        readMenuView.setCallBackListener(readMenuListener);
        chapterNameText = (BookTitleTextView) findViewById(R.id.book_read_chapter_name_txt);
        pageSlideText = (BookPageTextView) findViewById(R.id.book_read_slide_page_txt);
        recyclerPager = (RecyclerViewPager) findViewById(R.id.book_read_listview);
        recyclerPager.setItemAnimator(null);
        recyclerPager.setHasFixedSize(true);
        chapterCache = new ChapterPager();
        pageFactory = new ChapterPagerController(this, chapterCache);
        // The controller is bound before initPageView, which hands it to the PageView, and before
        // updatePageMode changes the pager's scroll type.
        pageFactory.bindPager(recyclerPager);

        if (GenderManager.getInstance().getPageMode() == 2) {
            initPageView();
        }
        updatePageMode();
        readLayout = (ReadBookLayout) findViewById(R.id.read_book_layout);
        // The status-bar height is settled before measureReadLayout, which subtracts it from
        // pageHeight.
        updateStatusBarHeight();
        measureReadLayout(false);
        listenSizeChanged();
        gestureDetector = new GestureDetector(this, new GestureListener());
        // Every pager touch goes through handleTouch. It consumes touches during read-aloud and
        // otherwise feeds the gesture detector.
        recyclerPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });
        readMenuListener.setClickInterval(400);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //设置不触控
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The drawer is unlocked, and the fragments are filled with the current book and
                // chapter, 200 ms after it opens. onDrawerClosed locks it closed again, so a swipe
                // cannot open it.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            if (catalogFragment != null) {
                                catalogFragment.setBookInfo(false, book, chapterId);
                            }
                            if (bookmarkFragment != null) {
                                bookmarkFragment.loadBookmarks(book);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        initDirsLayout();
        initDirsFragments();
    }

    /**
     * The auto-read overlay is a ViewStub inflated on first use, and later calls keep the same
     * view. Its offset is the status-bar height at inflation, and updateStatusBarHeight updates it
     * afterwards.
     */
    private void initScrollPaintView() {
        if (scrollPaintView == null) {
            scrollPaintView = (ScrollPaintView) ((ViewStub) findViewById(R.id.roll_scroll_view)).inflate();
            scrollPaintView.setScrollPaintCompleteListener(scrollPaintListener);
            scrollPaintView.setOffset(statusBarHeight);
        }
    }

    //打开阅读界面的目录栏
    private void openDrawer(int gravity) {
        drawerLayout.openDrawer(gravity);
    }

    //收起阅读界面的目录栏
    private void closeDrawer(int gravity) {
        drawerLayout.closeDrawer(gravity);
    }

    private void initDirsLayout() {
        dirsLayout = (LinearLayout) findViewById(R.id.activity_novel_dirs_layout);
        updateDirsPadding();
        dirsTitleText = (TextView) findViewById(R.id.novel_dirs_title_txt);
        dirsCollectionImage = (ImageView) findViewById(R.id.novel_dirs_actionbar_collection);
        dirsViewPager = (InterceptTouchViewPager) findViewById(R.id.novel_dirs_view_pager);
        // Keeps both the catalog and the bookmark page alive while switching tabs.
        dirsViewPager.setOffscreenPageLimit(2);
        dirsCateTab = (TextView) findViewById(R.id.novel_dirs_tab_cate_layout);
        dirsBookmarkTab = (TextView) findViewById(R.id.novel_dirs_tab_bookmark_layout);
        // The initial state matches tab 0: catalog selected, and the header button showing
        // reader_category with tag "bottom". dirsClickListener and onPageSelected rely on this
        // tag.
        dirsCateTab.setSelected(true);
        dirsCateTab.setOnClickListener(dirsClickListener);
        dirsBookmarkTab.setOnClickListener(dirsClickListener);
        dirsCollectionImage.setImageResource(R.drawable.reader_category);
        dirsCollectionImage.setTag("bottom");
        dirsCollectionImage.setOnClickListener(dirsClickListener);
        dirsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tab 0 shows the sort icon matching the stored tag, and tab 1 shows the edit
                // icon. This is why dirsClickListener checks the current item before reading the
                // tag.
                if (position == 0) {
                    if ("top".equals(dirsCollectionImage.getTag())) {
                        dirsCollectionImage.setImageResource(R.drawable.reader_category_asc);
                    } else {
                        dirsCollectionImage.setImageResource(R.drawable.reader_category);
                    }
                    dirsCateTab.setSelected(true);
                    dirsBookmarkTab.setSelected(false);
                } else {
                    dirsCollectionImage.setImageResource(R.drawable.icon_edit);
                    dirsCateTab.setSelected(false);
                    dirsBookmarkTab.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        findViewById(R.id.novel_dirs_back_image).setOnClickListener(dirsClickListener);
    }

    /**
     * The fragments are made once and reused, and both report chapter choices to chapterListener.
     * Their order in the list sets the tab index: 0 is the catalog, 1 the bookmarks.
     */
    private void initDirsFragments() {
        if (catalogFragment == null) {
            catalogFragment = new com.nornenix.ebook.app.ui.fragment.ChapterListFragment();
            catalogFragment.setOnChapterSelectListener(chapterListener);
        }
        if (bookmarkFragment == null) {
            bookmarkFragment = new com.nornenix.ebook.app.ui.fragment.BookMarkFragment();
            bookmarkFragment.setCallback(chapterListener);
        }
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(catalogFragment);
        fragmentList.add(bookmarkFragment);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), null, null, fragmentList);
        dirsViewPager.setAdapter(pagerAdapter);
    }

    /**
     * Measures the text area after the next layout pass by posting to readLayout. pageHeight is
     * the layout height minus the banner (while adEnabled) and the status-bar strip. For example,
     * 1920 - 150 - 75 = 1695, which gives zoneHeight 339. With relayout true, all chapters are
     * paginated again.
     */
    private void measureReadLayout(final boolean relayout) {
        readLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    viewWidth = readLayout.getWidth();
                    pageHeight = readLayout.getHeight();
                    if (adEnabled) {
                        pageHeight -= adHeight;
                    }
                    pageHeight -= statusBarHeight;
                    zoneWidth = viewWidth / 3;
                    zoneHeight = pageHeight / 5;
                    pageFactory.updateSize(viewWidth, pageHeight);
                    if (relayout) {
                        pageFactory.reloadChapters();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 监听布局大小变化
     */
    private void listenSizeChanged() {
        // Re-paginates when the reading layout's height changes after its first non-zero size,
        // unless the immersion flag is set. zoneHeight here is taken from the full height h,
        // before the deductions applied to pageHeight. The chapter at the pager's current item is
        // then made current.
        readLayout.setOnSizeChangedListener(new ReadBookLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                if (!SystemUiHelper.immersionEnabled && h != 0) {
                    if (oldh != 0 && oldh != h) {
                        try {
                            viewWidth = w;
                            pageHeight = h;
                            if (adEnabled) {
                                pageHeight -= adHeight;
                            }
                            pageHeight -= statusBarHeight;
                            zoneWidth = w / 3;
                            zoneHeight = h / 5;
                            pageFactory.updateSize(viewWidth, pageHeight);
                            pageFactory.reloadChapters();
                            if (pageView != null) {
                                pageView.updateSize();
                            }
                            pageFactory.updateCurrentChapter(recyclerPager.getCurrentPosition());
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * With the banner on, the page-info strip is made taller by the banner height and padded at
     * the bottom by it, so its text sits above the banner. For example, adHeight 150 plus 30 dp of
     * 90 px gives a 240 px strip. The strip is reshaped only when a banner config exists.
     */
    private void initAdLayout() {
        if (adEnabled) {
            pageFactory.setFullscreenSlide(true);
            if (AdConfigManager.getInstance().getBottomBannerConfig() != null) {
                if (adManager == null) {
                    adManager = new AdBannerController();
                }
                int bottomMargin = adHeight + verticalPadding;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, bottomMargin
                );
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                pageSlideText.setLayoutParams(layoutParams);
                pageSlideText.setPadding(horizontalPadding, 0, horizontalPadding, adHeight);
                adViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadBannerAd() {
        // Shown 200 ms later; loadBannerAd is only reached from openBook after the first page
        // loads. initAdLayout makes the controller only while the banner is on.
        if (adManager == null) {
            return;
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    adManager.init(adViewLayout, BookReadActivity.this, AdConfigManager.getInstance().getBottomBannerConfig(), adListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Applies the stored page mode. Mode 0 uses horizontal pages; mode 1 a vertical scroll with
     * its own chapter title and page counter; mode 2 the page-curl view over a horizontal pager.
     * Any other value only updates the menu's page type.
     */
    public void updatePageMode() {
        int type = GenderManager.getInstance().getPageMode();
        switch (type) {
            case 0://左右翻页
                recyclerPager.setScrollType(RecyclerViewPager.ViewPagerType.horizontal);
                chapterNameText.setVisibility(View.GONE);
                pageSlideText.setVisibility(View.GONE);
                if (pageView != null) {
                    pageView.setVisibility(View.INVISIBLE);
                }
                break;
            case 1: //上下滚动
                recyclerPager.setScrollType(RecyclerViewPager.ViewPagerType.vertical);
                chapterNameText.setVisibility(View.VISIBLE);
                pageSlideText.setVisibility(View.VISIBLE);
                if (pageView != null) {
                    pageView.setVisibility(View.INVISIBLE);
                }
                break;
            case 2://仿真翻页
                recyclerPager.setScrollType(RecyclerViewPager.ViewPagerType.horizontal);
                chapterNameText.setVisibility(View.GONE);
                pageSlideText.setVisibility(View.GONE);
                if (pageView != null) {
                    pageView.setVisibility(View.VISIBLE);
                }
                break;
        }
        readMenuView.setPageType(type);
    }

    /**
     * Switches to the current page mode and reopens the current page with the pager hidden and the
     * previous-page overlay on. onPageModeReloaded shows the views again, clears the overlay and
     * shows a toast.
     */
    public void reloadPageMode() {
        if (GenderManager.getInstance().getPageMode() == 2) {
            initPageView();
        }
        updatePageMode();
        recyclerPager.setVisibility(View.INVISIBLE);
        if (GenderManager.getInstance().getPageMode() == 2 && pageView != null) {
            pageView.setVisibility(View.INVISIBLE);
        }
        pageFactory.setPrevOverlay(true);
        pageFactory.jumpToPage(chapterPage);
    }

    public void onPageModeReloaded() {
        recyclerPager.setVisibility(View.VISIBLE);
        if (GenderManager.getInstance().getPageMode() == 2 && pageView != null) {
            pageView.setVisibility(View.VISIBLE);
        }
        ToastUtils2.show(this, R.string.book_save_update_txt);
        pageFactory.setPrevOverlay(false);
    }

    /**
     * Sets text and background colours in priority order: night mode, then eye-shield, then the
     * stored background colour. A stored "#000000" is read as "#E8D8B7". The four preset colours
     * set their own text colour and return true at once, skipping updateDirsTheme; any other
     * colour uses text 0xff414141 and the light catalog theme. Parse and out-of-memory errors are
     * printed.
     */
    private boolean applyReadTheme() {
        boolean isNightMode = false;
        readMenuView.updateTheme();
        try {
            if (SpUtils.getInstance().getBoolean("nightMode", false)) {
                //夜间模式
                ReadStyle.getInstance().setMode(ReadStyle.ThemeMode.night);
                int bgColor = Color.parseColor("#333333");
                readLayout.setBackgroundColor(bgColor);
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
                updateDirsTheme(true);
                isNightMode = true;
            } else if (SpUtils.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false)) {
                //护眼模式
                ReadStyle.getInstance().setTextColor(Color.parseColor("#111111"));
                int bgColor = Color.parseColor("#00793F");
                readLayout.setBackgroundColor(bgColor);
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
                updateDirsTheme(true);
            } else {
                //普通模式
                ReadStyle.getInstance().setMode(ReadStyle.ThemeMode.normal);
                String bgColorStr = GenderManager.getInstance().getBgColor();
                if (bgColorStr.equals("#000000")) {
                    bgColorStr = "#E8D8B7";
                }
                if ("#1D1D1D".equals(bgColorStr)) {
                    ReadStyle.getInstance().setTextColor(Color.parseColor("#A1A1A1"));
                    int bgColor = Color.parseColor("#1D1D1D");
                    readLayout.setBackgroundColor(bgColor);
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                    return true;
                } else if ("#333333".equals(bgColorStr)) {
                    ReadStyle.getInstance().setTextColor(Color.parseColor("#888888"));
                    int bgColor = Color.parseColor("#333333");
                    readLayout.setBackgroundColor(bgColor);
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                    return true;
                } else if ("#00793F".equals(bgColorStr)) {
                    ReadStyle.getInstance().setTextColor(Color.parseColor("#111111"));
                    int bgColor = Color.parseColor("#00793F");
                    readLayout.setBackgroundColor(bgColor);
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                    return true;
                } else if ("#00794F".equals(bgColorStr)) {
                    ReadStyle.getInstance().setTextColor(Color.parseColor("#333301"));
                    int bgColor = Color.parseColor("#00794F");
                    readLayout.setBackgroundColor(bgColor);
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                    return true;
                } else {
                    ReadStyle.getInstance().setTextColor(0xff414141);
                    int bgColor = Color.parseColor(bgColorStr);
                    readLayout.setBackgroundColor(bgColor);
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                }
                updateDirsTheme(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError outofmemoryerror) {
            outofmemoryerror.printStackTrace();
        }
        return isNightMode;
    }

    /**
     * 目录界面相应的切换  夜间模式
     *
     * @param isNightMode
     */
    private void updateDirsTheme(boolean isNightMode) {
        // Sets the drawer background and title colours, then passes the mode to each fragment that
        // exists.
        if (isNightMode) {
            dirsLayout.setBackgroundColor(Color.parseColor("#333333"));
            dirsTitleText.setTextColor(Color.parseColor("#888888"));
        } else {
            dirsLayout.setBackgroundColor(Color.parseColor("#E4E0D8"));
            dirsTitleText.setTextColor(Color.parseColor("#3F3F3F"));
        }
        if (catalogFragment != null) {
            catalogFragment.setNightMode(isNightMode);
        }
        if (bookmarkFragment != null) {
            bookmarkFragment.setNightMode(isNightMode);
        }
    }

    /**
     * Reads the book from the intent, then loads chapters and the start position on a pool thread.
     * A book extra is looked up on the shelf. A collectBook extra replaces that record, and
     * without a book extra a Book is built from it. With neither extra, a dialog finishes the
     * activity and nothing loads.
     */
    private void initData() {
        shelfManager = new BookShelfManager();
        Intent intent = getIntent();
        if (intent.hasExtra("book")) {
            book = (Book) intent.getSerializableExtra("book");
            if (book != null) {
                collectBook = shelfManager.findBook(book.getId());
                if (collectBook != null && collectBook.getFileType() == 1) {
                    isLocalBook = true;
                }
            }
        }
        if (intent.hasExtra("collectBook")) {
            collectBook = (CollectBook) intent.getSerializableExtra("collectBook");
        }
        if (book == null && collectBook == null) {
            //两个参数都不存在则直接退出,添加容错
            showTipsDialog(this, ResourceUtils.getString(this, R.string.tips_loadfaild_txt),
                    new OkListener() {
                        @Override
                        public void onOk() {
                            finish();
                        }
                    }, false);
            return;
        }
        if (collectBook != null && book == null) {//书架上访问的
            book = new Book();
            book.setId(collectBook.getCollectId());
            book.setName(collectBook.getName());
            book.setImg(collectBook.getIcon());
            book.setCName(collectBook.getBookType());
            book.setAuthor(collectBook.getAuthor());
            book.setDesc(collectBook.getDesc());
            book.setLastChapterId(collectBook.getLastCapterId());
            book.setFirstChapterId(collectBook.getFirstChapterId());
        }
        // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so openBook's wait
        // for pageHeight does not hold up tasks queued on the serial one.
        new AsyncTask<Void, Void, Void>() {
            LinkedList<ChapterBean> beanList = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // openBook reads loadStartTime to pad short loads.
                loadStartTime = System.currentTimeMillis();
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // For a local book, the file path is stored in the record's icon field. On first
                // open, chapters are split from the file starting at chapter "0". When a list
                // already exists but chapter "0" has no cached file, they are split again from the
                // saved read chapter.
                if (collectBook != null && collectBook.getFileType() == 1) {
                    isLocalBook = true;
                    try {
                        File txtFile = new File(collectBook.getIcon());
                        if (!GenderManager.getInstance().hasChapterList(getBookId())) {
                            if (txtFile.exists()) {
                                beanList = ChapterCache.getInstance().loadLocalChapters(getBookId(), txtFile.getAbsolutePath(),
                                        collectBook.getName(), "0");
                            }
                        } else {
                            if (!ChapterSaver.isChapterCached(getBookId(), "0")) {
                                //分章
                                beanList = ChapterCache.getInstance().loadLocalChapters(getBookId(), txtFile.getAbsolutePath(),
                                        collectBook.getName(), collectBook.getReadChapterId());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pageFactory.setPreviewMode(isLocalBook);
                }
                try {
                    // Start position: a "detail_new_chapter" launch uses the readChapterId extra
                    // at page 0. A shelved book uses its saved chapter and page, falling back to
                    // its first chapter when the saved id is empty. Otherwise the book's first
                    // chapter opens at page 0.
                    if ("detail_new_chapter".equals(intent.getStringExtra("type"))) {
                        chapterId = intent.getStringExtra("readChapterId");
                        chapterPage = 0;
                    } else {
                        CollectBook collectBook = shelfManager.findBook(getBookId());
                        if (collectBook != null) {
                            chapterId = collectBook.getReadChapterId();
                            if (TextUtils.isEmpty(chapterId)) {//添加容错模式
                                chapterId = collectBook.getFirstChapterId();
                            }
                            chapterPage = collectBook.getReadPage();
                        } else {
                            chapterId = book.getFirstChapterId();
                            chapterPage = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The title and menu are updated on the UI thread, while openBook stays on this
                // worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dirsTitleText.setText(book.getName());
                            readMenuView.setImportFile(isLocalBook);
                            if (GenderManager.getInstance().hasChapterList(getBookId())) {
                                readMenuView.showChapterProgress(getBookId(), chapterId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // openBook blocks here until pageHeight is known. Only afterwards is the chapter
                // list stored (null when nothing was split) and the isNew column cleared through
                // LitePal for every row with this collectId.
                openBook();
                GenderManager.getInstance().setChapterList(getBookId(), beanList);
                ContentValues values = new ContentValues();
                values.put("isNew", false);
                DataSupport.updateAll(CollectBook.class, values, "collectId = ?", getBookId());
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private long loadStartTime;

    /**
     * Runs on the load worker thread. It points the factory at the chapter, polls every 100 ms
     * until measureReadLayout has set pageHeight, then opens the page and loads the banner.
     */
    private void openBook() {
        readMenuView.setBook(book);
        pageFactory.setNovelInfo(getBookId(), chapterId);
        //等待页面宽高初始化完成再启动
        if (pageHeight == 0) {
            while (true) {
                if (pageHeight != 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Loads shorter than 800 ms are padded so the first page appears about 600 ms after
        // loading began; for example, 250 ms elapsed gives a 350 ms delay. From 600 to 799 ms the
        // delay is zero or negative, which Handler treats as no delay.
        long ms = System.currentTimeMillis() - loadStartTime;
        if (ms < 800) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageFactory.jumpToPage(chapterPage);
                    loadBannerAd();//启动后加载广告
                }
            }, 600 - Math.abs(System.currentTimeMillis() - loadStartTime));
        } else {
            pageFactory.jumpToPage(chapterPage);
            loadBannerAd();//启动后加载广告
        }
    }

    /**
     * 加载仿真页面
     */
    private void initPageView() {
        // Inflates the page-curl ViewStub once and links it with the factory in both directions.
        // Before Lollipop it draws with a software layer.
        if (pageView == null) {
            pageView = (PageView) ((ViewStub) findViewById(R.id.read_pv_page)).inflate();
            pageView.updateSize();
            pageFactory.setPageView(pageView);
            pageView.setPageFactory(pageFactory);
            updatePageViewBackground();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            pageView.setTouchListener(new PageView.TouchListener() {
                /**
                 * 点击中间区域,显示或隐藏菜单
                 */
                @Override
                public void onCenterClick() {
                    toggleMenu();
                }

                /**
                 * @return true表示可滑动
                 */
                @Override
                public boolean onTouchAllowed() {
                    // A touch on an open menu only hides the menu and blocks the page drag.
                    // Otherwise a drag is allowed only when the factory reports the page as not
                    // scrollable.
                    boolean ok = false;
                    if (readMenuView.isMenuShown()) {
                        //显示菜单,滑动跳着隐藏才对
                        readMenuView.hideMenu();
                    } else {
                        if (!pageFactory.isPageScrollable()) {
                            ok = true;
                        }
                    }
                    return ok;
                }

                @Override
                public boolean canFlipPrevious() {
                    return true;
                }

                @Override
                public boolean canFlipNext() {
                    return true;
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    //更改仿真的背景颜色
    private void updatePageViewBackground() {
        // Chooses the page-curl background with the same keys and preset colours as
        // applyReadTheme, but changes nothing else. It runs when the PageView is inflated, which
        // can happen after applyReadTheme has already run.
        try {
            if (SpUtils.getInstance().getBoolean("nightMode", false)) {
                //夜间模式
                int bgColor = Color.parseColor("#333333");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
            } else if (SpUtils.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false)) {
                //护眼模式
                int bgColor = Color.parseColor("#00793F");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
            } else {
                String bgColorStr = GenderManager.getInstance().getBgColor();
                if ("#1D1D1D".equals(bgColorStr)) {
                    int bgColor = Color.parseColor("#1D1D1D");
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                } else if ("#333333".equals(bgColorStr)) {
                    int bgColor = Color.parseColor("#333333");
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                } else if ("#00793F".equals(bgColorStr)) {
                    int bgColor = Color.parseColor("#00793F");
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                } else if ("#00794F".equals(bgColorStr)) {
                    int bgColor = Color.parseColor("#00794F");
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                } else {
                    int bgColor = Color.parseColor(bgColorStr);
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError outofmemoryerror) {
            outofmemoryerror.printStackTrace();
        }
    }

    /**
     * 根据章节id获取章节信息
     */
    public ChapterBean getChapter(String chapterId) {
        // Looks the chapter up by book id and chapter id; callers check the result for null.
        return GenderManager.getInstance().getChapter(getBookId(), chapterId);
    }

    /**
     * Reacts to app-wide ValueHolder events by key. Font and line-spacing changes are ignored on
     * chapters that GenderManager marks as VIP. Import progress messages are shown only for local
     * books.
     */
    @Override
    protected void onEventCallback(ValueHolder dataHolder) {
        String key = dataHolder.getName();
        if ("backgorund_view_id".equals(key)) {
            //切换背景时，重新更新样式
            applyReadTheme();
            pageFactory.notifyAdapterChanged();
            if (GenderManager.getInstance().getPageMode() == 2 && pageView != null) {
                pageView.refreshBackground();
            }
        } else if ("interval_view_action".equals(key)) {//更改行间距
            if (GenderManager.getInstance().isVipChapter(getChapter(chapterId), false)) {
                //收费小说不允许设置字体,使用默认字体
            } else {
                ReadStyle.getInstance().reloadLineSpacing();
                pageFactory.reloadChapters();
            }
        } else if ("refresh_read_font".equals(key)) {//字体更改
            if (GenderManager.getInstance().isVipChapter(getChapter(chapterId), false)) {
                //收费小说不允许设置字体,使用默认字体
            } else {
                ReadFont bookFont = (ReadFont) dataHolder.getValue();
                ReadStyle.getInstance().loadTypeface(bookFont.getLocalPath());
                pageFactory.reloadChapters();
            }
        } else if ("random_close_read_key".equals(key)) {//打开了新的阅读界面,退出当前阅读
            // A time other than openTime means another reader announced itself, so this one
            // closes. The stored value is checked again in onDestroy.
            closeTime = (Long) dataHolder.getValue();
            if (openTime != closeTime) {
                //非自身退出
                onBackPressed();
            }
        } else if ("refresh_time_action".equals(key)) {//更新时间，电池
            // Mode 0 redraws the current chapter so its battery and time refresh; mode 1 redraws
            // only the page counter. Mode 2 has no case here.
            switch (GenderManager.getInstance().getPageMode()) {
                case 0://左右滑
                    pageFactory.refreshCurrentChapter();
                    break;
                case 1://上下滑
                    pageSlideText.postInvalidate();
                    break;
            }
        } else if ("refresh_bookmark_tablayout".equals(key)) {//更新目录和书签的tab标题
            if (dirsCateTab != null && catalogFragment != null) {
                dirsCateTab.setText(catalogFragment.getTitle());
            }
            if (dirsBookmarkTab != null && bookmarkFragment != null) {
                dirsBookmarkTab.setText(bookmarkFragment.getTitle());
            }
        } else if ("BOOKREAD_IMMERSION_READ".equals(key)) {//沉浸式阅读,或者全屏
            String operate = (String) dataHolder.getValue();
            // Both the immersive switch and the full-screen switch re-measure the text area with
            // relayout and clear the immersion flag. measureReadLayout only posts its work, so the
            // updateStatusBarHeight call below still takes effect before pageHeight is computed.
            if (AppKeys.IMMERSION_READ.equals(operate)) {
                measureReadLayout(true);
                readMenuView.setImmersionRead(this);
                SystemUiHelper.immersionEnabled = false;
            } else if (AppKeys.FULL_SCREEN.equals(operate)) {
                boolean isFullScreen = GenderManager.getInstance().isFullScreen();
                if (isFullScreen) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    measureReadLayout(true);
                    SystemUiHelper.immersionEnabled = false;
                } else {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setStatusBarColor(this, android.R.color.black);
                    measureReadLayout(true);
                    SystemUiHelper.immersionEnabled = false;
                }
                readMenuView.setFullScreen(isFullScreen);
            }
            updateStatusBarHeight();
        } else if ("CHANGE_SOURCE_KEY".equals(key)) {//换源成功,刷新新章节
            // A new source makes this chapter's cached pages stale, so they are dropped and
            // reading restarts at the chapter's first page.
            chapterCache.removePages(chapterId);
            chapterPage = 0;
            pageFactory.jumpToPage(chapterPage);
        } else if ("SWITCH_FOREGROUND_KEY".equals(key)) {
            // The Boolean value is unboxed, so the sender must supply one; true asks the factory
            // to retry pages that came up empty.
            boolean cache = (Boolean) dataHolder.getValue();
            if (cache) {
                pageFactory.retryIfEmpty();
            }
        } else if (AppKeys.IMPORT_PROGRESS_KEY.equals(key)) {
            if (!isLocalBook) {
                return;
            }
            if (loadingMsgText != null) {
                String tips = (String) dataHolder.getValue();
                if ("1".equals(tips)) {
                    loadingMsgText.setText(getString(R.string.import_book_get_charset_txt));
                } else if ("2".equals(tips)) {
                    loadingMsgText.setText(getString(R.string.import_book_get_chapter_txt));
                } else if ("3".equals(tips)) {//初始化本地文件
                    loadingMsgText.setText(getString(R.string.progress_dialog_holdon));
                }
            }
        }
    }

    //更新各个阅读界面状态栏高度
    private void updateStatusBarHeight() {
        // Computes the top strip: 25 dp when a status bar shows, 0 in full screen. With a
        // navigation bar and read immersion on, hasStatusBar is set true and never cleared. Full
        // screen always results in 0. When neither full screen nor hasStatusBar applies,
        // statusBarHeight keeps its earlier value, 0 at start. The result pads the reading layout,
        // menu, drawer and auto-read overlay.
        if (hasImmersive) {//沉浸式
            if (SystemUiHelper.isReadImmersion()) {
                hasStatusBar = true;
            }
            if (SystemUiHelper.isReadImmersion() && !GenderManager.getInstance().isFullScreen()) {
                //非全屏的时候
                statusBarHeight = DensityUtils.dpToPx(25f);
            } else {
                statusBarHeight = 0;
            }
        }
        if (GenderManager.getInstance().isFullScreen()) {
            statusBarHeight = 0;
        } else if (hasStatusBar) {
            statusBarHeight = DensityUtils.dpToPx(25f);
        }
        if (readLayout != null) {
            readLayout.setPadding(0, statusBarHeight, 0, 0);
        }
        readMenuView.updateStatusBarPadding();
        updateDirsPadding();
        if (scrollPaintView != null) {
            scrollPaintView.setOffset(statusBarHeight);
        }
    }

    /**
     * 更新目录栏的状态
     */
    private void updateDirsPadding() {
        if (dirsLayout != null) {
            dirsLayout.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * 重新加载本章
     *
     * @param chapterId
     */
    private void reloadChapter(final String chapterId) {
        // Runs on ThreadTaskDispatcher. It deletes the chapter's saved file and its cached pages,
        // then reopens page 0 on the UI thread. A failed delete still reopens the chapter.
        ThreadTaskDispatcher.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                showLoading();
                try {
                    ChapterSaver.clearChapterFile(getBookId(), chapterId);
                    chapterCache.removePages(chapterId);//删除本章缓存
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chapterPage = 0;
                        pageFactory.jumpToPage(chapterPage);
                        ToastUtils2.show(BookReadActivity.this, R.string.book_refresh_finish_txt);
                    }
                });
            }
        });
    }

    /**
     * Restarts speech with the new speaker from the pending text. When the page was split, the
     * last queued part is appended to the pending text first. TTS is stopped before the speaker is
     * changed.
     */
    private void switchVoice(final String voice) {
        if (speechQueue.size() > 0) {
            pendingSpeechText += speechQueue.get(speechQueue.size() - 1);
        }
        TtsManager.getInstance().stop();
        TtsManager.getInstance().setSpeaker(voice);
        speak(pendingSpeechText);
    }

    /**
     * Outside auto-read, ACTION_DOWN pauses the screen-off timer and ACTION_UP re-arms it, so the
     * keep-screen-on period counts from the last touch. During auto-read the timer is left alone.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean flag = false;
        if (autoReading) {
            flag = super.dispatchTouchEvent(ev);
        } else {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                removeScreenCallbacks();
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                scheduleScreenOff();
            }
            flag = super.dispatchTouchEvent(ev);
        }
        return flag;
    }

    //移除屏幕常亮的回调
    private void removeScreenCallbacks() {
        uiHandler.removeCallbacks(showStatusRunnable);
        uiHandler.removeCallbacks(hideStatusRunnable);
    }

    //按设置的时长保持屏幕常亮
    private void scheduleScreenOff() {
        // Sets the screen timer from the stored setting. 0 turns keep-screen-on off at once; 1 to
        // 3 keep it on for 3, 5 or 10 minutes; 4 keeps it on with no timeout. Any other value
        // posts both runnables with no delay, so the screen ends up not kept on. For example,
        // setting 2 posts show now and hide after 300000 ms.
        try {
            removeScreenCallbacks();
            int memType = GenderManager.getInstance().getScreenOnTime();
            long delayMills = 0;
            if (memType == 0) {
                uiHandler.post(hideStatusRunnable);
                return;
            }
            if (memType == 1) {//3分钟
                delayMills = 3 * 60 * 1000;
            } else if (memType == 2) {//5分钟
                delayMills = 5 * 60 * 1000;
            } else if (memType == 3) {//10分钟
                delayMills = 10 * 60 * 1000;
            } else if (memType == 4) {
                uiHandler.post(showStatusRunnable);
                return;
            }
            uiHandler.post(showStatusRunnable);
            // The delayed runnable is a field, so removeScreenCallbacks cancels an older timer.
            uiHandler.postDelayed(hideStatusRunnable, delayMills);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog's choice sets the starting chapter: cache-all starts at the book's first chapter,
     * and cache-at or any other id starts at the current one. If reading the book fails, bookName
     * stays empty and the download still starts.
     */
    private void showCacheDialog(final boolean notInShelf) {
        new CacheSelectDialog(this, new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                String chapterId = BookReadActivity.this.chapterId, bookName = "";
                try {
                    switch (v.getId()) {
                        case R.id.pop_book_cache_all_txt:
                            chapterId = book.getFirstChapterId();
                            break;
                        case R.id.pop_book_cache_at_txt:
                            chapterId = BookReadActivity.this.chapterId;
                            break;
                    }
                    bookName = book.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CacheDownloader.getInstance().download(BookReadActivity.this, String.valueOf(getBookId()), bookName, chapterId, true, new CacheDownloader.DownloadListener() {
                    @Override
                    public void onComplete(boolean success) {
                        // After a successful download of a book not on the shelf, the book is
                        // added at the reading position current when the download completes.
                        if (success && shelfManager != null && notInShelf) {
                            shelfManager.addToShelf(BookReadActivity.this, book, BookReadActivity.this.chapterId,
                                    chapterName, chapterPage, true);
                        }
                    }
                });
            }
        }).show();
    }

    /**
     * Refuses on the last page, or when the current page text is empty or LOAD_FAILED; exceptions
     * in this check are ignored. Type 0 scrolls an overlay in the current page mode. Type 1 forces
     * page mode 0 and any other type page mode 1; the old mode is remembered, the pager hidden and
     * the page reopened with the next overlay, and scrolling then starts in restartScrollRead.
     */
    public void startAutoRead() {
        try {
            if (isLastPage(true)) {
                ToastUtils2.show(this, ResourceUtils.getString(this, R.string.book_auto_read_stop_last_page_txt));
                return;
            }
            String result = pageFactory.getChapterText(chapterId, chapterPage);
            if (TextUtils.isEmpty(result) || "LOAD_FAILED".equals(result)) {
                ToastUtils2.show(this, ResourceUtils.getString(this, R.string.book_auto_read_failed_stop_txt));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initScrollPaintView();
        int mPageMode = GenderManager.getInstance().getAutoReadType();
        if (mPageMode == 0) {
            startScrollPaint();
        } else if (mPageMode == 1) {
            int tempPageType = GenderManager.getInstance().getPageMode();
            if (savedOrientation == -1) {
                savedOrientation = tempPageType;
            }
            GenderManager.getInstance().setPageMode(0);
            updatePageMode();
            recyclerPager.setVisibility(View.INVISIBLE);
            recyclerPager.setUpSmoothScroll(true);
            pageFactory.setNextOverlay(true);
            pageFactory.jumpToPage(chapterPage);
        } else {
            int tempPageType = GenderManager.getInstance().getPageMode();
            if (savedOrientation == -1) {
                savedOrientation = tempPageType;
            }
            GenderManager.getInstance().setPageMode(1);
            updatePageMode();
            recyclerPager.setVisibility(View.INVISIBLE);
            recyclerPager.setUpSmoothScroll(true);
            pageFactory.setNextOverlay(true);
            pageFactory.jumpToPage(chapterPage);
        }
    }

    /**
     * Requests lasting focus on the music stream. audioFocusListener then pauses and resumes
     * speech on transient loss and regain.
     */
    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == 1) {

        }
    }

    /**
     * Second step of auto-read types 1 and 2: it starts the scroll, shows the pager again and
     * clears the next overlay set in startAutoRead.
     */
    public void restartScrollRead() {
        startScrollPaint();
        recyclerPager.setVisibility(View.VISIBLE);
        pageFactory.setNextOverlay(false);
    }

    /**
     * Resets the overlay; in mode 2 it syncs the page-curl view with the pager and hides it. It
     * marks auto-read on before starting. For type 0 the overlay shows a capture of the current
     * layout while the pager moves one page on beneath it. The screen is kept on while it runs.
     */
    private void startScrollPaint() {
        hideMenu();
        readMenuView.hideAutoReadMenu();
        scrollPaintView.setVisibility(View.GONE);
        scrollPaintView.cancelAnimation();
        scrollPaintView.reset();
        if (GenderManager.getInstance().getPageMode() == 2) {
            pageFactory.updateCurrentChapter(recyclerPager.getCurrentPosition());
            if (pageView != null) {
                pageView.setVisibility(View.GONE);
            }
        }
        autoReading = true;
        if (GenderManager.getInstance().getAutoReadType() == 0) {
            scrollPaintView.setImage(captureReadLayout());
            scrollPaintView.setVisibility(View.VISIBLE);
            scrollPaintView.startScroll();
            pageFactory.nextPage();
        } else {
            scrollPaintView.setVisibility(View.VISIBLE);
            scrollPaintView.startScroll();
        }
        menuHelper.setKeepScreenOn(true);
    }

    /**
     * Turns auto-read and the overlay off. If startAutoRead changed the page mode, the old mode is
     * restored, the views stay hidden, the page is reopened without recording the position, and
     * showPageViews is skipped. Smooth scrolling is switched off in every case.
     */
    private void stopAutoRead() {
        boolean switchScroll = false;
        autoReading = false;
        readMenuView.hideAutoReadMenu();
        scrollPaintView.setVisibility(View.GONE);
        scrollPaintView.cancelAnimation();
        scrollPaintView.reset();
        menuHelper.setKeepScreenOn(false);
        if (savedOrientation != -1) {
            GenderManager.getInstance().setPageMode(savedOrientation);
            savedOrientation = -1;
            switchScroll = true;
            updatePageMode();
            if (recyclerPager != null) {
                recyclerPager.setVisibility(View.INVISIBLE);
            }
            if (pageView != null) {
                pageView.setVisibility(View.INVISIBLE);
            }
            pageFactory.setIgnoreRecordPosition(true);
            pageFactory.jumpToPage(chapterPage);
        }
        if (GenderManager.getInstance().getPageMode() == 2) {
            pageFactory.updateCurrentChapter(recyclerPager.getCurrentPosition());
        }
        recyclerPager.setUpSmoothScroll(false);
        if (!switchScroll) showPageViews();
    }

    /**
     * Shows the pager, and shows the page-curl view only in mode 2, hiding it otherwise.
     */
    public void showPageViews() {
        if (recyclerPager != null) {
            recyclerPager.setVisibility(View.VISIBLE);
        }
        if (pageView != null) {
            if (GenderManager.getInstance().getPageMode() == 2) {
                pageView.setVisibility(View.VISIBLE);
            } else {
                pageView.setVisibility(View.GONE);
            }
        }
    }

    public void setScrollSpeed(int speed) {
        scrollPaintView.setScrollSpeed(speed);
    }

    /**
     * Bitmap of the whole reading layout as currently drawn, used as the auto-read overlay image.
     */
    private Bitmap captureReadLayout() {
        return ResourceUtils.captureView(readLayout);
    }

    /**
     * Re-paginates all chapters and, in page-curl mode, syncs the PageView with the pager's
     * current item.
     */
    public void refreshPages() {
        pageFactory.reloadChapters();
        if (GenderManager.getInstance().getPageMode() == 2) {
            pageFactory.updateCurrentChapter(recyclerPager.getCurrentPosition());
        }
    }

    /**
     * Speaks a page's text. Text over 1024 bytes in the platform charset is split at half its
     * character count and sent as a two-part batch; for example, 600 Chinese characters take 1800
     * UTF-8 bytes and split 300/300. pendingSpeechText and speaking change only when the engine
     * returns 0 or more. Empty or LOAD_FAILED text ends read-aloud with a toast.
     */
    private void speak(final String text) {
        if (!TextUtils.isEmpty(text) && !"LOAD_FAILED".equals(text)) {
            // The queue is cleared on every call, so text under the limit leaves it empty and
            // onSpeechFinish goes straight to the page turn.
            speechQueue.clear();
            if (text.getBytes().length > 1024) {
                speechQueue.add(text.substring(0, text.length() / 2));
                speechQueue.add(text.substring(text.length() / 2));
            }
            if (speechQueue.size() > 0) {
                List<SpeechSynthesizeBag> speechSynthesizeBagList = new ArrayList<SpeechSynthesizeBag>();
                for (int i = 0; i < speechQueue.size(); i++) {
                    SpeechSynthesizeBag speechSynthesizeBag = new SpeechSynthesizeBag();
                    speechSynthesizeBag.setText(speechQueue.get(i));
                    speechSynthesizeBagList.add(speechSynthesizeBag);
                }
                if (TtsManager.getInstance().batchSpeak(speechSynthesizeBagList) >= 0) {
                    pendingSpeechText = speechSynthesizeBagList.get(0).getText();
                    speaking = true;
                }
            } else {
                if (TtsManager.getInstance().speak(text) >= 0) {
                    pendingSpeechText = text;
                    speaking = true;
                }
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils2.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_recode_tts_failed_stop_txt));
                    stopReadAloud();
                }
            });
        }
    }

    /**
     * Restarts the pending text at the new speed, and does nothing when no text is pending.
     */
    public void setSpeechSpeed(int contentType) {
        if (TextUtils.isEmpty(pendingSpeechText)) {
            return;
        }
        TtsManager.getInstance().stop();
        TtsManager.getInstance().setSpeed(contentType);
        speak(pendingSpeechText);
    }

    /**
     * Both loading methods post to the UI thread, so worker tasks such as the voice switch and
     * chapter reload call them directly.
     */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records the position of the page on screen. Bookmarks, speech, last-page checks and shelf
     * saving all read these three fields.
     */
    public void setChapter(String chapterId, String chapterName, int page) {
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.chapterPage = page;
    }

    /**
     * Only vertical mode 1 shows its own chapter title and page counter. When the chapter object
     * has no name, the name is taken from the chapter list.
     */
    public void updateChapterInfo(BookChapter nextChapter) {
        try {
            if (nextChapter == null) return;
            if (GenderManager.getInstance().getPageMode() != 1) {
                return;
            }
            String chapterName = nextChapter.getChapterName(), currChapterName;
            if (TextUtils.isEmpty(chapterName)) {
                currChapterName = GenderManager.getInstance().getChapterName(getBookId(), nextChapter.getChapterId());
            } else {
                currChapterName = chapterName;
            }
            chapterNameText.setText(currChapterName);
            pageSlideText.setPageInfo(nextChapter.getReadPage(), nextChapter.getAllPage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current page aloud only while read-aloud is on.
     */
    public void speakCurrentPage() {
        if (speaking) {
            String text = pageFactory.getChapterText(chapterId, chapterPage);
            speak(text);
        }
    }

    /**
     * Prefetches the chapter after the given one: the given chapter's getNid value names the next
     * chapter, whose record is passed to cacheChapter. An unknown chapter, or a next record that
     * cannot be found, does nothing.
     */
    public void jumpToChapter(String chapterId) {
        String provChapterId;
        ChapterBean bean = getChapter(chapterId);
        if (bean != null) {
            provChapterId = bean.getNid();
            cacheChapter(getChapter(provChapterId));
        }
    }

    /**
     * Runs on ThreadTaskExecutor and skips ids that GenderManager marks as invalid.
     */
    private void cacheChapter(final ChapterBean chapterBean) {
        if (chapterBean != null) {
            ThreadTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String chapterId = chapterBean.getOid(), chapterName = chapterBean.getName();
                    if (GenderManager.getInstance().isInvalidChapterId(chapterId)) {
                        return;
                    }
                    // A chapter saved to disk is downloaded again over its file, which is kept until
                    // then: the page turn that started this checks that file at the same time.
                    // Otherwise it is downloaded only when no paginated pages are cached.
                    if (GenderManager.getInstance().isChapterSaved(getBookId(), chapterId, false)) {
                        pageFactory.downloadChapter(getBookId(), chapterId, chapterName);
                    } else {
                        List<Vector> vectorList = chapterCache.getPages(chapterId);
                        if (vectorList == null || vectorList.size() == 0) {
                            pageFactory.downloadChapter(getBookId(), chapterId, chapterName);
                        }
                    }
                }
            });
        }
    }

    /**
     * True only on page 1 of a chapter whose previous-chapter id is invalid. Lookup errors return
     * false.
     */
    public boolean isFirstPage() {
        try {
            ChapterBean bean = getChapter(chapterId);
            if (bean != null && GenderManager.getInstance().isInvalidChapterId(bean.getPid()) && chapterPage == 1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With the flag false, this is true on any page of the chapter whose next id is "-1". With the
     * flag true, the page must also equal that chapter's page count in chapterCache, for example
     * page 12 of 12. Failing that, it checks whether the chapter at the pager's current position
     * has readPage equal to allPage. Errors return false.
     */
    public boolean isLastPage(boolean isLastPage) {
        try {
            ChapterBean bean = getChapter(chapterId);
            boolean isCurrChapter = false;
            if (bean != null && "-1".equals(bean.getNid())) {
                if (isLastPage) {
                    int maxChapterPage = chapterCache.getPageCount(bean.getOid());
                    if (chapterPage == maxChapterPage) {
                        isCurrChapter = true;
                    }
                } else {
                    isCurrChapter = true;
                }
            }
            if (isLastPage && !isCurrChapter) {
                BookChapter chapter = pageFactory.getChapterAt(recyclerPager.getCurrentPosition());
                ChapterBean nextChapter = getChapter(chapterId);
                if (chapter != null && nextChapter != null) {
                    if ("-1".equals(nextChapter.getNid()) && chapter.getReadPage() == chapter.getAllPage()) {
                        return true;
                    }
                    return false;
                }
            }
            return isCurrChapter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the immersion flag before starting the end screen, so size changes are ignored while
     * that screen is in front.
     */
    public synchronized void openReadEnd() {
        SystemUiHelper.immersionEnabled = true;
        Intent intent = new Intent(this, BookReadEndActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the menu's bookmark icon from whether the current chapter and page have a bookmark;
     * errors are printed.
     */
    public void updateBookmarkStatus() {
        try {
            if (GenderManager.getInstance().hasBookmark(getBookId(), chapterId, chapterPage)) {
                readMenuView.setBookMarkStatus(true);
            } else {
                readMenuView.setBookMarkStatus(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the chapter name with a 1-based position; for example, position 4 of 120 chapters
     * gives "5/120". Nothing is shown without a loaded chapter list or a matching chapter.
     */
    private void showChapterTip() {
        if (GenderManager.getInstance().hasChapterList(getBookId())) {
            ChapterBean catalog = readMenuView.getChapter(chapterId);
            if (catalog != null) {
                ChapterTipUtils.show(this, catalog.getName(),
                        (catalog.getPosition() + 1) + "/" + readMenuView.getChapterCount());
            }
        }
    }

    /**
     * With isChapterChange true the chapter opens at page 0; otherwise only its name and position
     * are previewed.
     */
    public void onChapterSelected(boolean isChapterChange, ChapterBean bean) {
        try {
            if (isChapterChange) {
                chapterId = bean.getOid();
                pageFactory.setNovelInfo(getBookId(), chapterId);
                chapterPage = 0;
                pageFactory.jumpToPage(chapterPage);
            } else {
                String catalogStr = (bean.getPosition() + 1) + "/" + readMenuView.getChapterCount();
                ChapterTipUtils.show(this, bean.getName(), catalogStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the current chapter at page 0 after a toast, then closes the menu.
     */
    public void reloadCurrentChapter() {
        ToastUtils2.show(this, ResourceUtils.getString(this, R.string.bookread_reload_txt));
        chapterPage = 0;
        pageFactory.jumpToPage(chapterPage);
        hideMenu();
    }

    /**
     * Returns an empty string when no book is set, so lookups never receive null.
     */
    public String getBookId() {
        return book != null ? book.getId() : "";
    }

    /**
     * Re-arms the screen timer unless auto-read is keeping the screen on. It refreshes brightness,
     * resumes the banner and immersion, and restarts an auto-read scroll paused in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!autoReading) scheduleScreenOff();
        if (menuHelper != null) {
            menuHelper.updateBrightness();
        }
        if (adManager != null) {
            adManager.onResume();
        }
        if (hasImmersive && SystemUiHelper.isReadImmersion()) {
            SystemUiHelper.applyImmersion(this, false, false);
        }
        if (autoReading) {
            if (scrollPaintView != null) {
                scrollPaintView.startScroll();
                readMenuView.hideAutoReadMenu();
            }
            menuHelper.setKeepScreenOn(true);
        }
    }

    /**
     * In landscape the immersion flag is set while paused. Brightness is restored, the banner
     * paused, and a running auto-read scroll is cancelled until onResume restarts it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!GenderManager.getInstance().isPortrait()) {
            SystemUiHelper.immersionEnabled = true;
        }
        menuHelper.restoreBrightness();
        if (adManager != null) {
            adManager.onPause();
        }
        if (autoReading) {
            if (scrollPaintView != null) {
                scrollPaintView.cancelAnimation();
            }
            menuHelper.setKeepScreenOn(false);
        }
    }

    /**
     * The brightness observer is registered from onStart to onStop, so system brightness changes
     * reach menuHelper only in that span.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerBrightnessObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBrightnessObserver();
    }

    /**
     * Stops TTS and the read-aloud UI. In mode 2 the page-curl view is hidden and synced with the
     * pager on the next loop, then shown again 200 ms later.
     */
    private void stopReadAloud() {
        TtsManager.getInstance().stop();
        speaking = false;
        readMenuView.hideReadAloudMenu();
        readMenuView.resetReadAloud();
        pageFactory.setVoice(false);
        if (GenderManager.getInstance().getPageMode() == 2) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pageView.setVisibility(View.INVISIBLE);
                    pageFactory.updateCurrentChapter(recyclerPager.getCurrentPosition());
                }
            });
            if (pageView != null) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageView.setVisibility(View.VISIBLE);
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The immersion flag stays set while the window has no focus and is cleared 1 s after focus
     * returns. Until then, onSizeChanged and onScroll ignore changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        postScreenChanged();
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            SystemUiHelper.immersionEnabled = true;
        } else {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SystemUiHelper.immersionEnabled = false;
                }
            }, 1000);
        }
    }

    /**
     * Broadcasts REFRESH_SCREEN_KEY with no value on each focus change and after an orientation
     * switch.
     */
    private void postScreenChanged() {
        ValueHolder dataHolder = new ValueHolder<>();
        dataHolder.setName(AppKeys.REFRESH_SCREEN_KEY);
        org.greenrobot.eventbus.EventBus.getDefault().post(dataHolder);
    }

    /**
     * Static and shared by all instances. onDestroy clears every pending callback only when no
     * newer reader took over.
     */
    protected static Handler uiHandler = new Handler();

    /**
     * The chapter cache is cleared only when closeTime equals openTime, and the handler cleanup
     * follows the same test. The receiver, banner, factory ads, GenderManager state and audio
     * focus are released when present.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (openTime == closeTime) {
            chapterCache.clearAll();
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        //释放广告资源
        if (adManager != null) {
            adManager.destroy();
        }
        if (pageFactory != null) {
            pageFactory.releaseAds();
        }
        GenderManager.getInstance().release();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (openTime == closeTime) {
            uiHandler.removeCallbacksAndMessages(null);
        } else {
            removeScreenCallbacks();
        }
    }

    /**
     * Back goes to handleBack and is consumed. Outside auto-read and speech, the first press of a
     * volume key turns a page when the setting is on (mode 2 through the page-curl scroll). With
     * the setting off it returns false so the volume changes. Held repeats are consumed without
     * turning a page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回
            handleBack();
        } else if (!autoReading && !speaking && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            //音量键下一页
            if (event.getRepeatCount() == 0) {
                if (!GenderManager.getInstance().isVolumeKeyPage()) {
                    flag = false;
                } else {//下一页
                    if (GenderManager.getInstance().getPageMode() == 2) {
                        pageFactory.scrollToNextPage();
                    } else {
                        pageFactory.nextPage();
                    }
                    hideMenu();
                }
            }
        } else if (!autoReading && !speaking && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            //音量键上一页
            if (event.getRepeatCount() == 0) {
                if (!GenderManager.getInstance().isVolumeKeyPage()) {
                    flag = false;
                } else {//上一页
                    if (GenderManager.getInstance().getPageMode() == 2) {
                        pageFactory.scrollToPrevPage();
                    } else {
                        pageFactory.prevPage();
                    }
                    hideMenu();
                }
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Consumes volume key releases whenever neither auto-read nor speech is on, even with volume
     * paging off.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (!autoReading && !speaking && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (!autoReading && !speaking && keyCode == KeyEvent.KEYCODE_VOLUME_UP) || super.onKeyUp(keyCode, event);
    }

    /**
     * 返回键按钮
     */
    private void handleBack() {
        // Back steps out of one layer at a time: bookmark editing, the drawers, the menu,
        // read-aloud, then auto-read. Only when none applies does it go on to leave. An exception
        // in these checks also falls through to confirmExit.
        try {
            if (bookmarkFragment != null && bookmarkFragment.isEditMode()) {
                bookmarkFragment.hideEditLayout();
                return;
            }
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                closeDrawer(Gravity.START);
                return;
            }
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                closeDrawer(Gravity.END);
                return;
            }
            if (readMenuView.isMenuShown()) {
                hideMenu();
                return;
            }
            if (speaking) {
                stopReadAloud();
                ToastUtils2.show(this, ResourceUtils.getString(this, R.string.book_voice_is_exit_txt));
                return;
            }
            if (autoReading) {
                stopAutoRead();
                ToastUtils2.show(this, ResourceUtils.getString(this, R.string.book_auto_read_is_exit_txt));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        confirmExit();
    }

    /**
     * 退出阅读,未加入书架时提示加入书架
     */
    private void confirmExit() {
        // For a book not on the shelf, a dialog offers to add it. OK adds it at the current
        // position and leaves, but only if the shelf has room; otherwise the reader stays. Cancel
        // leaves without adding. For a shelved book, an open popup is closed first; otherwise the
        // reader leaves.
        try {
            if (shelfManager != null && shelfManager.findBook(getBookId()) == null) {
                OkListener okListener = new OkListener() {
                    @Override
                    public void onOk() {
                        if (!shelfManager.isShelfFull(BookReadActivity.this, true)) {
                            try {
                                if (book != null) {
                                    shelfManager.addToShelf(BookReadActivity.this, book, chapterId,
                                            chapterName, chapterPage, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            onBackPressed();
                        }
                    }
                };
                CancelListener cancelListener = new CancelListener() {
                    @Override
                    public void onCancel() {
                        onBackPressed();
                    }
                };
                showTipsDialog(this, ResourceUtils.getString(this,
                        R.string.txt_is_add_bookshlef_txt), okListener, cancelListener, true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (readMenuView.isPopupShown()) {
            readMenuView.dismissPopup();
        } else {
            onBackPressed();
        }
    }

    /**
     * Posts refresh_shelf_book and finishes without calling super, then clears the immersion flag.
     */
    @Override
    public void onBackPressed() {
        ValueHolder dataHolder = new ValueHolder<>();
        dataHolder.setName("refresh_shelf_book");
        org.greenrobot.eventbus.EventBus.getDefault().post(dataHolder);
        finish();
        SystemUiHelper.immersionEnabled = false;
    }

    /**
     * During read-aloud every touch is consumed, so pages cannot be turned, and ACTION_DOWN
     * toggles the read-aloud menu.
     */
    private boolean handleTouch(MotionEvent e) {
        if (speaking) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if (readMenuView.isReadAloudMenuShown()) {
                    readMenuView.hideReadAloudMenu();
                } else {
                    readMenuView.showReadAloudMenu();
                }
            }
            return true;
        }
        return gestureDetector.onTouchEvent(e);
    }

    //处理单击翻页或显示菜单
    private boolean handleTap(MotionEvent e) {
        // Decides what a tap does; for example, 1080 x 1800 gives 360 px zones. A centre tap
        // toggles the menu. With the tap-next setting on, every other tap goes forward. Otherwise,
        // in the top band the left third and middle go back and the right third forward. In the
        // bottom band the left third goes back and the rest forward. In the middle band the left
        // third goes back. A tap at (100, 900) goes back.
        try {
            if (readMenuView.isMenuShown()) {
                toggleMenu();
            } else {
                float x = e.getX();
                float y = e.getY();
                //RL | LR 上一页
                //CC 显示工具栏
                //LL | RR 下一页
                if (isInCenter((int) x, (int) y)) {
                    toggleMenu();
                } else if (GenderManager.getInstance().isTapNextPage()) {//下一页
                    pageFactory.nextPage();
                } else if (x < zoneWidth && y < zoneHeight) {
                    pageFactory.prevPage();
                } else if (x > viewWidth - zoneWidth && y < zoneHeight) {
                    pageFactory.nextPage();
                } else if (y < zoneHeight) {
                    pageFactory.prevPage();
                } else if (x < zoneWidth && y > pageHeight - zoneHeight) {
                    pageFactory.prevPage();
                } else if (x > viewWidth - zoneWidth && y > pageHeight - zoneHeight) {
                    pageFactory.nextPage();
                } else if (y > pageHeight - zoneHeight) {
                    pageFactory.nextPage();
                } else if (isLeftZone(x, y)) {
                    pageFactory.prevPage();
                } else {
                    pageFactory.nextPage();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Strictly inside the middle third horizontally and between the top and bottom fifths
     * vertically; points on the edges count as outside.
     */
    private boolean isInCenter(int x, int y) {
        return (x > zoneWidth && x < viewWidth - zoneWidth
                && y > zoneHeight && y < pageHeight - zoneHeight);
    }

    //展示菜单栏,或隐藏菜单栏
    private void toggleMenu() {
        if (readMenuView.isMenuShown()) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * Opening the menu also refreshes the chapter progress when a chapter list exists.
     */
    private void showMenu() {
        readMenuView.showMenu();
        if (GenderManager.getInstance().hasChapterList(getBookId())) {//显示当前章节和总章节
            readMenuView.showChapterProgress(getBookId(), chapterId);
        }
    }

    private void hideMenu() {
        if (readMenuView.isMenuShown()) {
            readMenuView.hideMenu();
        }
    }

    /**
     * From handleTap only the middle band reaches this method, where x < zoneWidth means previous.
     * In the top and bottom bands the split is at half the width.
     */
    public boolean isLeftZone(float x, float y) {
        if (y < zoneHeight) {
            return x < (this.viewWidth / 2);
        } else if (y > pageHeight - zoneHeight) {
            return x < (this.viewWidth / 2);
        } else {
            return x < zoneWidth;
        }
    }

    /**
     * Unregisters first so an observer still registered is not added twice, then watches the
     * brightness mode, the level and the auto-adjust key. Errors are swallowed and leave
     * observerRegistered false.
     */
    @SuppressWarnings("deprecation")
    private void registerBrightnessObserver() {
        try {
            if (this.brightnessObserver != null && !observerRegistered) {
                ContentResolver cr = getContentResolver();
                cr.unregisterContentObserver(this.brightnessObserver);
                cr.registerContentObserver(brightnessModeUri, false, this.brightnessObserver);
                cr.registerContentObserver(brightnessUri, false, this.brightnessObserver);
                cr.registerContentObserver(brightnessAdjUri, false, this.brightnessObserver);
                observerRegistered = true;
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Unregisters only when registered and clears the flag; errors are swallowed.
     */
    private void unregisterBrightnessObserver() {
        try {
            if (this.brightnessObserver != null && observerRegistered) {
                ContentResolver cr = getContentResolver();
                cr.unregisterContentObserver(this.brightnessObserver);
                observerRegistered = false;
            }
        } catch (Throwable ex) {
        }
    }
}
