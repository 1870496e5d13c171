/*
 * Runs the book-city screen: a toolbar with a search action, male and female tabs, and a four-page
 * ViewPager of child fragments for the main feed, categories, ranking and book lists.
 * onActivityCreated wires the toolbar first and then builds the pager, because initPager marks the
 * gender tabs that initToolbar looks up. Switching gender stores the choice in GenderManager and
 * asks every child page to reload, but only when the page on screen reports that it is idle.
 * showCategoryTab can be called before or after the pager exists; an early call is remembered and
 * applied when the pager is built.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;

import java.util.ArrayList;
import java.util.List;

public class BookCityFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener{
    private Toolbar toolbar;
    private TextView manTab;
    private TextView womanTab;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String[] titles;
    private TabPagerAdapter pagerAdapter;
    /**
     * Set by showCategoryTab; when it is already true at pager build time, the category page is
     * told through its arguments to load at once, and the pager opens on it.
     */
    private boolean showCategoryFragment;

    private BookCityFragment2 categoryFragment;
    private ClassifyFragment classifyFragment;
    private BookCityRankFragment rankFragment;
    private BookElementFragment elementFragment;
    /**
     * Children in pager order, index 0 to 3; the page listener and the gender listener both rely
     * on this order.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initToolbar();
        initPager();
    }

    private void initToolbar() {
        toolbar = (Toolbar) getView().findViewById(R.id.fragment_city_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_book_city);
        toolbar.setOnMenuItemClickListener(this);

        manTab = (TextView) getView().findViewById(R.id.fragment_city_tab_man);
        womanTab = (TextView) getView().findViewById(R.id.fragment_city_tab_woman);
        manTab.setOnClickListener(tabClickListener);
        womanTab.setOnClickListener(tabClickListener);

        tabLayout = (TabLayout) getView().findViewById(R.id.fragment_city_tablayout);
        viewPager = (ViewPager) getView().findViewById(R.id.fragment_city_viewPager);
        // A limit of 4 keeps all four pages alive off screen, so the child references stay usable
        // for the gender refresh.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the main page's banner scrolling only while page 0 is selected.
                if(categoryFragment != null) {
                    if(position == 0) {
                        categoryFragment.setBannerAutoPlay(true);
                    }else {
                        categoryFragment.setBannerAutoPlay(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    private String getTitle(final int resId) {
        return getActivity().getString(resId);
    }
        private void initPager() {
        // Titles must stay in the same order as the fragments added below.
        titles = new String[] {
                getTitle(R.string.main_tab_book_city_main_txt),
                getTitle(R.string.main_tab_book_city_category_txt),
                getTitle(R.string.main_tab_book_city_rank_txt),
                getTitle(R.string.main_tab_book_city_element_txt)
        };

        categoryFragment = new BookCityFragment2();
        fragments.add(categoryFragment);

        classifyFragment= new ClassifyFragment();
        if(showCategoryFragment) {
            Bundle bundle= new Bundle();
            bundle.putBoolean("showCategoryFragment",showCategoryFragment);
            classifyFragment.setArguments(bundle);
        }
        fragments.add(classifyFragment);

        rankFragment= new BookCityRankFragment();
        fragments.add(rankFragment);

        elementFragment = new BookElementFragment();
        fragments.add(elementFragment);

        // Marks the tab for the stored gender before the pager appears; manTab and womanTab must
        // already have been looked up by initToolbar.
        selectGender(GenderManager.getInstance().isMale());
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout, titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        // Jumps to the category page at index 1 when showCategoryTab was called before the pager
        // existed.
        if(showCategoryFragment){
            showCategoryTab();
        }
    }

    @Override
    protected void onEventCallback(ValueHolder event) {

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.book_city_action_search:
                SystemUiHelper.openSearch(getContext());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The field initializer runs at construction, so the listener exists before initToolbar
     * attaches it to the tabs.
     */
    SafeClickListener tabClickListener = new SafeClickListener() {

        @Override
        protected void onSafeClick(View view) {
            // Tapping the tab that is already selected does nothing.
            if ((view.getId() == R.id.fragment_city_tab_man && manTab.isSelected()) ||
                    (view.getId() == R.id.fragment_city_tab_woman && womanTab.isSelected())) {
                return;
            }
            // switch gender only when the current page is not busy loading
            int currentPager = viewPager.getCurrentItem();
            // Each page answers through its own readiness check; on page 2, for example, the
            // switch goes ahead only once its refresh is complete. An index outside 0 to 3 counts
            // as ready.
            boolean isCurrentListAtTop =false;
            if(currentPager==0){
                if(categoryFragment!=null && categoryFragment.isReadyToRefresh())
                    isCurrentListAtTop=true;
            }else if(currentPager == 1){
                if(classifyFragment!=null && classifyFragment.isListAtTop())
                    isCurrentListAtTop=true;
            }else if(currentPager == 2){
                if(rankFragment!=null && rankFragment.isRefreshComplete()) isCurrentListAtTop=true;
            }else if(currentPager ==3){
                if(elementFragment!=null && elementFragment.isCurrentListAtTop()) isCurrentListAtTop=true;
            }else {
                isCurrentListAtTop=true;
            }
            // A busy page blocks the switch completely: neither the tab state nor GenderManager
            // changes.
            if(!isCurrentListAtTop) return;
            switch (view.getId()) {
                case R.id.fragment_city_tab_man:
                    selectGender(true);
                    GenderManager.getInstance().setMale(true);
                    break;
                case R.id.fragment_city_tab_woman:
                    selectGender(false);
                    GenderManager.getInstance().setMale(false);
                    break;
                default:
                    break;
            }
            // After the gender is stored, all four pages are asked to reload, not only the visible
            // one.
            if(categoryFragment != null) {
                categoryFragment.startRefresh();
            }
            if(classifyFragment!=null){
                classifyFragment.refreshCategories();
            }

            if(rankFragment!=null){
                rankFragment.showRefreshing();
            }
            if(elementFragment!=null){
                elementFragment.refreshTabs();
            }
        }
    };

    /**
     * Keeps exactly one of the two tabs selected, which is the state the repeat-tap check in the
     * listener reads.
     */
    private void selectGender(boolean isMan) {
        if (isMan) {
            manTab.setSelected(true);
            womanTab.setSelected(false);
        } else {
            womanTab.setSelected(true);
            manTab.setSelected(false);
        }
    }

    /**
     * Before the pager exists, only the flag is stored and initPager applies it later.
     */
    public void showCategoryTab() {
        showCategoryFragment=true;
        if(viewPager!=null)
            viewPager.setCurrentItem(1);
    }
}
