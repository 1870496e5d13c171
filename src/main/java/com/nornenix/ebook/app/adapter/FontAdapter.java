/*
 * Lists reading fonts as a title row plus font rows that show, per font, whether it is in use,
 * downloaded, downloading or not yet fetched. Binding tags each font row's action views with the
 * font id so that refreshTxt(ReadFont) can later find them inside the RecyclerView and redraw the
 * row's state, for instance when a download progresses. Download state comes from
 * FontDownloadManager when it has a record for the font's url, otherwise from the list item
 * itself.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.cache.FontDownloadManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.io.File;

public class FontAdapter extends BaseListAdapter<ReadFont> {

    /**
     * TYPE_1 is the title row, chosen for the item with fid "mItemMoreId"; TYPE_2 covers every
     * other font item.
     */
    private static final int TYPE_1 = 1;
    private static final int TYPE_2 = 2;

    /**
     * Searched by refreshTxt(ReadFont) for views carrying the tags set during bind.
     */
    private RecyclerView mRecyclerView;

    public FontAdapter(Context context, RecyclerView recyclerView) {
        super(context);
        this.mRecyclerView = recyclerView;
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, final int viewType) {
        if (TYPE_1 == viewType) {
            return new BaseViewHolder<ReadFont>(parent, R.layout.view_font_item_title) {
                @Override
                public void bind(final ReadFont t) {
                    super.bind(t);
                    ImageView mMoreView = (ImageView) self.getView(R.id.item_font_more_view);
                    // The more icon is hidden when the title item reports finished.
                    if (t.isFinish()) {
                        mMoreView.setVisibility(View.INVISIBLE);
                    }
                }
            };
        } else {
            return new BaseViewHolder<ReadFont>(parent, R.layout.item_read_font_layout) {
                @Override
                public void bind(final ReadFont t) {
                    super.bind(t);
                    try {
                        TextView mDownloadTxt = (TextView) self.getView(R.id.item_font_download_txt);
                        // Tags are the view role plus the font id, e.g. fid 7 gives
                        // "downloadTxt7", which refreshTxt rebuilds to locate these views.
                        mDownloadTxt.setTag("downloadTxt" + t.getFid());

                        TextView mUseImage = (TextView) self.getView(R.id.item_font_use_image);
                        mUseImage.setTag("useImage" + t.getFid());

                        ProgressWheel mProgressWheel = (ProgressWheel) self.getView(R.id.item_font_progress_view);
                        mProgressWheel.setTag("progressWheel" + t.getFid());

                        // Url of the font in use; with nothing stored it falls back to the same
                        // "default_font_url" value the default font entry carries, so that entry
                        // then counts as in use.
                        String refreshReadFontUrl = SpUtils.getInstance().getString("refresh_read_font_url", "default_font_url");

                        TextView mName = (TextView) self.getView(R.id.item_font_name_txt);
                        ImageView mImage = (ImageView) self.getView(R.id.item_font_image);
                        TextView mSize = (TextView) self.getView(R.id.item_font_size_txt);
                        TextView mMoreSize = (TextView) self.getView(R.id.item_more_font_size_txt);
                        mMoreSize.setVisibility(View.GONE);
                        // The default font entry and "more" entries show their name as text
                        // instead of a preview image; "more" entries also show their size in a
                        // separate view.
                        if ("default_font_url".equals(t.getUrl()) || t.isMore()) {
                            mName.setText(t.getFontname());
                            mName.setVisibility(View.VISIBLE);
                            mImage.setVisibility(View.GONE);
                            mSize.setVisibility(View.GONE);
                            if (t.isMore()) {
                                mMoreSize.setText(t.getSize());
                                mMoreSize.setVisibility(View.VISIBLE);
                            }
                        } else {
                            BookImageLoader.loadImage(t.getImg(), mImage, 0);
                            mSize.setText(t.getSize());
                            mName.setVisibility(View.GONE);
                            mImage.setVisibility(View.VISIBLE);
                            mSize.setVisibility(View.VISIBLE);
                        }
                        // The in-use row hides both the action text and the progress wheel and
                        // never consults the download state.
                        if (refreshReadFontUrl.equals(t.getUrl())) {//已使用
                            mUseImage.setVisibility(View.VISIBLE);
                            mDownloadTxt.setVisibility(View.GONE);
                            mProgressWheel.setVisibility(View.GONE);
                        } else {
                            // Prefer the download manager's record for this url, falling back to
                            // the list item when it has none.
                            ReadFont mReadFont = FontDownloadManager.getInstance().getFont(t.getUrl());
                            refreshTxt(mDownloadTxt, mUseImage, mProgressWheel,
                                    null == mReadFont ? t : mReadFont);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    @Override
    protected int itemViewType(int position) {
        ReadFont mBean = getItem(position);
        // Any other fid, including null, maps to font rows.
        return "mItemMoreId".equals(mBean.getFid()) ? TYPE_1 : TYPE_2;
    }

    /**
     * 通过RecyclerView查找控件刷新条目
     */
    public void refreshTxt(ReadFont mReadFont) {
        // Passing null views makes the full overload look each one up by tag.
        refreshTxt(null, null, null, mReadFont);
    }

    /**
     * 刷新条目
     */
    public void refreshTxt(TextView mDownloadTxt, TextView mUseImage, ProgressWheel mProgressWheel, ReadFont mReadFont) {
        // Views passed as null are looked up by tag; if any of the three is still missing, as when
        // no attached row carries the tag, nothing changes and the row is redrawn from bind later.
        try {
            if (null == mDownloadTxt) {
                mDownloadTxt = (TextView) mRecyclerView.findViewWithTag("downloadTxt" + mReadFont.getFid());
            }
            if (null == mUseImage) {
                mUseImage = (TextView) mRecyclerView.findViewWithTag("useImage" + mReadFont.getFid());
            }
            if (null == mProgressWheel) {
                mProgressWheel = (ProgressWheel) mRecyclerView.findViewWithTag("progressWheel" + mReadFont.getFid());
            }
            if (null != mDownloadTxt && null != mUseImage && null != mProgressWheel) {
                File mFile = new File(mReadFont.getLocalPath());
                // Three states follow: a finished download whose file exists, or the default font
                // entry, shows the selected start-using text; a started download shows cancel text
                // with the progress wheel; anything else shows the download text.
                if ((mFile.exists() && mReadFont.isFinish())
                        || mReadFont.getUrl().equals("default_font_url")) {
                    mUseImage.setVisibility(View.GONE);
                    mDownloadTxt.setText(ResourceUtils.getString(getContext(), R.string.read_set_font_begin_start_txt));
                    mDownloadTxt.setSelected(true);
                    mDownloadTxt.setVisibility(View.VISIBLE);
                    mProgressWheel.setVisibility(View.GONE);
                } else {
                    if (mReadFont.isStartDownload()) {
                        mUseImage.setVisibility(View.GONE);
                        mDownloadTxt.setText(ResourceUtils.getString(getContext(), R.string.main_cancel));
                        mDownloadTxt.setSelected(false);
                        mDownloadTxt.setVisibility(View.VISIBLE);
                        mProgressWheel.setVisibility(View.VISIBLE);
                    } else {
                        mUseImage.setVisibility(View.GONE);
                        mDownloadTxt.setText(ResourceUtils.getString(getContext(), R.string.download_txt));
                        mDownloadTxt.setSelected(false);
                        mDownloadTxt.setVisibility(View.VISIBLE);
                        mProgressWheel.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
