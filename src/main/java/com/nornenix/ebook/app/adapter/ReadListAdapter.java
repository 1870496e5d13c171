/*
 * Lays out book chapters as pages in a pager, binding the title, page info and content of each
 * page and adding an ad area under the text on a chapter's last page. bindData tags the page info
 * view and the ad layout with strings built from the chapter's fields. Later lookups through
 * pager.findViewWithTag depend on those same tags: refreshPage redraws the page info, and the
 * ChapterScrollListener given to the content view fills the ad layout. The ad singletons are
 * fetched on the UI thread in the constructor and let go in releaseAds.
 */
package com.nornenix.ebook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.PayTextAdManager;
import com.nornenix.ebook.app.ad.ReadPayView;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

/**
 * 使用阅读列表的方式进行阅读
 */
public class ReadListAdapter extends LoadMoreAdapter<BookChapter> {
    private RecyclerViewPager pager;
    private boolean adEnabled;
    private RelativeLayout.LayoutParams centerLayoutParams;
    private String loadFailedText;
    private String reloadText;
    /**
     * 160 dp in pixels; a content height above this may show the insert ad.
     */
    private static final int maxAdHeight = DensityUtils.dpToPx(160.0F);
    /**
     * 60 dp in pixels; at or below this content height no ad is shown.
     */
    private static final int minAdHeight = DensityUtils.dpToPx(60.0F);
    private Activity activity;
    private ReadPayView adLoader;
    private PayTextAdManager adHelper;
    private int readMode;
    private int horizontalPadding;
    private int topSpacing;
    /**
     * Banner height from the ad config, read once in the constructor.
     */
    private int adViewHeight;

