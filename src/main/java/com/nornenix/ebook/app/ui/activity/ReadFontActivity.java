/*
 * Shows the reading fonts that a FontLoader delivers and lets the user download, stop or select
 * one, with a preview on a sample text view. refreshFontsView splits the loaded fonts into normal
 * ones, which are listed at once, and "more" ones, which stay hidden behind a single placeholder
 * row until it is clicked. Selecting a usable font saves its URL under refresh_read_font_url,
 * applies it to the preview and records its adapter position in mCurFontType. onDestroy then sends
 * that font out in a holder named refresh_read_font. Download-start events reach the list through
 * onEventCallback.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.FontAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.cache.FontDownloadManager;
import com.nornenix.ebook.app.presenter.FontLoader;
import com.nornenix.ebook.app.view.FontView;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.ExampleFontTextView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReadFontActivity extends BaseRVActivity<ReadFont> implements FontView {

    /**
     * Fid given to the placeholder row. onItemClick recognises the row by comparing its fid with
     * the same literal text.
     */
    public static final String mItemMoreId = "mItemMoreId";

    private EasyRecyclerView mRecyclerView;
    private FontAdapter mAdapter;
    private FontLoader mPresenter;
    private ExampleFontTextView mTextView;

    /**
     * Adapter position of the font last selected on this screen. While it stays at -1, onDestroy
     * sends nothing.
     */
    private int mCurFontType = -1;

    /**
     * Placeholder row that stands for the hidden fonts. Its finish flag marks whether it has
     * already been expanded.
     */
    private ReadFont mMoreItemView;
    /**
     * Hidden fonts, rebuilt on every refreshFontsView call and appended to the adapter when the
     * placeholder is clicked.
     */
    private List<ReadFont> mMoreFonts = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so that this screen is always drawn in day mode, whatever the
        // app-wide setting.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_font);
        initView();
        initData();
    }

    private void initView() {
        initTopBarOnlyTitle(R.id.read_font_actionbar, R.string.read_font_title_txt);
        mRecyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        mTextView = (ExampleFontTextView) findViewById(R.id.read_font_textview);
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    private void initData() {
        mAdapter = new FontAdapter(this, mRecyclerView.getRecyclerView());
        initAdapter(mRecyclerView, mAdapter, false, false);
        mPresenter = new FontLoader(this);
        mPresenter.loadFonts();
        mAdapter.setOnItemClickListener(this);
        // Each row's download button either selects the font, if it is already usable, or starts
        // or stops its download.
        mAdapter.setOnInViewClickListener(R.id.item_font_download_txt, new LoadMoreAdapter.ViewClickListener() {
            @Override
            public void onViewClick(View view, View childView, Integer position) {
                try {
                    ReadFont readFont = mAdapter.getItem(position);
                    try{
                        File file = new File(readFont.getLocalPath());
                        // A font is usable when its file exists and its download has finished, or
                        // when it is the built-in default. In that case the button behaves like a
                        // tap on the row. A null local path makes new File throw; the inner catch
                        // logs it and the code falls through to the download branch.
                        if((file.exists()&&readFont.isFinish())||readFont.getUrl().equals("default_font_url")){
                            ReadFontActivity.this.onItemClick(position);
                            return;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    if (readFont != null) {
                        // The download manager's copy of the font, when it has one, replaces the
                        // adapter item before the download state is checked.
                        ReadFont temp = FontDownloadManager.getInstance().getFont(readFont.getUrl());
                        if (temp != null) {
                            readFont = temp;
                        }
                        // Toggle: pressing the button again on a font that is downloading stops
                        // it.
                        if (FontDownloadManager.getInstance().isDownloading(readFont.getUrl())) {
                            FontDownloadManager.getInstance().stopDownload(readFont);
                        } else {
                            FontDownloadManager.getInstance().startDownload(ReadFontActivity.this, readFont);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setFontType(ReadFont readFont) {
        // The default URL maps to the system typeface. Any other font is loaded from its local
        // file. A missing or unreadable file, or a null font (which throws on getLocalPath), falls
        // back to Typeface.DEFAULT.
        if (readFont!=null&&"default_font_url".equals(readFont.getUrl())) {
            mTextView.setTypeface(Typeface.DEFAULT);
        } else {
            try {
                String path = readFont.getLocalPath();
                Typeface typeface = Typeface.createFromFile(path);
                mTextView.setTypeface(typeface);
            }catch (Exception e){
                e.printStackTrace();
                mTextView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    protected synchronized void onEventCallback(ValueHolder holder) {
        if ("cache_download_font_start".equals(holder.getName())) {
            try {
                ReadFont readFont = (ReadFont) holder.getValue();
                mAdapter.refreshTxt(readFont);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void refreshFontsView(List<ReadFont> fonts) {
        try {
            // Example: loaded fonts A (normal), B (more) and C (normal) leave the adapter showing
            // [A, C, placeholder], sorted by ReadFont's natural order. B waits in mMoreFonts.
            List<ReadFont> normalFonts =new ArrayList<>();
            mMoreFonts.clear();
            for (ReadFont font : fonts) {
                if(font.isMore()){
                    mMoreFonts.add(font);
                }else{
                    normalFonts.add(font);
                }
            }
            Collections.sort(normalFonts);
            Collections.sort(mMoreFonts);
            mAdapter.clear();

            mAdapter.addAll(normalFonts);
            if(mMoreFonts.size()>0){
                // A fresh placeholder replaces any earlier one on every refresh. It is added only
                // when there is at least one hidden font.
                mMoreItemView = new ReadFont();
                mMoreItemView.setFid(mItemMoreId);
                mAdapter.add(mMoreItemView);
            }

            mAdapter.notifyDataSetChanged();

            // The saved URL, default_font_url when none is saved, picks the font to preview. The
            // search covers every loaded font, hidden ones included, and stops at the first match.
            // If nothing matches, the preview keeps its current typeface.
            String fontUrl = SpUtils.getInstance().getString("refresh_read_font_url","default_font_url");
            for (int i = 0, z = fonts.size(); i< z; i++){
                ReadFont font = fonts.get(i);
                String url = font.getUrl();
                if(url.equals(fontUrl)){
                    setFontType(font);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The font is read back by its stored position at teardown, not kept as an object.
            if(mCurFontType!=-1){
                ReadFont readFont = mAdapter.getItem(mCurFontType);
                ValueHolder mValueHolder = new ValueHolder();
                // The holder carries the selected font under the name refresh_read_font.
                mValueHolder.setName("refresh_read_font");
                mValueHolder.setValue(readFont);
                org.greenrobot.eventbus.EventBus.getDefault().post(mValueHolder);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            ReadFont readFont = mAdapter.getItem(position);
            if (readFont != null) {
                // The literal equals mItemMoreId, so only the placeholder row takes this branch.
                if("mItemMoreId".equals(readFont.getFid())){
                    try{
                        // Expansion happens once. The flag is set, the hidden fonts are appended
                        // after the placeholder, and the list scrolls to i + 1. Example: with 5
                        // rows (4 fonts plus the placeholder), i is 5, the hidden fonts start at
                        // position 5, and the scroll target is 6.
                        if(!mMoreItemView.isFinish()){
                            int i = mAdapter.getCount();
                            mMoreItemView.setFinish(true);
                            mAdapter.addAll(mMoreFonts);
                            mAdapter.notifyDataSetChanged();
                            mRecyclerView.getRecyclerView().smoothScrollToPosition(i + 1);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    ReadFont temp = FontDownloadManager.getInstance().getFont(readFont.getUrl());
                    if (temp != null) {
                        readFont = temp;
                    }
                    // The default font can always be selected. A downloaded font can be selected
                    // only when its file exists and its download has finished; otherwise the tap
                    // does nothing. In both cases the URL is saved before the list is redrawn.
                    if("default_font_url".equals(readFont.getUrl())){
                        SpUtils.getInstance().putString("refresh_read_font_url",readFont.getUrl());
                        mAdapter.notifyDataSetChanged();
                        setFontType(readFont);
                        mCurFontType = position;
                    }else {
                        File file = new File(readFont.getLocalPath());
                        if(file.exists()&&readFont.isFinish()){
                            SpUtils.getInstance().putString("refresh_read_font_url",readFont.getUrl());
                            mAdapter.notifyDataSetChanged();
                            setFontType(readFont);
                            mCurFontType = position;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
