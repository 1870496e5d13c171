/*
 * Shows the chapter directory of one book in a ViewPager that has a single page. onCreate reads
 * the Book and the id of the chapter being read from the intent, then initViews sets the title and
 * buttons, and initPager passes both to a ChapterListFragment. The top-right image moves the
 * fragment to one of its two edges and stores the current direction in its tag. A
 * "refresh_bookmark_tablayout" event tells the fragment to reload its bookmarks.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.ChapterListFragment;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 小说目录+书签
 */

public class BookNovelDirActivity extends BaseActivity {

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private ImageView collectionImage;
    private ChapterListFragment chapterFragment;
    /**
     * Cleared in onDestroy, so no posted work runs after the screen is gone.
     */
    protected Handler handler = new Handler();
    private Book book;
    private String readChapterId;

    /**
     * Holds only the chapter fragment; the click handler reads it back at index 0.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_dirs);
        Intent intent = getIntent();
        // Read before initViews and initPager, which both use it; a null book gives an empty
        // title.
        book = (Book) intent.getSerializableExtra("book");
        readChapterId = intent.getStringExtra("readChapterId");
        initViews();
        initPager();
    }

    private void initPager() {
        chapterFragment = new ChapterListFragment();
        chapterFragment.setBookInfo(true, book, readChapterId);
        fragments.add(chapterFragment);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), null, null, fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initViews() {
        // With only one page, the tab bar is hidden.
        findViewById(R.id.novel_dirs_tab_layout).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.novel_dirs_title_txt)).setText(book != null?book.getName():"");
        collectionImage = (ImageView) findViewById(R.id.novel_dirs_actionbar_collection);
        viewPager = (ViewPager) findViewById(R.id.novel_dirs_view_pager);
        collectionImage.setImageResource(R.drawable.reader_category);
        // The tag records which edge the next click goes to; it starts at "bottom" with the
        // default icon.
        collectionImage.setTag("bottom");
        collectionImage.setOnClickListener(clickListener);
        findViewById(R.id.novel_dirs_back_image).setOnClickListener(clickListener);
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.novel_dirs_back_image:
                    scrollToFinishActivity();
                    break;

                case R.id.novel_dirs_actionbar_collection:
                    try {
                        // Example: the first click sees "bottom", calls scrollToEdge(1), and
                        // switches to the ascending icon and the tag "top"; the next click calls
                        // scrollToEdge(0) and switches back. Any other tag does nothing.
                        if (collectionImage.getTag().equals("top")) {
                            ((ChapterListFragment) fragments.get(0)).scrollToEdge(0);
                            collectionImage.setImageResource(R.drawable.reader_category);
                            collectionImage.setTag("bottom");

                        } else if (collectionImage.getTag().equals("bottom")) {
                            ((ChapterListFragment) fragments.get(0)).scrollToEdge(1);
                            collectionImage.setImageResource(R.drawable.reader_category_asc);
                            collectionImage.setTag("top");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.novel_dirs_tab_cate_layout:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.novel_dirs_tab_bookmark_layout:
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    };

    @Override
    protected void onEventCallback(ValueHolder event) {
        // Acts only once the fragment exists; every other event is ignored.
        if ("refresh_bookmark_tablayout".equals(event.getName()) && chapterFragment != null) {
            chapterFragment.refreshBookmarks();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