    /**
     * The context must be a BookReadActivity, otherwise the cast after the try throws.
     * runOnUiThread runs the task at once on the UI thread and queues it on any other thread, so
     * adLoader and adHelper stay null until it runs.
     */
    public ReadListAdapter(Context context, RecyclerViewPager pager) {
        super(context);
        try {
            ((BookReadActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adLoader = ReadPayView.getInstance();
                    adHelper = PayTextAdManager.getInstance();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.activity = (BookReadActivity) context;
        this.pager = pager;
        if (centerLayoutParams == null) {
            centerLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            centerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        loadFailedText = ResourceUtils.getString(context, R.string.tips_load_faild_txt);
        reloadText = ResourceUtils.getString(context, R.string.tips_reload_txt);

        horizontalPadding = DensityUtils.dpToPx(15.0F);
        topSpacing = DensityUtils.dpToPx(30.0F);
        adViewHeight = AdConfigManager.getInstance().getBannerHeightPx();
    }

    /**
     * getLayoutId reads this each time it is asked, so views created before a change keep their
     * earlier layout.
     */
    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }


    @Override
    public int getLayoutId(int viewType) {
        return adEnabled ? R.layout.item_read_list_content_adview_layout : R.layout.item_read_list_content_layout;
    }

    @Override
    public void bindData(final CommonViewHolder holder, final int position, final BookChapter item) {
        String chapterName = item.getChapterName();
        if (TextUtils.isEmpty(chapterName)) {
            chapterName = GenderManager.getInstance().getChapterName(item.getNovelid(), item.getChapterId());
        }
        final BookPageTextView pageInfoView = (BookPageTextView) holder.getView(R.id.book_read_slide_page_txt);
        pageInfoView.setTag(pageViewTag(item));
        pageInfoView.setPageInfo(item.getReadPage(), item.getAllPage());
        if (adEnabled) {
            // The page info view gets the banner height plus 30 dp as its height and the banner
            // height as its bottom padding, which leaves 30 dp for the page text. Example: a 150
            // px banner at 3x density gives 240 px of height and 150 px of padding, leaving 90 px.
            int adViewlayoutheight = adViewHeight + topSpacing;
            LinearLayout.LayoutParams headLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, adViewlayoutheight);
            pageInfoView.setLayoutParams(headLayoutParams);
            pageInfoView.setPadding(horizontalPadding, 0, horizontalPadding, adViewHeight);
        }

        final BookTitleTextView titleTextView = (BookTitleTextView) holder.getView(R.id.book_read_chapter_name_txt);
        titleTextView.setText(chapterName);
        // On the last page, the ad layout is shown and the content view gets the scroll listener.
        // On other pages the layout is hidden and null is passed, so no ad is filled.
        boolean isLastPage = isLastPage(item);
        LinearLayout adLayout = (LinearLayout) holder.getView(R.id.item_read_adview_layout);
        // Only the ad layout variant contains this view, so it is null when ads are disabled.
        if (adLayout != null) {
            adLayout.setTag(adViewLayoutTag(item));
            if (isLastPage) {
                adLayout.setVisibility(View.VISIBLE);
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }
        ChapterScrollListener scrollListener = new ChapterScrollListener() {
            @Override
            public void onChapterVisible(float visibility, float contentHeight, BookChapter curChapter) {
                try {
                    // The layout is looked up by tag when the listener runs; if no view in the
                    // pager carries that chapter's tag, nothing happens.
                    LinearLayout layout = (LinearLayout) pager.findViewWithTag(adViewLayoutTag(curChapter));
                    if (layout == null) {
                        return;
                    }

                    // Earlier ad views are removed first, so repeated calls do not stack ads in
                    // the layout.
                    layout.removeAllViews();
                    // Example at 2x density, with limits of 320 and 120 px: a height of 400 gets
                    // the insert ad if its switch is on, else the text link if that switch is on,
                    // else the layout stays visible but empty. A height of 200 gets the text link,
                    // and 100 hides the layout.
                    layout.setVisibility(View.VISIBLE);
                    // 剩余高度足够时展示插页广告，较小时只展示文字链广告，否则隐藏
                    if (contentHeight > maxAdHeight) {
                        if (AdConfigManager.getInstance().isInsertAdSwitchOn()) {
                            adLoader.showPayView(layout, activity, null, curChapter, visibility, contentHeight);
                        } else if (AdConfigManager.getInstance().isTextLinkAdSwitchOn()) {
                            adHelper.showPayText(layout, activity, null, curChapter, contentHeight);
                        }
                    } else {
                        // A height of exactly maxAdHeight fails both strict tests and ends up
                        // hiding the layout.
                        if (minAdHeight < contentHeight & contentHeight < maxAdHeight) {
                            if (AdConfigManager.getInstance().isTextLinkAdSwitchOn()) {
                                adHelper.showPayText(layout, activity, null, curChapter, contentHeight);
                            }
                        } else {
                            layout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        final BookContentTextView contentTextView = (BookContentTextView) holder.getView(R.id.item_read_content_view);
        contentTextView.setVisibility(View.VISIBLE);
        contentTextView.setContent(item, chapterName, !isLastPage ? null : scrollListener);

        LinearLayout errorLayout = (LinearLayout) holder.getView(R.id.item_read_error_layout);
        // Hidden first so a recycled page drops an earlier error; it is shown again below only for
        // a failed load.
        errorLayout.setVisibility(View.GONE);
        // Read mode 1 hides the title and page info; any other value shows them.
        readMode = GenderManager.getInstance().getReadMode();
        if (readMode == 1) {
            titleTextView.setVisibility(View.GONE);
            pageInfoView.setVisibility(View.GONE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            pageInfoView.setVisibility(View.VISIBLE);
        }

        try {
            // A chapter counts as failed when the text of its first value is LOAD_FAILED.
            if (item.getValues() != null && item.getValues().size() > 0
                    && "LOAD_FAILED".equals(item.getValues().get(0).toString())) {
                errorLayout.setVisibility(View.VISIBLE);
                holder.setText(R.id.item_read_error_tips_txt, loadFailedText);
                holder.setText(R.id.item_read_error_reload_bt, reloadText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same tag as bindData, so the chapter must carry the name, id, page count and read
     * page it was bound with. If no view matches, nothing happens.
     */
    public void refreshPage(BookChapter item) {
        BookPageTextView pageView = (BookPageTextView) pager.findViewWithTag(pageViewTag(item));
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * Example: with 5 pages and read page 5 this is true. A one-page chapter never counts, and
     * read mode 2 turns it off for every chapter.
     */
    private boolean isLastPage(BookChapter chapter) {
        return GenderManager.getInstance().getReadMode() != 2
                && chapter.getAllPage() > 1
                && chapter.getReadPage() == chapter.getAllPage();
    }


    /**
     * The tags include the page count and read page, so each page of a chapter gets its own tag.
     */
    private String adViewLayoutTag(BookChapter chapter) {
        return chapter.getChapterName() + "==" + chapter.getChapterId() + "=" + chapter.getAllPage() + "=" + chapter.getReadPage() + "=adViewLayout";
    }

    private String pageViewTag(BookChapter chapter) {
        return chapter.getChapterName() + "==" + chapter.getChapterId() + "=" + chapter.getAllPage() + "=" + chapter.getReadPage() + "=BookPageTextView";
    }

    /**
     * Passed to the content view only on last pages; contentHeight is what the listener compares
     * against the ad height limits.
     */
    public interface ChapterScrollListener {
        void onChapterVisible(float visibility, float contentHeight, BookChapter curChapter);
    }

    /**
     * Releases both ad helpers.
     */
    public void releaseAds() {
        // These null checks cover the case where the constructor's UI thread task has not run yet.
        if (adLoader != null) {
            adLoader.clearView();
        }
        if (adHelper != null) {
            adHelper.release();
        }
    }
}
