/*
 * Keeps a novel reader's list of page items in step with the reader's position. Each chapter is
 * paginated through ChapterPager into BookChapter items, one per page, which fill ReadListAdapter
 * inside a RecyclerViewPager. When the pager selects a page, background work downloads the chapter
 * through ChapterSaver if GenderManager reports it stale or uncached, then rebuilds the list or
 * splices the previous or next chapter onto its ends. The lock-holding loaders take the write side
 * of chapterLock, post their list change through mainHandler and poll isLoading until it has run,
 * so they change the list one at a time. For the page-flip view, scrollToNextPage,
 * scrollToPrevPage and finishPageTurn track currentChapter and previousChapter for PageView, and
 * bindChapterContent draws one page item.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.PayTextAdManager;
import com.nornenix.ebook.app.ad.ReadPayView;
import com.nornenix.ebook.app.adapter.ReadListAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 章节页面控制器
 */
public class ChapterPagerController {

    /** 上下文 */
    private Context activity;

    /** 记录上次章节ID */
    private String lastChapterId;
    /** 记录上次加载页 */
    private int lastPage;

    /** 内容分页提供 */
    private ChapterPager chapterSource;
    /** 章节翻页列表 */
    private RecyclerViewPager recyclerPager;
    /** 头章节是否已重新加载过 */
    private boolean isHeaderLoaded;
    /** 阅读的小说ID */
    private String novelId;
    /** 当前阅读页码 */
    private int readPage;
    /** 阅读的章节ID */
    private String chapterId;
    /** 是否跳过下一次滑动回调 */
	private boolean suppressScrollCallback;
    /** 是否loading数据 */
    private boolean isLoading;

    /** 章节内容适配器 */
    private ReadListAdapter chapterAdapter;
    /** 读小说是否为预览模式 */
    private boolean isPreviewMode;

    /** 从下一章第一页回退时，定位到章节末尾 */
    private boolean isResumePosition;
	/**
	 * When set, the page listener drops a selection of position 0, and a finished full reload
	 * calls the activity's showPageViews.
	 */
	private boolean ignoreRecordPosition;

	/** 屏幕尺寸刷新后跳过一次上一章加载 */
	private boolean skipNextRefresh;
    /** 最近一次翻页是否向后翻 */
    private boolean isForward;
    /** 前一页的章节数据 */
    private BookChapter previousChapter;
    /** 当前页的章节数据 */
    private BookChapter currentChapter;
    /**
     * Static, so it is created when the class is first loaded and shared by every controller.
     * Worker-thread code posts adapter and pager updates through it. The loaders that post here
     * then poll isLoading, so they must not run on the thread this handler delivers to, or the
     * posted work could never run.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Full display size in pixels, from getRealMetrics or from the size passed to updateSize;
     * updateContentSize derives contentWidth and contentHeight from these.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Text area size handed to ChapterPager.paginate: the screen size less twice the margin on
     * each axis. Example: width 1080 with a horizontalMargin of 45 gives 1080 - 90 = 990.
     */
    private float contentWidth;
    private float contentHeight;
    private int horizontalMargin;
    private int verticalMargin;

    /** 跳转下一页时的异步操作 */
    private boolean isLoadingNext;
	/**
	 * When true, the adapter shows ads, and bindChapterContent makes the page footer taller by
	 * adBottomMargin.
	 */
	private boolean fullscreenSlide;

    /**
     * Footer padding for bindChapterContent: the horizontal value pads both sides, and the
     * vertical value is used as the footer height.
     */
    private int paddingHorizontal;
    private int paddingVertical;
    /**
     * Rereads the real display size and recomputes the content area. skipNextRefresh makes the
     * next loadPreviousChapters call, from onScrollToStart or prevPage, only clear the flag
     * instead of prepending a chapter.
     */
    public void refreshMetrics() {
        skipNextRefresh = true;
        DisplayMetrics dm = getRealScreenMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        updateContentSize();
    }

    /**
     * getRealMetrics includes the system bar areas, so the size is that of the whole display. The
     * cast requires the context to be an AppCompatActivity.
     */
    private DisplayMetrics getRealScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        ((AppCompatActivity) activity).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    /**
     * Only stores the ids; nothing loads until jumpToPage or a loader reads chapterId.
     */
    public void setNovelInfo(String nid, String cid) {
        novelId = nid;
        chapterId = cid;
    }
    /**
     * Screen metrics are read here, on the constructing thread, so the sizes and margins are set
     * before any chapter is paginated.
     */
    public ChapterPagerController(Context activity, ChapterPager pageProvider) {
    	this.activity = activity;
		chapterSource = pageProvider;
		initScreenMetrics();
		updateContentSize();
    }

    /**
     * Margins and footer paddings are fixed at 15 dp horizontally and 30 dp vertically.
     * adBottomMargin takes the banner height from AdConfigManager and is set only here.
     */
    private void initScreenMetrics() {
        DisplayMetrics dm = getRealScreenMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        horizontalMargin = DensityUtils.dp2px(15.0F);
        verticalMargin = DensityUtils.dp2px(30.0F);
        paddingHorizontal = DensityUtils.dp2px(15.0F);
        paddingVertical = DensityUtils.dp2px(30.0F);
        adBottomMargin = AdConfigManager.getInstance().getBannerHeightPx();
    }

    /**
     * 设置内容尺寸
     * @param width
     * @param height
     */
    public void updateSize(int width, int height) {
        // Unlike refreshMetrics, this takes the size from the caller and leaves skipNextRefresh
        // alone. It also lets the page view resize if one is attached.
        this.screenWidth = width;
        this.screenHeight = height;
        updateContentSize();
        if(pageView != null) {
            pageView.refreshSize();
        }
    }

    /**
     * ReadStyle receives the new text area, so pages paginated after this call use it. Pages
     * already cached in ChapterPager are not repaginated here.
     */
    private void updateContentSize() {

        contentWidth = (screenWidth - horizontalMargin * 2);
        contentHeight = (screenHeight - verticalMargin * 2);
        ReadStyle.getInstance().setPadding(contentWidth,contentHeight);
    }

