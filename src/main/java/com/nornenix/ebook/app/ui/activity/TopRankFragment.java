/*
 * Shows a ranking page with two sections, "man" and "woman", each with fixed category buttons and
 * a hidden rank list that a "more" button expands. One shared click listener handles every button:
 * category buttons send a title, a section key ("man" or "lady") and a rank key to
 * AppHelper.openRankListWeek. The "more" buttons load a Rank list through AppHelper on the first
 * tap, keep it in a field, and then switch the adapter between full and empty on each tap. Tapping
 * a rank row wraps that Rank in a Classify and opens BookRankListActivity. initViews must run
 * before initAdapters, because the adapters attach to recycler views that initViews finds.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.RankAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bean.Rank;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.listener.ObjectListener;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.util.List;

/**
 *
 * 小说排行
 */
public class TopRankFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;

    private NestedScrollView scrollView;
    /**
     * Both lists have nested scrolling turned off, so the surrounding NestedScrollView does all
     * the scrolling and the lists sit inside it as plain content.
     */
    private RecyclerView manRecyclerView, womanRecyclerView;
    private ProgressWheel manProgress, womanProgress;
    private ImageView manMoreTag, womanMoreTag;

    private RankAdapter manAdapter, womanAdapter;

    /**
     * Cached results of the first load. They stay null until a load succeeds, and the "more"
     * handlers use them to decide whether to load again.
     */
    private List<Rank> manRanks, womanRanks;

    /**
     * False at start (collapsed). Each toggle flips the flag after changing the adapter and arrow,
     * so the flag always describes what is on screen.
     */
    private boolean manExpanded, womanExpanded;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_top_rank, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initAdapters calls setAdapter on recycler views that are only assigned in
        // initViews.
        initViews();
        initAdapters();
    }

    private void initViews() {
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        toolbar = (Toolbar) getView().findViewById(R.id.fragment_rank_list_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_public);
        // The fragment is its own menu listener, and onMenuItemClick handles only the search item
        // of this menu.
        toolbar.setOnMenuItemClickListener(this);

        scrollView = (NestedScrollView) getView().findViewById(R.id.fragment_top_rank_scrollview);

        manMoreTag = (ImageView) getView().findViewById(R.id.fragment_top_man_more_tag_view);
        manProgress = (ProgressWheel) getView().findViewById(R.id.fragment_top_man_more_progress_view);

        manRecyclerView = (RecyclerView) getView().findViewById(R.id.fragment_top_man_recyclerview);
        manRecyclerView.setHasFixedSize(true);
        manRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        manRecyclerView.setNestedScrollingEnabled(false);

        womanMoreTag = (ImageView) getView().findViewById(R.id.fragment_top_woman_more_tag_view);
        womanProgress = (ProgressWheel) getView().findViewById(R.id.fragment_top_woman_more_progress_view);

        womanRecyclerView = (RecyclerView) getView().findViewById(R.id.fragment_top_woman_recyclerview);
        womanRecyclerView.setHasFixedSize(true);
        womanRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        womanRecyclerView.setNestedScrollingEnabled(false);


        // All fourteen buttons share one listener, which picks the action by comparing view ids in
        // onSafeClick.
        getView().findViewById(R.id.fragment_top_man_hot).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_recommend).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_finish).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_collect).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_new).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_grade).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_more).setOnClickListener(clickListener);


        getView().findViewById(R.id.fragment_top_woman_hot).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_recommend).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_finish).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_collect).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_new).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_grade).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_more).setOnClickListener(clickListener);

    }

    private void initAdapters() {
        manAdapter = new RankAdapter(getActivity());
        manRecyclerView.setAdapter(manAdapter);
        // The click position indexes the adapter's current items. Rows exist only while the
        // section is expanded, so the item is a Rank from the cached list.
        manAdapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Rank rank = (Rank) manAdapter.getItem(position);
                // The man list passes category type 19 and the woman list passes 20. These are the
                // only values that separate the two sections on the opened page.
                openRankListPage(19, rank);
            }
        });

        womanAdapter = new RankAdapter(getActivity());
        womanRecyclerView.setAdapter(womanAdapter);
        womanAdapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Rank rank = (Rank) womanAdapter.getItem(position);
                openRankListPage(20, rank);
            }
        });
    }

    /**
     * Copies the rank's name and id into a new Classify and sends it under the "Classify" extra
     * key. putExtra accepts it only because Classify is Serializable or Parcelable.
     */
    private void openRankListPage(int categoryType, Rank rank) {
        Classify classify = new Classify();
        classify.setCategoryType(categoryType);
        classify.setName(rank.getName());
        classify.setId(rank.getId());

        Intent intent = new Intent(getActivity(), BookRankListActivity.class);
        intent.putExtra("Classify", classify);
        AppLauncher.getInstance().startActivity(getActivity(), intent);
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }

    /**
     * Replaces the adapter's whole content and asks for a full rebind. It does not touch the
     * expanded flag or the arrow; callers handle those.
     */
    private void showManRanks(List<Rank> ranks) {
        manAdapter.clear();
        manAdapter.addAll(ranks);
        manAdapter.notifyDataSetChanged();
    }

    private void showWomanRanks(List<Rank> ranks) {
        womanAdapter.clear();
        womanAdapter.addAll(ranks);
        womanAdapter.notifyDataSetChanged();

        // The woman section is at the bottom of the page, so after filling it the page scrolls
        // down to bring the new rows into view.
        scrollToBottom();
    }

    /**
     * 当用户点击展开(显示)，会自动滚到最底下(女生)
     */
    private void scrollToBottom() {
        // post defers the scroll until the queued layout pass has measured the new rows. Otherwise
        // fullScroll would use the old content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_top_man_hot:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_hot), "man", "hot");
                    break;

                case R.id.fragment_top_man_finish:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_finish), "man", "over");
                    break;
                case R.id.fragment_top_man_collect:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_collect), "man", "collect");
                    break;
                case R.id.fragment_top_man_recommend:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_recommend), "man", "commend");
                    break;
                case R.id.fragment_top_man_new:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_new), "man", "new");
                    break;
                case R.id.fragment_top_man_grade:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_grade), "man", "vote");
                    break;
                case R.id.fragment_top_man_more:
                    // An empty cached list counts the same as no list, so the load runs again. The
                    // progress wheel stays visible until the callback runs.
                    if (manRanks == null || manRanks.size() == 0) {
                        manProgress.setVisibility(View.VISIBLE);
                        AppHelper.loadRanksPrimary(getActivity(), new ObjectListener() {
                            @Override
                            public void onObject(Object object) {
                                try {
                                    if (object != null) {
                                        // Unchecked cast of the callback result. If the result is
                                        // not a List, the ClassCastException is caught below and
                                        // the progress wheel is still hidden.
                                        manRanks = (List<Rank>) object;
                                        showManRanks(manRanks);
                                        // showManRanks fills the adapter, then toggleManRanks,
                                        // with manExpanded reset to false, fills it again, shows
                                        // the up arrow and sets expanded to true. A reload after
                                        // an empty list therefore also expands.
                                        manExpanded = false;
                                        toggleManRanks(manRanks);
                                    } else {
                                        // A null result leaves manRanks and manExpanded unchanged,
                                        // so the next tap tries the load again.
                                        ToastUtils2.showToast(getActivity(), ResourceUtils.getString(getActivity(), R.string.tips_loadfaild_txt));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs after the try/catch, so the progress wheel hides on
                                // success, null and exception alike.
                                manProgress.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // When the list is already cached, no request is made; the tap only
                        // expands or collapses.
                        toggleManRanks(manRanks);
                    }
                    break;

                case R.id.fragment_top_woman_hot:
                    // The woman section passes the key "lady" with the same rank keys the man
                    // section uses.
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_hot), "lady", "hot");
                    break;
                case R.id.fragment_top_woman_finish:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_finish), "lady", "over");
                    break;
                case R.id.fragment_top_woman_collect:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_collect), "lady", "collect");
                    break;

                case R.id.fragment_top_woman_recommend:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_recommend), "lady", "commend");
                    break;
                case R.id.fragment_top_woman_new:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_new), "lady", "new");
                    break;
                case R.id.fragment_top_woman_grade:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_grade), "lady", "vote");
                    break;
                case R.id.fragment_top_woman_more:
                    // Same flow as the man section, but it loads through loadRanksSecondary, and
                    // its show and toggle helpers also scroll the page to the bottom.
                    if (womanRanks == null || womanRanks.size() == 0) {
                        womanProgress.setVisibility(View.VISIBLE);
                        AppHelper.loadRanksSecondary(getActivity(), new ObjectListener() {
                            @Override
                            public void onObject(Object object) {
                                try {
                                    if (object != null) {
                                        womanRanks = (List<Rank>) object;
                                        showWomanRanks(womanRanks);
                                        womanExpanded = false;
                                        toggleWomanRanks(womanRanks);
                                    } else {
                                        ToastUtils2.showToast(getActivity(), ResourceUtils.getString(getActivity(), R.string.tips_loadfaild_txt));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                womanProgress.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        toggleWomanRanks(womanRanks);
                    }
                    break;
            }
        }
    };

    /**
     * Forwards the three strings unchanged. mainTitle is the localized button label, and rankType
     * and rankURI are the fixed keys from the switch.
     */
    private void openCategory(String mainTitle, String rankType, String rankURI) {
        AppHelper.openRankListWeek(getActivity(), mainTitle, rankType, rankURI);
    }

    /**
     * Expanding fills the adapter from the given list and shows the up arrow. Collapsing empties
     * the adapter but keeps the cached list, so expanding again needs no load.
     */
    private void toggleManRanks(List<Rank> ranks) {
        if (!manExpanded) {
            showManRanks(ranks);
            manMoreTag.setImageResource(R.drawable.sjxq_up_arrow);
        } else {
            manAdapter.clear();
            manAdapter.notifyDataSetChanged();
            manMoreTag.setImageResource(R.drawable.sjxq_down_arrow);
        }
        manExpanded = !manExpanded;
    }

    private void toggleWomanRanks(List<Rank> ranks) {
        if (!womanExpanded) {
            showWomanRanks(ranks);

            womanMoreTag.setImageResource(R.drawable.sjxq_up_arrow);
        } else {
            womanAdapter.clear();
            womanAdapter.notifyDataSetChanged();

            // Collapsing also scrolls to the bottom, so the view stays anchored to the woman
            // section as the page shrinks.
            scrollToBottom();

            womanMoreTag.setImageResource(R.drawable.sjxq_down_arrow);
        }
        womanExpanded = !womanExpanded;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the search item gets its own action; every item is then passed to the superclass
        // and its result is returned.
        switch (item.getItemId()) {
            case R.id.activity_public_toolbar_search:
                SystemUiHelper.openSearch(getContext());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