    /**
     * 绑定列表
     * @param pager
     */
    public void bindPager(RecyclerViewPager pager) {
        // Must run before any method that uses recyclerPager or chapterAdapter, such as
        // setScrollEnabled, setFullscreenSlide or jumpToPage. Each call replaces the adapter with
        // a new, empty one.
        this.recyclerPager = pager;
        chapterAdapter = new ReadListAdapter(activity,recyclerPager);
        bindAdapterClicks();
        recyclerPager.setOnPageChangeListener(new RecyclerViewPager.OnPageChangeListener() {
            // Runs for each page the pager settles on. It records the page as lastChapterId and
            // lastPage for the next call. Then, unless a programmatic scroll set
            // suppressScrollCallback, it starts onChapterSelected (horizontal) or
            // onChapterReloaded (vertical) on a worker and updates the activity's chapter, reading
            // record, speech and position. The method is synchronized on the listener object, not
            // on the controller.
            @Override
            public synchronized void onPageSelected(final int currentPosition, boolean isBottom, final boolean isPrevious) {
                // While an overlay is shown or ignoreRecordPosition is set, a selection of
                // position 0 is dropped entirely: no record is saved and no loader starts.
                if((ignoreRecordPosition || hasPrevOverlay || hasNextOverlay) && currentPosition == 0) {
                    return;
                }
                if(currentPosition >= 0 && currentPosition < chapterAdapter.getDataSize()) {
                    final BookChapter chapter = (BookChapter) chapterAdapter.getItem(currentPosition);
                    if(chapter != null) {
                        readPage = chapter.getReadPage();
                        chapterId = chapter.getChapterId();
                        final ChapterBean bean = findChapterById(chapterId);
                        if(bean != null) {
                            //记录是否从下一章的第一页回到本章
                            try {
                                isResumePosition = false;
                                // Marks that the reader stepped back from page 1 of the chapter
                                // that follows this one. Example: the move is backward,
                                // lastChapterId equals this bean's next id and lastPage is 1, so
                                // isResumePosition becomes true. A later rebuild through
                                // jumpToPage(100) then lands on this chapter's last page. A null
                                // next id throws inside the try and leaves the flag false.
                                if(isPrevious && bean.getNid().equals(lastChapterId) && lastPage == 1) {
                                    isResumePosition = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Updated before the suppress check, so a programmatic scroll also
                            // counts as the previous position for the next resume test.
                            lastChapterId = chapterId;
                            lastPage = readPage;

                            // The loaders set this flag before their own scrolls. The selection
                            // such a scroll causes is consumed here, which also skips the activity
                            // updates below.
                            if(suppressScrollCallback) {
                                suppressScrollCallback = false;
                                return;
                            }
                            // The loader runs off the listener's thread because it may download
                            // and then wait for mainHandler work.
                            ThreadTaskDispatcher.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(recyclerPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal){
                                            ChapterPagerController.this.onChapterSelected(bean,currentPosition,chapter);
                                        } else {
                                            ChapterPagerController.this.onChapterReloaded(bean,currentPosition,chapter);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            try {
                                //数据切换
                                ((BookReadActivity)activity).setChapter(chapterId,chapter.getChapterName(),readPage);
                                ((BookReadActivity)activity).updateChapterInfo(chapter);
                                ((BookReadActivity)activity).speakCurrentPage();
                                // A reading record is saved for every selected page, using the
                                // item's 1-based page number.
                                GenderManager.getInstance().saveReadRecord(novelId,chapterId,chapter.getChapterName(),readPage);
                                ((BookReadActivity)activity).jumpToChapter(chapter.getChapterId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Vertical mode grows the list when scrolling reaches either end; in horizontal mode
            // onChapterSelected does this instead.
            @Override
            public void onScrollToEnd() {
                //滑到最后
                if(recyclerPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.vertical) {
                    loadNextChapters(false);
                }
            }

            @Override
            public void onScrollToStart() {
                //滑到头部
                if(recyclerPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.vertical) {
                    loadPreviousChapters(false);
                }
            }

            // Only updates chapterId, readPage, the activity's title and the bookmark state while
            // scrolling; nothing is loaded or saved here. The argument is used as a list position.
            @Override
            public void onPageScrolled(int dir) {
                if(dir >= 0 && dir < chapterAdapter.getDataSize()) {
                    BookChapter chapter = (BookChapter) chapterAdapter.getItem(dir);
                    if(chapter != null) {
                        chapterId = chapter.getChapterId();
                        readPage = chapter.getReadPage();
                        ((BookReadActivity)activity).setChapter(chapterId,chapter.getChapterName(),readPage);
                        ((BookReadActivity)activity).updateBookmarkStatus();
                    }
                }
            }
        });
    }

    /**
     * These three flags block position-0 selections in the listener. They also choose which
     * activity callback runs after a full reload in loadHorizontalChapters or
     * loadVerticalChapters.
     */
    public void setPrevOverlay(boolean hasPrevOverlay) {
        this.hasPrevOverlay = hasPrevOverlay;
    }

    public void setNextOverlay(boolean hasNextOverlay) {
        this.hasNextOverlay = hasNextOverlay;
    }

    public void setIgnoreRecordPosition(boolean ignoreRecordPosition){
        this.ignoreRecordPosition = ignoreRecordPosition;
    }

	/**
	 * Requires bindPager to have run, because the flag is forwarded to the adapter.
	 */
	public void setFullscreenSlide(boolean fullscreenSlide) {
		this.fullscreenSlide = fullscreenSlide;
		chapterAdapter.setAdEnabled(fullscreenSlide);
	}

    private boolean hasPrevOverlay;
    private boolean hasNextOverlay;

    public void setVoice(boolean play) {
        recyclerPager.setVoice(play);
    }

    /**
     * 章节被选择
     * @param chapterBean
     * @param postion
     */
    private synchronized void onChapterSelected(final ChapterBean chapterBean, final int postion, final BookChapter chapter) {
        // Holds the write lock for the whole call, so it cannot overlap the other lock-holding
        // loaders. When this worker is not on the main looper, jumpToPage runs loadCurrentPage
        // inline, and the reentrant lock is taken again without blocking. Three cases force a
        // download of this chapter: the first time a chapter with no valid next id is reached
        // (headerLoad), a stale or failed page 1 (needReload), or a next chapter with no cached
        // text (cacheEmpty).
        chapterLock.writeLock().lock();
        try {
        final String chapterId = chapterBean.getOid();
        String nextChapterId = chapterBean.getNid();
        boolean needReload = false;
        // needReload is called with true only here. isFailedWithContent also counts an item with
        // null values or no name as failed.
        if(GenderManager.getInstance().needReload(chapterBean,true) || isFailedWithContent(chapter)) {
            needReload = true;
        }
        boolean headerLoad = false;
        // isHeaderLoaded is set once and never cleared in this class, so this case fires at most
        // once per controller, and never in preview mode.
        if (GenderManager.getInstance().isInvalidChapterId(chapterBean.getNid()) &&
            !isHeaderLoaded && !isPreviewMode) {
            headerLoad = true;
            isHeaderLoaded = true;
        }
        boolean cacheEmpty = false;
        // A next id of "-1" is skipped. Stale page cache for an uncached next chapter is dropped
        // so that buildChaptersFromBean repaginates it.
        if(!"-1".equals(nextChapterId)) {
            String cache = GenderManager.getInstance().getChapterCache(novelId, nextChapterId);
            if(cache == null) {//缓存为空加载章节内容
                chapterSource.removePages(nextChapterId);//清除无效的页面缓存
                cacheEmpty = true;
            }
        }
        // needReload counts only when the selected item is page 1 of its chapter; on any other
        // page the splice branch below runs instead.
        if(headerLoad || (needReload && chapter.getReadPage() == 1) || cacheEmpty) {
            setScrollEnabled(true);
            showLoading();
            boolean result = false;
            try {
                result = ChapterSaver.downloadChapter(novelId,chapterId);
                // Set after the download so that the scroll made by the rebuild is not treated as
                // a new selection.
                suppressScrollCallback = true;//跳过下一次滑动回调
                if (result) {
                    if (headerLoad) {
                        try {
                            // In page modes 0 and 2, the chapter after this one is also downloaded
                            // before the rebuild.
                            if (GenderManager.getInstance().getPageMode() == 0 || GenderManager.getInstance().getPageMode() == 2) {
                                ChapterBean bean = findChapterById(chapterId);
                                if (bean != null && !"-1".equals(bean.getNid())) {
                                    ChapterSaver.downloadChapter(novelId, bean.getNid());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ChapterPagerController.this.jumpToPage(readPage);
                    } else {
                        // The next chapter, whose missing text started this reload, is fetched
                        // too, so that the rebuilt list ends with it and not with this chapter.
                        if (cacheEmpty) {
                            ChapterBean bean = findChapterById(chapterId);
                            if (bean != null && !GenderManager.getInstance().isInvalidChapterId(bean.getNid())) {
                                ChapterSaver.downloadChapter(novelId, bean.getNid());
                            }
                        }
                        // 100 tells jumpToPage to rebuild at page 0 while keeping
                        // isResumePosition. loadHorizontalChapters therefore lands on the first
                        // page of this chapter, or on its last page when the reader came back from
                        // the next chapter.
                        ChapterPagerController.this.jumpToPage(100);
                    }
                } else {
                    // On failure, an item already marked LOAD_FAILED only needs a redraw.
                    // Otherwise a fresh failed item goes in at postion: it replaces the item there
                    // if the current chapter lies within the nearby window, and is inserted if
                    // not.
                    if(isLoadFailed(chapter)) {
                        notifyAdapterChanged();
                    } else {
                        if (GenderManager.getInstance().needReload(chapterBean,false)) {//显示加载失败ITEM
                            final boolean nearby = isChapterNearby(this.chapterId);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (nearby) {//修正邻近位置
                                            chapterAdapter.remove(postion);
                                        }
                                        //显示加载失败
                                        chapterAdapter.insert(postion, createFailedChapter(chapterBean));
                                        chapterAdapter.notifyDataSetChanged();
                                        // In page mode 2, the page view is also redrawn from the
                                        // current item.
                                        if (GenderManager.getInstance().getPageMode() == 2) {
                                            scrollToCurrentPosition();
                                            updateCurrentChapter(recyclerPager.getCurrentPosition());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            ChapterPagerController.this.jumpToPage(readPage);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideLoading();
            setScrollEnabled(false);
        } else {//缓存拼接
            // Splice case: on the last page of a chapter, make sure the next chapter follows in
            // the list.
            if (chapter.getReadPage() == chapter.getAllPage()) {
                setScrollEnabled(true);
                //此刻获取下一章 为第一页
                try {
                    // At position 0 the list is rebuilt around readPage instead of being spliced,
                    // and the scroll this causes is suppressed.
                    if(postion == 0) {
                        suppressScrollCallback = true;
                        this.jumpToPage(readPage);
                        return;
                    }
                    // The item after this one decides the work. A failed or empty-content item is
                    // removed and replaced by the next chapter's pages or a placeholder. A null
                    // item means the next chapter is appended.
                    BookChapter nextChapter = (BookChapter) chapterAdapter.getItem(postion + 1);
                    if (nextChapter != null) {
                        if (isFailedWithContent(nextChapter)) {
                            chapterAdapter.remove(postion + 1);
                            ChapterBean nextBean = findChapterById(chapterBean.getNid());
                            if(nextBean != null) {
                                // A chapter that still needs reload becomes one placeholder
                                // through refreshPage: a failed item if the removed one was marked
                                // LOAD_FAILED, otherwise a values-null item.
                                if (GenderManager.getInstance().needReload(nextBean,false)) {
                                    //加载更多失败刷新
                                    if(isLoadFailed(nextChapter)) {
                                        chapterAdapter.refreshPage(createFailedChapter(nextBean));
                                    } else {
                                        chapterAdapter.refreshPage(createChapterFromBean(nextBean));
                                    }
                                } else {
                                    chapterAdapter.addAll(buildChaptersFromBean(nextBean));
                                }
                            }
                            ChapterPagerController.this.notifyAdapterChanged();
                        }
                    } else {
                        ChapterBean nextBean = findChapterById(chapterBean.getNid());
                        if(nextBean != null) {
                            if (!GenderManager.getInstance().needReload(nextBean,false)) {
                                chapterAdapter.addAll(buildChaptersFromBean(nextBean));
                            } else {
                                chapterAdapter.refreshPage(createChapterFromBean(nextBean));
                            }
                            ChapterPagerController.this.notifyAdapterChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setScrollEnabled(false);
            } else if(!((BookReadActivity)activity).isFirstPage() && recyclerPager.getCurrentPosition() == 0) {
                //在顶部时拼接上一章
                setScrollEnabled(true);
                // At position 0, when the activity reports that this is not the book's first page,
                // the previous chapter is prepended: its pages if they build, or one values-null
                // placeholder if it still needs reload.
                final List<BookChapter> chapters = new ArrayList<BookChapter>();
                ChapterBean preChapter = findChapterById(chapterBean.getPid());
                if(preChapter != null) {
                    if(!GenderManager.getInstance().isInvalidChapterId(preChapter.getOid())) {
                        if (!GenderManager.getInstance().needReload(preChapter, false)) {
                            chapters.addAll(buildChaptersFromBean(preChapter));
                        } else {
                            chapters.add(createChapterFromBean(preChapter));
                        }
                    }
                }
                // isLoading is raised before posting. The worker then sleeps in 100 ms steps until
                // the posted runnable clears it in its finally block, so the write lock is held
                // until the list change has been applied.
                isLoading = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(chapters.size() > 0){
                                chapterAdapter.addAllFirst(chapters);
                                chapterAdapter.notifyDataSetChanged();
                                suppressScrollCallback = true;
                                // Scrolling by the number of prepended items keeps the same page
                                // on screen. Example: with 6 pages prepended, the page that was at
                                // 0 is now at 6.
                                int position = chapters.size();
                                if(chapterAdapter.getDataSize() > position){
                                    recyclerPager.scrollToPosition(position);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            setScrollEnabled(false);
                            isLoading = false;
                        }
                    }
                });
                while (isLoading){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        } finally {
            chapterLock.writeLock().unlock();
        }
    }

    /**
     * 章节重载
     * @param chapterBean
     * @param postion
     */
    private synchronized void onChapterReloaded(final ChapterBean chapterBean, final int postion, final BookChapter chapter) {
        // Vertical-mode counterpart of onChapterSelected, without the write lock or the splice
        // branch. It downloads only in the first-load case, for a failed page 1 or for an uncached
        // next chapter, and otherwise does nothing; vertical mode grows the list through
        // onScrollToEnd and onScrollToStart.
        final String chapterId = chapterBean.getOid();
        boolean needReload = false;
        // Unlike onChapterSelected, GenderManager's needReload is not consulted here; only the
        // item's own content decides.
        if(isFailedWithContent(chapter)) {
            needReload = true;
        }
        boolean headerLoad = false;
        if (GenderManager.getInstance().isInvalidChapterId(chapterBean.getNid()) &&
            !isHeaderLoaded && !isPreviewMode) {
            headerLoad = true;
            isHeaderLoaded = true;
        }
        boolean cacheEmpty = false;
        String nextChapterId = chapterBean.getNid();
        if(!"-1".equals(nextChapterId)) {
            String cache = GenderManager.getInstance().getChapterCache(novelId, nextChapterId);
            if(cache == null) {//缓存为空加载章节内容
                chapterSource.removePages(nextChapterId);//清除无效的页面缓存
                cacheEmpty = true;
            }
        }
        if(headerLoad || (needReload && chapter.getReadPage() == 1) || cacheEmpty) {
            setScrollEnabled(true);
            showLoading();
            boolean result = false;
            try {
                result = ChapterSaver.downloadChapter(novelId,chapterId);
                suppressScrollCallback = true;//跳过下一次滑动回调
                if (result) {
                    if (headerLoad) {
                        ChapterPagerController.this.jumpToPage(readPage);
                    } else {
                        // Same sentinel as in onChapterSelected: rebuild at page 0 of this
                        // chapter, or at its last page when isResumePosition is set.
                        ChapterPagerController.this.jumpToPage(100);
                    }
                } else {
                    if(isLoadFailed(chapter)) {
                        notifyAdapterChanged();
                    } else {
                        if (chapterAdapter != null) {
                            if (GenderManager.getInstance().needReload(chapterBean, false)) {
                                final boolean nearby = isChapterNearby(ChapterPagerController.this.chapterId);
                                // The insert is posted before notifyAdapterChanged posts its
                                // refresh. Both go through the same handler, which runs posted
                                // work in order, so the refresh sees the inserted item.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (nearby) {//修正邻近位置
                                                chapterAdapter.remove(postion);
                                            }
                                            chapterAdapter.insert(postion, createFailedChapter(chapterBean));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                ChapterPagerController.this.notifyAdapterChanged();
                            } else {
                                ChapterPagerController.this.notifyAdapterChanged();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideLoading();
            setScrollEnabled(false);
        }
    }

    /**
     * 设置为预览模式
     */
    public void setPreviewMode(boolean isPreviewMode) {
        this.isPreviewMode = isPreviewMode;
    }

    /**
     * Any exception from the activity lookup, including the cast, is swallowed and gives null, so
     * callers only test for null.
     */
    private ChapterBean findChapterById(String chapterId) {
        ChapterBean chapter = null;
        try {
            chapter = ((BookReadActivity)activity).getChapter(chapterId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapter;
    }

    /**
     * 加载上一个章节
     */
    private void loadPreviousChapters(final boolean scroll) {
        // scroll is true when prevPage asks for the previous page and false when called from
        // onScrollToStart.
        if(skipNextRefresh) {
            skipNextRefresh = false;
        } else {
            setScrollEnabled(true);
            // chapterId is read on the calling thread. If it finds no chapter, the pager's scroll
            // flag is set back to false and nothing is loaded.
            final ChapterBean current = findChapterById(chapterId);
            if(current != null) {
                ThreadTaskDispatcher.getInstance().execute(new Runnable() {

                    @Override
                    public void run() {
                        chapterLock.writeLock().lock();
                        setScrollEnabled(true);
                        final List<BookChapter> chapters = new ArrayList<BookChapter>();
                        String preChapterId = current.getPid();
                        // The previous chapter is downloaded if it needs reload; a failed download
                        // shows a toast and leaves the list unchanged.
                        if(GenderManager.getInstance().isInvalidChapterId(preChapterId) == false) {
                            ChapterBean chapter = findChapterById(preChapterId);

                            if(null != chapter) {
                                boolean needReload = GenderManager.getInstance().needReload(chapter,false);
                                if(!needReload) {
                                    chapters.addAll(buildChaptersFromBean(chapter));
                                } else {
                                    showLoading();
                                    if(ChapterSaver.downloadChapter(novelId,preChapterId)) {
                                        chapters.addAll(buildChaptersFromBean(chapter));
                                    } else {
                                        showToast(ResourceUtils.getString(activity, R.string.tips_loadfaild_reload_txt));
                                    }
                                    hideLoading();
                                }
                            }
                        }
                        isLoading = true;
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    if(chapters.size() > 0){
                                        chapterAdapter.addAllFirst(chapters);
                                        chapterAdapter.notifyDataSetChanged();
                                        // Example: with 7 pages prepended and no scroll, the view
                                        // stays on the same page, now at 7. With scroll it moves
                                        // to 6, the last page of the prepended chapter.
                                        int position = chapters.size();
                                        if(scroll) {
                                            position--;
                                        }

                                        if(chapterAdapter.getDataSize() > position){
                                            recyclerPager.scrollToPosition(position);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    setScrollEnabled(false);
                                    isLoading = false;
                                }
                            }
                        });
                        while (isLoading){
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        chapterLock.writeLock().unlock();
                    }
                });
            } else {
                setScrollEnabled(false);
            }
        }
    }

    /**
     * 加载下一个章节
     */
    private void loadNextChapters(final boolean scroll) {
        // Appends the chapter after chapterId's chapter. If that next chapter has no valid next id
        // of its own and the first-load case has not happened, it is downloaded first and its bean
        // reread. A chapter that still needs reload is downloaded; on failure a toast is shown and
        // nothing is appended. With scroll, the pager then moves one item on, which is the first
        // appended page when the reader was on the list's last item.
        setScrollEnabled(true);
        final ChapterBean current = findChapterById(chapterId);
        if(current != null){
            ThreadTaskDispatcher.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    chapterLock.writeLock().lock();
                    setScrollEnabled(true);
                    final List<BookChapter> chapters = new ArrayList<BookChapter>();
                    String nextChapterId = current.getNid();
                    if(GenderManager.getInstance().isInvalidChapterId(nextChapterId) == false) {
                        ChapterBean chapter = findChapterById(nextChapterId);
                        if(null != chapter) {
                            boolean headerLoad = false;
                            if(GenderManager.getInstance().isInvalidChapterId(chapter.getNid()) && !isHeaderLoaded && !isPreviewMode) {
                                headerLoad = true;
                                isHeaderLoaded = true;
                            }
                            if(headerLoad) {
                                showLoading();
                                if(ChapterSaver.downloadChapter(novelId,nextChapterId)) {
                                    chapter = findChapterById(nextChapterId);
                                }
                                hideLoading();
                            }
                            boolean needReload = GenderManager.getInstance().needReload(chapter,false);
                            if (!needReload) {
                                chapters.addAll(buildChaptersFromBean(chapter));
                            } else {
                                showLoading();
                                if(ChapterSaver.downloadChapter(novelId,nextChapterId)) {
                                    chapters.addAll(buildChaptersFromBean(chapter));
                                } else {
                                    showToast(ResourceUtils.getString(activity, R.string.tips_loadfaild_reload_txt));
                                }
                                hideLoading();
                            }
                        }
                    }
                    isLoading = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(chapters.size() > 0){
                                    chapterAdapter.addAll(chapters);
                                    chapterAdapter.notifyDataSetChanged();
                                    if(scroll) {
                                        int position = recyclerPager.getCurrentPosition() + 1;
                                        if(chapterAdapter.getDataSize() > position) {
                                            recyclerPager.scrollToPosition(position);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                isLoading = false;
                                setScrollEnabled(false);
                            }
                        }
                    });
                    while (isLoading){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    chapterLock.writeLock().unlock();
                }
            });
        } else {
            setScrollEnabled(false);
        }
    }

    /**
     * Only the write side is used; loaders hold it while building and while waiting for the posted
     * list change. Because it is reentrant, onChapterSelected can call jumpToPage and reach
     * loadHorizontalChapters on the same thread.
     */
    private ReadWriteLock chapterLock = new ReentrantReadWriteLock();

    /**
     * 是否为加载失败的项
     * @param chapter
     * @return
     */
    private boolean isFailedWithContent(BookChapter chapter) {
        // Starts from true, so null values, an empty values list or an empty chapter name all
        // count as failed. Only a named chapter whose first value is not LOAD_FAILED counts as
        // loaded. A null chapter throws inside the try and yields false.
        boolean needReload = true;
        try {
            if (chapter.getValues() != null
                    && !TextUtils.isEmpty(chapter.getChapterName())
                    && chapter.getValues().size() > 0) {
                needReload = chapter.getValues().get(0).equals("LOAD_FAILED");
            }
        } catch (Exception e) {
            needReload = false;
            e.printStackTrace();
        }
        return needReload;
    }

    /**
     * Stricter than isFailedWithContent: true only when the first value is exactly the LOAD_FAILED
     * marker. A values-null placeholder therefore does not count, and a null chapter gives false.
     */
    public boolean isLoadFailed(BookChapter chapter) {
        boolean failed = false;
        try {
            if (chapter.getValues() != null &&
                    chapter.getValues().size() > 0 &&
                    chapter.getValues().get(0).equals("LOAD_FAILED")) {
                failed = true;
            }
        } catch (Exception e) {
            failed = false;
            e.printStackTrace();
        }
        return failed;
    }

    /**
     * 是否为附近的章节
     * @return
     */
    private synchronized boolean isChapterNearby(String chapterId) {
        // Checks positions from two before the current one up to one after it, because the loop
        // stops short of end. Example: current position 5 tests 3, 4, 5 and 6. An exception from
        // any lookup only skips that position.
        int start = recyclerPager.getCurrentPosition() - 2;
        int end = recyclerPager.getCurrentPosition() + 2;
        for(int i=start;i < end; i ++) {
            try {
                BookChapter ct = (BookChapter) chapterAdapter.getItem(i);

                if(chapterId.equals(ct.getChapterId())) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 绑定数据
     */
    private void bindAdapterClicks() {
        // The error item's reload button hands off to the activity. Closing the in-content ad sets
        // AdConfigManager's insertRectDisabled flag and posts a full adapter refresh.
        if(chapterAdapter != null) {
            chapterAdapter.setViewClickListener(R.id.item_read_error_reload_bt, new LoadMoreAdapter.ViewClickListener() {
                @Override
                public void onViewClick(View v, View holderView, Integer position) {
                    try {
                        ((BookReadActivity)activity).reloadCurrentChapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            chapterAdapter.setViewClickListener(R.id.adview_close_bt, new LoadMoreAdapter.ViewClickListener() {
                @Override
                public void onViewClick(View v, View holderView, Integer position) {
                    try {
                        AdConfigManager.getInstance().insertRectDisabled = true;
                        notifyAdapterChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 阅读跳转到指定的章节和位置
     * @param readPage
     * @return
     */
    public void jumpToPage(int readPage) {
        // 100 is a sentinel: it becomes page 0 and keeps isResumePosition, while any other page
        // clears that flag. Example: jumpToPage(100) rebuilds at the chapter start, or at its end
        // after a step back from the next chapter; jumpToPage(3) rebuilds at page 3. The rebuild
        // never runs on the main looper, because the loaders block while waiting for their posted
        // runnable.
        if(100 == readPage) {
            readPage = 0;
        } else {
            isResumePosition = false;
        }
        this.readPage = readPage;
        if(Looper.myLooper() == Looper.getMainLooper()) {
            ThreadTaskDispatcher.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadCurrentPage();
                }
            });
        } else {
            loadCurrentPage();
        }
    }

    private void showLoading() {
        try {
            ((BookReadActivity)activity).showLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {
        try {
            ((BookReadActivity)activity).hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the refresh, so callers on any thread can use it. An empty adapter is not notified.
     */
    public synchronized void notifyAdapterChanged() {
        if(null != mainHandler) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(chapterAdapter != null) {
                            if(chapterAdapter.getDataSize() > 0) {
                                chapterAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Rebinds the item at the pager's current position through the adapter's refreshPage, on the
     * handler's thread.
     */
    public void refreshCurrentChapter() {
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int position = recyclerPager.getCurrentPosition();
                        if(position >= 0 && position < chapterAdapter.getDataSize()) {
                            BookChapter chapter = (BookChapter) chapterAdapter.getItem(position);
                            chapterAdapter.refreshPage(chapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 加载当前页面
     */
    private void loadCurrentPage() {
        // The pager type decides which builder runs; both rebuild the whole list from chapterId
        // and readPage.
        if(recyclerPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal) {
            loadHorizontalChapters();
        } else {
            loadVerticalChapters();
        }
    }

    /**
     * Rebuilds the list as previous chapter, current chapter and next chapter, then scrolls to
     * readPage within the current one. chapterPage counts the items before the current chapter so
     * that the page number can be turned into a list position. Runs with the write lock and waits
     * for the posted swap, so it must not run on the handler's thread; jumpToPage arranges that.
     */
    private synchronized void loadHorizontalChapters() {
        chapterLock.writeLock().lock();
        setScrollEnabled(true);
        showLoading();
        final List<BookChapter> chapters = new ArrayList<BookChapter>();

        final ChapterBean chapterBean = findChapterById(chapterId);
        boolean needReload = GenderManager.getInstance().needReload(chapterBean,false);

        // The current chapter is downloaded when stale, except in preview mode. Reaching a chapter
        // with no valid next id this way also counts as the first-load case.
        if (needReload && !isPreviewMode) {
            ChapterSaver.downloadChapter(novelId,chapterId);
            final ChapterBean headChapter = findChapterById(chapterId);
            if(headChapter != null && GenderManager.getInstance().isInvalidChapterId(headChapter.getNid())) {
                isHeaderLoaded = true;
            }
        }
        //初始化缓存章节
        ChapterBean currentChapter = findChapterById(chapterId);
        int chapterPage = 0;
        if(currentChapter != null) {
            boolean preLoaded = false;
            // The previous chapter adds its pages, or one values-null placeholder when no page
            // builds; bindChapterContent shows that placeholder as a load error.
            if(GenderManager.getInstance().isInvalidChapterId(currentChapter.getPid()) == false) {
                ChapterBean prev = findChapterById(currentChapter.getPid());
                if (prev != null) {
                    List<BookChapter> lastChapter = buildChaptersFromBean(prev);
                    preLoaded = lastChapter != null & lastChapter.size() > 0;
                    if(preLoaded) {
                        chapters.addAll(lastChapter);
                    } else {
                        chapters.add(createChapterFromBean(prev));
                    }
                    chapterPage = chapters.size();
                }
            }

            //加载当前章节
            if (GenderManager.getInstance().needReload(currentChapter,false)) {
                //重载失败显示
                BookChapter failedChapter = createFailedChapter(currentChapter);
                chapters.add(failedChapter);
            } else {
                List<BookChapter> results = buildChaptersFromBean(currentChapter);
                if (results != null && results.size() > 0) {
                    // readPage is clamped to the chapter's page count. Example: readPage 12 with 9
                    // pages gives 12 - (12 - 9) = 9, the last page.
                    if(results.size() < readPage) {
                        readPage -= (readPage - results.size());
                    }
                    chapters.addAll(results);
                }
            }

            // After a step back from the next chapter, chapterPage points at the current chapter's
            // last page, taken before the next chapter is appended.
            if(isResumePosition) {
                chapterPage = chapters.size() - 1;
            }

            //加载下一章
            if (GenderManager.getInstance().isInvalidChapterId(currentChapter.getNid()) == false) {
                ChapterBean nextChapter = findChapterById(currentChapter.getNid());
                if (nextChapter != null) {
                    List<BookChapter> lastChapter = buildChaptersFromBean(nextChapter);
                    preLoaded = lastChapter != null & lastChapter.size() > 0;
                    if(preLoaded) {
                        chapters.addAll(lastChapter);
                    }
                }
            }
        } else {
            // With no bean for chapterId, the list holds one failed item built from the field
            // chapterId and an empty name.
            readPage = 0;
            chapters.add(createFailedChapter(currentChapter));
        }

        //页码从1开始，列表位置从0开始
        final int jumpTo = chapterPage + (readPage > 0 ? readPage - 1 : readPage);

        // Example for jumpTo: a 5-page previous chapter and readPage 3 give 5 + 2 = 7. readPage 0
        // gives 5, the first page of the current chapter. With isResumePosition and 8 current
        // pages, chapterPage is 12 and jumpTo is 12, that chapter's last page.
        isLoading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The adapter is cleared, refilled and reattached inside one posted runnable,
                    // so these steps happen together on the handler's thread.
                    chapterAdapter.clear();
                    chapterAdapter.addAll(chapters);
                    recyclerPager.setAdapter(chapterAdapter);
                    if(chapterAdapter.getDataSize() > jumpTo) {
                        recyclerPager.scrollToPosition(jumpTo);
                    }
                    // Page mode 2 also refreshes PageView's current item.
                    if(GenderManager.getInstance().getPageMode() == 2) {
                        updateCurrentChapter(jumpTo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isLoading = false;
                    hideLoading();
                    setScrollEnabled(false);
                    // After the swap, each flag that is set triggers its activity callback.
                    // hideLoading and the scroll flag are reset even if the swap threw.
                    if (hasPrevOverlay) {
                        try {
                            ((BookReadActivity) activity).onPageModeReloaded();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (hasNextOverlay) {
                        try {
                            ((BookReadActivity) activity).restartScrollRead();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (ignoreRecordPosition) {
                        try {
                            ((BookReadActivity) activity).showPageViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        while (isLoading){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        chapterLock.writeLock().unlock();
    }

    /**
     * Same layout and position math as loadHorizontalChapters. Here the previous and next chapters
     * are included only when they need no reload, no placeholder is added for them, and neither
     * the first-load flag nor the page mode 2 redraw is touched.
     */
    private synchronized void loadVerticalChapters() {
        chapterLock.writeLock().lock();
        setScrollEnabled(true);
        showLoading();
        final List<BookChapter> chapters = new ArrayList<BookChapter>();

        final ChapterBean chapterBean = findChapterById(chapterId);
        boolean needReload = GenderManager.getInstance().needReload(chapterBean,false);

        if (needReload && !isPreviewMode) {
            ChapterSaver.downloadChapter(novelId,chapterId);
        }
        //初始化缓存章节
        ChapterBean currentChapter = findChapterById(chapterId);
        int chapterPage = 0;
        if(currentChapter != null) {
            if (GenderManager.getInstance().isInvalidChapterId(currentChapter.getPid()) == false) {
                ChapterBean prev = findChapterById(currentChapter.getPid());
                if (GenderManager.getInstance().needReload(prev,false) == false) {
                    chapters.addAll(buildChaptersFromBean(prev));
                    chapterPage = chapters.size();
                }
            }

            //加载当前章节
            if (GenderManager.getInstance().needReload(currentChapter,false) == true) {
                //重载失败显示
                BookChapter failedChapter = createFailedChapter(currentChapter);
                chapters.add(failedChapter);
            } else {
                List<BookChapter> results = buildChaptersFromBean(currentChapter);
                // Same page clamp as in the horizontal builder.
                if(results.size() < readPage) {
                    readPage -= (readPage - results.size());
                }
                chapters.addAll(results);
            }

            if(isResumePosition) {
                chapterPage = chapters.size() - 1;
            }

            //加载下一章
            if (GenderManager.getInstance().isInvalidChapterId(currentChapter.getNid()) == false) {
                ChapterBean nextChapter = findChapterById(currentChapter.getNid());
                if (GenderManager.getInstance().needReload(nextChapter,false) == false) {
                    chapters.addAll(buildChaptersFromBean(nextChapter));
                }
            }
        } else {
            readPage = 0;
            chapters.add(createFailedChapter(currentChapter));
        }

        //页码从1开始，列表位置从0开始
        final int jumpTo = chapterPage + (readPage > 0 ? readPage - 1 : readPage);

        isLoading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    chapterAdapter.clear();
                    chapterAdapter.addAll(chapters);
                    recyclerPager.setAdapter(chapterAdapter);
                    if(chapterAdapter.getDataSize() > jumpTo) {
                        recyclerPager.scrollToPosition(jumpTo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isLoading = false;
                    hideLoading();
                    setScrollEnabled(false);
                    if (hasPrevOverlay) {
                        try {
                            ((BookReadActivity) activity).onPageModeReloaded();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (hasNextOverlay) {
                        try {
                            ((BookReadActivity) activity).restartScrollRead();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (ignoreRecordPosition) {
                        try {
                            ((BookReadActivity) activity).showPageViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        while (isLoading){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        chapterLock.writeLock().unlock();
    }

    /**
     * 重新加载章节
     */
    public void reloadChapters() {
        // Clears every cached pagination before rebuilding, so each chapter in the new list is
        // repaginated with the current content size. Runs on a worker, and jumpToPage then builds
        // inline unless that worker is on the main looper.
        ThreadTaskDispatcher.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                setScrollEnabled(true);
                try {
                    showLoading();
                    refreshSource();
                    jumpToPage(readPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 是否允许页面滚动
     * @return
     */
    public boolean isPageScrollable(){
        return recyclerPager.isScrollEnabled();
    }

    /**
     * The loaders set this to true when they start and to false when their posted change ends.
     */
    public void setScrollEnabled(boolean enabled) {
        recyclerPager.setScrollEnabled(enabled);
    }

    /**
     * 滚到当前位置
     */
    public void scrollToCurrentPosition() {
        recyclerPager.scrollToPosition(recyclerPager.getCurrentPosition());
    }

    /**
     * Turns a chapter's cached pages into one BookChapter per page. When ChapterPager has no
     * pages, or its first page is empty, the chapter is paginated first. Blank pages are then
     * dropped, so page numbers and allPage count only non-empty pages. Example: pages [a, empty,
     * b] give two items with readPage 1 and 2 and allPage 2. A null page list gives one
     * values-null placeholder; a null or nameless bean gives an empty list.
     */
    private List<BookChapter> buildChaptersFromBean(ChapterBean bean) {
        List<BookChapter> pages = new ArrayList<BookChapter>();
        if (bean == null || TextUtils.isEmpty(bean.getName())) {
            return pages;
        }
        if (bean != null && !TextUtils.isEmpty(bean.getName())) {
            String chapterId = bean.getOid();
            String chapterName = bean.getName();

            List<Vector> testData = chapterSource.getPages(chapterId);
            boolean repate = false;
            if(testData == null || testData.size() == 0) {
                repate = true;
            } else {
                Vector test = testData.get(0);
                if(test == null || test.size() == 0) {
                    repate = true;
                }
            }
            if(repate) {
                try {
                    // Paginates with the controller's current readPage, so that field keeps its
                    // value.
                    loadChapterWithPage(
                            bean.getNovelId(),
                            chapterId, chapterName, readPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            List<Vector> lines = chapterSource.getPages(chapterId);
            if (lines != null) {
                List<Vector> list = new ArrayList<Vector>();
                for(Vector item1 : lines) {
                    if(item1 != null && item1.size() > 0){
                        list.add(item1);
                    }
                }
                int allPage = list.size();
                int current = 1;
                for (Vector each : list) {
                    BookChapter chapter = new BookChapter();
                    chapter.setNovelid(bean.getNovelId());
                    chapter.setChapterId(chapterId);
                    chapter.setChapterName(chapterName);
                    chapter.setUrl(bean.getUrl());
                    chapter.setValues(each);
                    chapter.setAllPage(allPage);
                    chapter.setReadPage(current);
                    pages.add(chapter);
                    current++;
                }
            } else {
                BookChapter chapter = createChapterFromBean(bean);
                pages.add(chapter);
            }
        }
        return pages;
    }

    /**
     * A single-page placeholder with null values. isFailedWithContent treats it as failed,
     * isLoadFailed does not, and bindChapterContent shows the load error for it.
     */
    private BookChapter createChapterFromBean(ChapterBean chapterBean) {
        BookChapter chapter = new BookChapter();
        chapter.setNovelid(novelId);
        chapter.setChapterId(chapterBean.getOid());
        chapter.setChapterName(chapterBean.getName());
        chapter.setValues(null);
        chapter.setAllPage(1);
        chapter.setReadPage(1);
        return chapter;
    }

    /**
     * isLoadFailed, scrollToNextPage and bindChapterContent look for the LOAD_FAILED marker as the
     * first value. With a null bean, the item takes the field chapterId and an empty name.
     */
    private BookChapter createFailedChapter(ChapterBean chapterBean) {
        BookChapter chapter;
        chapter = new BookChapter();
        chapter.setNovelid(novelId);
        chapter.setChapterId(chapterBean != null ? chapterBean.getOid() : chapterId);
        chapter.setChapterName(chapterBean != null ? chapterBean.getName() : "");
        Vector<String> values = new Vector<String>();
        values.add("LOAD_FAILED");
        chapter.setValues(values);
        chapter.setAllPage(1);
        chapter.setReadPage(1);
        return chapter;
    }

    public void nextPage() {
        goNext(false);
    }

    /**
     * 向下滚动本体到下一页
     */
    public void goNext(boolean isUsual) {
        // On the list's last item, this either opens the end screen, when the activity reports the
        // last page, or appends the next chapter and steps onto it. Otherwise it moves one item
        // on, smoothly when isUsual is true.
        try {
            int currentPosition = recyclerPager.getCurrentPosition();
            if (currentPosition == chapterAdapter.getDataSize() - 1) {//当前为最后一页（ITEM章节），加载下一页
                if (((BookReadActivity) activity).isLastPage(true)) {
                    ((BookReadActivity) activity).openReadEnd();
                } else {
                    loadNextChapters(true);
                }
            } else {
                if(isUsual) {
                    recyclerPager.smoothScrollToPosition(currentPosition+1);
                } else {
                    recyclerPager.scrollToPosition(currentPosition+1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向上滚动本体到上一页
     */
    public void prevPage() {
        // Before the list's first item, the previous chapter is prepended and the view lands on
        // its last page, unless the activity reports the book's first page.
        try {
            int currentPosition = recyclerPager.getCurrentPosition();
            if (currentPosition > 0) {//未到头部时退到上一页
                recyclerPager.scrollToPosition(currentPosition - 1);
            } else if (!((BookReadActivity) activity).isFirstPage()) {
                loadPreviousChapters(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the previous chapter's first page. The background run first searches backward from
     * the current position for page 1 of the previous chapter and jumps there if found. Otherwise
     * it prepends the previous chapter, points chapterId and the activity at it with page 0, and
     * scrolls to position 0. Nothing happens when the current chapter has no valid previous id.
     */
    public void prependPreviousChapter() {//滚到顶部在左划拼接前章节
        if(chapterAdapter != null) {
            final int position = recyclerPager.getCurrentPosition();
            if (position >= 0 && position < chapterAdapter.getDataSize()) {
                final BookChapter selectedChapter = (BookChapter) chapterAdapter.getItem(position);
                if(selectedChapter != null) {
                    ThreadTaskDispatcher.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            chapterLock.writeLock().lock();
                            setScrollEnabled(true);
                            final List<BookChapter> chapters = new ArrayList<BookChapter>();
                            String waitName = selectedChapter.getChapterId();
                            int num = recyclerPager.getCurrentPosition();
                            final ChapterBean bean = findChapterById(waitName);
                            if(bean != null) {
                                boolean alreadyLoad = GenderManager.getInstance().isInvalidChapterId(bean.getPid());
                                if(!alreadyLoad) {
                                    //跳转定位
                                    while (num >= 0) {
                                        try {
                                            BookChapter ch = (BookChapter) chapterAdapter.getItem(num);
                                            if(ch.getChapterId().equals(bean.getPid()) && ch.getReadPage() == 1) {
                                                final int in = num;
                                                mainHandler.post(new Runnable(){
                                                    public void run() {
                                                        recyclerPager.scrollToPosition(in);
                                                        updateCurrentChapter(in);
                                                        setScrollEnabled(false);
                                                    }
                                                });
                                                // Returning here skips the release at the end of
                                                // run, so the lock is released first.
                                                chapterLock.writeLock().unlock();
                                                return;
                                            }
                                            num --;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                    final ChapterBean chapter = findChapterById(bean.getPid());
                                    if(null != chapter) {
                                        // chapterId and readPage change on the worker before the
                                        // list change is posted; page 0 here means the start of
                                        // the chapter.
                                        chapterId = chapter.getOid();
                                        readPage = 0;
                                        if(recyclerPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal){
                                            if (!GenderManager.getInstance().needReload(chapter,false)) {
                                                chapters.addAll(buildChaptersFromBean(chapter));
                                            } else {
                                                chapters.add(createChapterFromBean(chapter));
                                            }
                                        } else {
                                            if (!GenderManager.getInstance().needReload(chapter,false)) {
                                                chapters.addAll(buildChaptersFromBean(chapter));
                                            } else {
                                                chapters.add(createChapterFromBean(chapter));
                                            }
                                        }
                                        ((BookReadActivity)activity).setChapter(chapterId,chapter.getName(),readPage);
                                    }
                                }
                            }
                            isLoading = true;
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    try {
                                        if(chapters.size() > 0){
                                            chapterAdapter.addAllFirst(chapters);
                                            chapterAdapter.notifyDataSetChanged();
                                            recyclerPager.scrollToPosition(0);
                                            updateCurrentChapter(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        isLoading = false;
                                        setScrollEnabled(false);
                                    }
                                }
                            });
                            while (isLoading){
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            chapterLock.writeLock().unlock();
                        }
                    });
                }
            }
        }
    }

    /**
     * Moves to the next chapter. It scans forward from the current position for any item of the
     * next chapter and jumps to the first one found. Otherwise it appends the next chapter, points
     * chapterId and the activity at it with page 0, and scrolls to the first appended item.
     */
    public void appendNextChapter() {//拼接下一章节
        if(chapterAdapter != null) {
            final int position = recyclerPager.getCurrentPosition();
            if (position >= 0 && position < chapterAdapter.getDataSize()) {
                final BookChapter selectedChapter = (BookChapter) chapterAdapter.getItem(position);
                if(selectedChapter != null) {
                    ThreadTaskDispatcher.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            chapterLock.writeLock().lock();
                            setScrollEnabled(true);
                            final List<BookChapter> chapters = new ArrayList<BookChapter>();
                            // The scan covers allPage + 2 positions from the current one, which is
                            // enough to pass the rest of the current chapter. Example: a 10-page
                            // chapter, read on any page, checks 12 positions.
                            int lastPosition = selectedChapter.getAllPage() + 2;
                            String waitName = selectedChapter.getChapterId();
                            final ChapterBean bean = findChapterById(waitName);
                            if(bean != null) {
                                boolean alreadyLoad = GenderManager.getInstance().isInvalidChapterId(bean.getNid());
                                if(!alreadyLoad) {
                                    //跳转定位
                                    for(int i=0; i < lastPosition; i++) {
                                        try {
                                            final int in = recyclerPager.getCurrentPosition() + i;
                                            if(in  > chapterAdapter.getDataSize()) {//防止超出范围
                                                continue;
                                            }
                                            BookChapter next = (BookChapter) chapterAdapter.getItem(in);
                                            if(next.getChapterId().equals(bean.getNid())) {
                                                mainHandler.post(new Runnable(){
                                                    public void run() {
                                                        recyclerPager.scrollToPosition(in);
                                                        updateCurrentChapter(in);
                                                        setScrollEnabled(false);
                                                    }
                                                });
                                                // Returning here skips the release at the end of
                                                // run, so the lock is released first.
                                                chapterLock.writeLock().unlock();
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }

                                    final ChapterBean chapter = findChapterById(bean.getNid());
                                    if(null != chapter) {
                                        chapterId = chapter.getOid();
                                        readPage = 0;
                                        if(recyclerPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal){
                                            if (!GenderManager.getInstance().needReload(chapter,false)) {
                                                chapters.addAll(buildChaptersFromBean(chapter));
                                            } else {
                                                chapters.add(createChapterFromBean(chapter));
                                            }
                                        } else {
                                            if (!GenderManager.getInstance().needReload(chapter,false)) {
                                                chapters.addAll(buildChaptersFromBean(chapter));
                                            } else {
                                                chapters.add(createChapterFromBean(chapter));
                                            }
                                        }
                                        ((BookReadActivity)activity).setChapter(chapterId,chapter.getName(),readPage);
                                    }
                                }
                            }
                            isLoading = true;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(chapters.size() > 0){
                                            chapterAdapter.addAll(chapters);
                                            chapterAdapter.notifyDataSetChanged();
                                            // The first appended item sits at the old size.
                                            // Example: 12 items plus 8 appended gives 20 - 8 = 12.
                                            int position = chapterAdapter.getDataSize() - chapters.size();
                                            if(chapterAdapter.getDataSize() > position){
                                                recyclerPager.scrollToPosition(position);
                                                updateCurrentChapter(position);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        isLoading = false;
                                        setScrollEnabled(false);
                                    }
                                }
                            });
                            while (isLoading){
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            chapterLock.writeLock().unlock();
                        }
                    });
                }
            }
        }
    }

    /**
     * 刷新数据源，清理分页缓存
     */
    public void refreshSource() {
        // Drops every cached pagination; the next buildChaptersFromBean call repaginates each
        // chapter.
        chapterSource.clearAll();
    }

    /**
     * 当前章节无内容或加载失败时重新加载
     */
    public synchronized void retryIfEmpty() {
        // Rebuilds at readPage when the current item's chapter bean reports no content or the item
        // itself counts as failed. A chapter id unknown to the activity throws on isHasContent and
        // is caught, so nothing is rebuilt in that case.
        try {
            int currentPosition = recyclerPager.getCurrentPosition();
            if (currentPosition >= 0 && currentPosition < chapterAdapter.getDataSize()) {
                BookChapter chapter = (BookChapter) chapterAdapter.getItem(currentPosition);
                if((chapter != null && !findChapterById(chapter.getChapterId()).isHasContent())
                        || isFailedWithContent(chapter)) {
                    jumpToPage(readPage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the toast, because loaders call this from worker threads.
     */
    private void showToast(final String message) {
        if(null != mainHandler) {
            mainHandler.post(new Runnable(){
                public void run() {
                    try {
                        ToastUtils2.show(activity, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /** 关闭插页广告并刷新当前页 */
    private View.OnClickListener contentClickListener = new SafeClickListener() {

        @Override
        protected void onSafeClick(View v) {
            try {
                AdConfigManager.getInstance().insertRectDisabled = true;
                updateCurrentChapter(recyclerPager.getCurrentPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Attached to the error item's reload button by showLoadError; the cast requires the context
     * to be a BookReadActivity.
     */
    private SafeClickListener reloadClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            ((BookReadActivity) activity).reloadCurrentChapter();
        }
    };

    /**
     * Thresholds on the content height reported to the end-of-chapter listener in
     * bindChapterContent: above the max, a pay view or text link ad; between min and max, only a
     * text link ad; otherwise the ad area is hidden.
     */
    private static final int minAdHeight = DensityUtils.dp2px(60.0F);
    private static final int maxAdHeight = DensityUtils.dp2px(160.0F);

    /**
     * Banner height, read once in initScreenMetrics; in fullscreen slide mode it is added below
     * the page footer.
     */
    private int adBottomMargin;
    /**
     * Set by setPageView. updateCurrentChapter, refreshPage, scrollToNextPage and scrollToPrevPage
     * use it without a null check, so it must be set before page-flip use.
     */
    private PageView pageView;

    public void loadChapter(String novelId,String chapterId,String chapterName) {
        loadChapterWithPage(novelId, chapterId, chapterName, readPage);
    }

    /**
     * Sets the controller's readPage as a side effect, looks up an empty chapter name through
     * GenderManager, and paginates into ChapterPager with the current content size. Failures are
     * only logged.
     */
    public void loadChapterWithPage(String novelId,String chapterId,String chapterName,int readPage) {
        try {
            this.readPage = readPage;
            if(TextUtils.isEmpty(chapterName)) {
                chapterName = GenderManager.getInstance().getChapterName(novelId,chapterId);
            }
            chapterSource.paginate(novelId, chapterId, chapterName, contentWidth, contentHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载章节并分页, 供翻到时直接使用
     */
    public void downloadChapter(String novelId,String chapterId,String chapterName) {
        // The old pages are dropped and the chapter repaginated only after a successful download,
        // so a failure keeps any pages already cached.
        if(ChapterSaver.downloadChapter(novelId,chapterId)) {
            chapterSource.removePages(chapterId);
            loadChapter(novelId,chapterId,chapterName);
        }
    }

    /**
     * page is passed straight to ChapterPager.
     */
    public String getChapterText(String chapterId,int page) {
        return chapterSource.getPageTextAll(chapterId, page);
    }

    public void releaseAds() {
        if(chapterAdapter != null) {
            chapterAdapter.releaseAds();
        }
    }

    public void setPageView(PageView pageView) {
        this.pageView = pageView;
    }

    /**
     * 无动画时更新当前章节信息 更新ITEM
     * @param currentPosition
     */
    public void updateCurrentChapter(final int currentPosition) {
        // Used when the pager moves without a page-turn animation: the item at the position
        // becomes currentChapter and PageView redraws it. Out-of-range positions are ignored.
        try {
            if (currentPosition >= 0 && currentPosition < chapterAdapter.getDataSize()) {
                currentChapter = (BookChapter) chapterAdapter.getItem(currentPosition);
                pageView.drawCurrentPage(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新绘制页面
     */
    public void refreshPage(View view, boolean filp) {
        // During a flip, the view keeps its binding and is only invalidated; otherwise
        // currentChapter is bound into the view first.
        if(!filp) {
            bindChapterContent(view, currentChapter);
        }
        pageView.invalidate();
    }

    public void clearPageView(){
        if(pageView != null) {
            pageView.resetPage();
        }
    }

    /**
     * 绑定正文内容
     */
    private void bindChapterContent(View view, BookChapter bookChapter) {
        // Fills one page view from a page item: the chapter title, the text, the page-number
        // footer, the end-of-chapter ad area and the load-error layout. PageView is reset first,
        // and a null item stops there.
        clearPageView();
        if(bookChapter == null) {
            return;
        }
        String chapterName = bookChapter.getChapterName();
        BookTitleTextView titleChapterName = (BookTitleTextView)view.findViewById(R.id.book_read_chapter_name_txt);
        titleChapterName.setText(chapterName);
        final LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.item_read_adview_layout);

        // The ad area is shown only on the last page of a chapter longer than one page, and only
        // then does the content view get the listener that fills it.
        boolean isTxtAd = isChapterEnd(bookChapter);
        if (isTxtAd) {
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.GONE);
        }
        ReadListAdapter.ChapterScrollListener listener = new ReadListAdapter.ChapterScrollListener() {
            @Override
            public void onChapterVisible(float chapterHight, float contentHight, BookChapter chapter) {
                try {
                    if (adLayout != null) {
                        adLayout.removeAllViews();

                        // Above maxAdHeight, the pay view is used when the insert switch is on, or
                        // else a text link when that switch is on. Strictly between the two
                        // thresholds, only a text link is shown. At or below minAdHeight, or
                        // exactly at maxAdHeight, the area is hidden.
                        if (contentHight > maxAdHeight) {
                            if (AdConfigManager.getInstance().isInsertAdSwitchOn()) {
                                ReadPayView.getInstance().showPayView(adLayout, (AppCompatActivity) activity, null, chapter, chapterHight, contentHight);
                            } else if (AdConfigManager.getInstance().isTextLinkAdSwitchOn()) {
                                PayTextAdManager.getInstance().showPayText(adLayout, (AppCompatActivity) activity, null, chapter,contentHight);
                            }
                        } else {
                            boolean isShowTextAd = minAdHeight < contentHight & contentHight < maxAdHeight;
                            if (isShowTextAd) {
                                if (AdConfigManager.getInstance().isTextLinkAdSwitchOn()) {
                                    PayTextAdManager.getInstance().showPayText(adLayout, (AppCompatActivity) activity, null, chapter,contentHight);
                                }
                            } else {
                                adLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        BookContentTextView content = (BookContentTextView)view.findViewById(R.id.item_read_content_view);
        content.setVisibility(View.VISIBLE);
        content.setContent(bookChapter, chapterName, isTxtAd ? listener : null);
        BookPageTextView pageTextView = (BookPageTextView)view.findViewById(R.id.book_read_slide_page_txt);
        pageTextView.setPageInfo(bookChapter.getReadPage(), bookChapter.getAllPage());

        // Fullscreen slide makes the footer adBottomMargin taller and pads its bottom by the same
        // amount, keeping the page number above that space. Example: with adBottomMargin 150 and
        // paddingVertical 90, the footer is 240 px high with 150 px of bottom padding.
        if (fullscreenSlide) {
            pageTextView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            adBottomMargin + paddingVertical));
            pageTextView.setPadding(
                    paddingHorizontal,
                    0,
                    paddingHorizontal,
                    adBottomMargin);
        } else {
            pageTextView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            paddingVertical));
            pageTextView.setPadding(
                    paddingHorizontal,
                    0,
                    paddingHorizontal,
                    0);
        }
        // The error layout is hidden first, then shown again for null values or a LOAD_FAILED
        // first value. An empty values list throws on get(0) and is caught, so the error stays
        // hidden.
        LinearLayout contentError = null;
        try {
            contentError = (LinearLayout) view.findViewById(R.id.item_read_error_layout);
            contentError.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(bookChapter.getValues() == null) {
                showLoadError(contentError, view);
            } else {
                String first = bookChapter.getValues().get(0).toString();
                boolean failed = false;
                if("LOAD_FAILED".equals(first)) {
                    failed = true;
                }
                if(failed) {
                    showLoadError(contentError, view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示加载错误
     * @param contentError
     * @param view
     */
    private void showLoadError(LinearLayout contentError, View view) {
        // Fills the tips and reload-button text from resources and wires the button to
        // reloadClickListener; a null contentError throws and is only logged.
        try {
            contentError.setVisibility(View.VISIBLE);
            TextView tips = (TextView)view.findViewById(R.id.item_read_error_tips_txt);
            tips.setText(ResourceUtils.getString(activity, R.string.tips_load_faild_txt));
            TextView reload = (TextView)view.findViewById(R.id.item_read_error_reload_bt);
            reload.setText(ResourceUtils.getString(activity, R.string.tips_reload_txt));
            reload.setOnClickListener(reloadClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BookChapter getChapterAt(int index) {
        return (BookChapter) chapterAdapter.getItem(index);
    }

    /**
     * @return 下一页是否存在
     */
    public synchronized boolean scrollToNextPage() {
        // Steps the flip view one item on. It returns false while isLoadingNext is set, past the
        // list size, at the book's end, on a LOAD_FAILED item, or when a next-chapter load starts,
        // and true otherwise. At a chapter's last page with no following item, it starts
        // loadNextChapters with scroll. It then posts an update of currentChapter to the next
        // index, which clears isLoadingNext once it runs.
        if(isLoadingNext) return false;
        try {
            final int nextIndex = recyclerPager.getCurrentPosition() + 1;
            if (nextIndex > chapterAdapter.getDataSize()) {
                return false;
            }
            BookChapter nextChapter = (BookChapter) chapterAdapter.getItem(nextIndex);
            if (nextChapter == null) {//加载更多数据及加载失败
                if (((BookReadActivity) activity).isLastPage(true)) {
                    ((BookReadActivity) activity).openReadEnd();
                    return false;
                }
                final BookChapter current = (BookChapter) chapterAdapter.getItem(recyclerPager.getCurrentPosition());
                if(current != null){
                    // A single-page item, or the last page of its chapter, starts the next chapter
                    // load; an item marked LOAD_FAILED does not.
                    boolean loadAnother = false;
                    if(current.getAllPage() == 1) {
                        loadAnother = true;
                    } else if(current.getReadPage() == current.getAllPage()){
                        loadAnother = true;
                    }
                    if(loadAnother == true){
                        if (current.getValues() != null
                                && "LOAD_FAILED".equals(current.getValues().get(0).toString())) {
                            return false;
                        }
                        isLoadingNext = true;
                        loadNextChapters(true);
                        pageView.prepareAnimation();
                        ThreadTaskDispatcher.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateCurrentChapter(nextIndex);
                                        isLoadingNext = false;
                                    }
                                });
                            }
                        });
                        return false;
                    }
                }
            }
            // previousChapter keeps the item being turned away from so that finishPageTurn can
            // restore it, and isForward records the direction for that.
            recyclerPager.scrollToPosition(nextIndex);
            isForward = true;
            previousChapter = currentChapter;
            currentChapter = nextChapter;
            pageView.prepareAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Mirror of the normal path of scrollToNextPage, without loading: at position 0, out of range
     * or on a null item it returns false.
     */
    public synchronized boolean scrollToPrevPage() {
        try {
            int prevIndex = recyclerPager.getCurrentPosition() - 1;
            if (prevIndex < 0 || prevIndex >= chapterAdapter.getDataSize()) {
                return false;
            }
            BookChapter prevChapter = (BookChapter) chapterAdapter.getItem(prevIndex);
            if (prevChapter == null) {
                return false;
            }
            recyclerPager.scrollToPosition(prevIndex);
            isForward = false;
            previousChapter = currentChapter;
            currentChapter = prevChapter;
            pageView.prepareAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Undoes the last turn: it restores previousChapter and moves the pager one step against
     * isForward. Example: a forward turn from 4 to 5 is undone by scrolling back to 4. PageView is
     * reset unless the restored item is a chapter's last page, the page that carries the ad area.
     */
    public void finishPageTurn() {
        currentChapter = previousChapter;

        int currentPosition = recyclerPager.getCurrentPosition();
        if (isForward) {
            currentPosition--;
        } else {
            currentPosition++;
        }
        recyclerPager.scrollToPosition(currentPosition);
        try {
            if (pageView != null && !isChapterEnd(currentChapter)) {
                pageView.resetPage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-page chapters never count. Example: allPage 6 with readPage 6 gives true; allPage 1
     * with readPage 1 gives false.
     */
    private boolean isChapterEnd(BookChapter listChapter) {
        return listChapter.getAllPage() > 1
                && listChapter.getReadPage() == listChapter.getAllPage();
    }


}
