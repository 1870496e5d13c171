/*
 * Shows the book-list section as four tabs (new, hot, collect and recommend). Each tab is a
 * BookListRecommendFragment created for one type string. A menu button opens a dialog for creating
 * or browsing the user's own book lists. Views are looked up when the activity is created, but the
 * tabs and their child fragments are built only on the first visible hint. The parent screen calls
 * isCurrentListAtTop to decide whether it may switch gender, and refreshTabs to reload every tab
 * afterwards. Menu actions send a user who is not logged in to LoginActivity instead.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.CreateBookListActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.ElementMenuDialog;

import java.util.ArrayList;
import java.util.List;

public class BookElementFragment extends BaseFragment implements View.OnClickListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String[] titles;
    private TabPagerAdapter pagerAdapter;
    /**
     * Reset to true in onActivityCreated; a visible hint while it is true builds the tabs.
     */
    private boolean isFirstShow = true;

    /**
     * All four stay null until initTabs runs, which is why the methods below check them.
     */
    private BookListRecommendFragment newFragment;
    private BookListRecommendFragment hotFragment;
    private BookListRecommendFragment recommendFragment;
    private BookListRecommendFragment collectFragment;
    private List<Fragment> fragments = new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city_element,container,false);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        isFirstShow= true;
    }
    private void initViews(){
        tabLayout =  (TabLayout) getView().findViewById(R.id.fragment_city_element_tablayout);
        viewPager = (ViewPager) getView().findViewById(R.id.fragment_city_element_viewPager);
        // Keeps all four tabs alive off screen so refreshTabs can reach each of them.
        viewPager.setOffscreenPageLimit(4);
        getView().findViewById(R.id.fragment_element_menu_bt).setOnClickListener(this);
    }
    private String getTitle(final int resId) {
        return getActivity().getString(resId);
    }
    private void initTabs() {
        // Titles go in the same order as the fragments added below: new, hot, collect, recommend.
        titles = new String[] {
                getTitle(R.string.book_element_new_txt),
                getTitle(R.string.book_element_hot_txt),
                getTitle(R.string.book_element_collect_txt),
                getTitle(R.string.book_element_recommend_txt)
        };

        newFragment = BookListRecommendFragment.newInstance("new");
        fragments.add(newFragment);

        hotFragment = BookListRecommendFragment.newInstance("hot");
        fragments.add(hotFragment);

        collectFragment = BookListRecommendFragment.newInstance("collect");
        fragments.add(collectFragment);

        // The recommend tab is created with the type string "commend", which becomes that
        // fragment's categoryId for its requests.
        recommendFragment = BookListRecommendFragment.newInstance("commend");
        fragments.add(recommendFragment);


        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout, titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    /**
     * Reports on the tab currently shown: true only when that tab has loaded and is not
     * refreshing. Before initTabs runs every child is null, so the answer is false and the parent
     * blocks a gender switch.
     */
    public boolean isCurrentListAtTop(){
        boolean isAtTop= false;
        int currentPager = viewPager.getCurrentItem();
        if(currentPager==0 && newFragment!=null){
            isAtTop = newFragment.isListAtTop();
        }else if(currentPager == 1 && hotFragment!=null){
            isAtTop = hotFragment.isListAtTop();
        }else if(currentPager == 2 && collectFragment!=null){
            isAtTop = collectFragment.isListAtTop();
        }else if(currentPager ==3 && recommendFragment!=null){
            isAtTop = recommendFragment.isListAtTop();
        }
        return isAtTop;
    }



    /**
     * Passes true to each tab, which stores it and sends it with its next request; tabs not yet
     * built are skipped.
     */
    public void refreshTabs() {
        if(newFragment!=null){
            newFragment.refresh(true);
        }
        if(hotFragment!=null){
            hotFragment.refresh(true);
        }
        if(collectFragment!=null){
            collectFragment.refresh(true);
        }
        if(recommendFragment!=null){
            recommendFragment.refresh(true);
        }
    }

    @Override
    protected void onEventCallback(ValueHolder event) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This is the only place the tabs are built, so a fragment that gets no visible hint while
        // isFirstShow is set shows no tabs.
        if (isVisibleToUser && isFirstShow) {
            initTabs();
        } else {
            isFirstShow = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fragment_element_menu_bt:
                ElementMenuDialog elementMenuDialog = new ElementMenuDialog(getActivity(),menuClickListener);
                elementMenuDialog.show();
                break;
        }
    }
    /**
     * Login is checked before the button id, so a logged-out user reaches LoginActivity whichever
     * menu button was pressed.
     */
    private SafeClickListener menuClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            try {
                if(!UserManager.getInstance().isLoggedIn()){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    AppLauncher.getInstance().startActivity(getActivity(), intent);
                }else{
                    switch (view.getId()) {
                        case R.id.dialog_element_create_bt://创建书单
                            Intent intent1 = new Intent(getActivity(), CreateBookListActivity.class);
                            AppLauncher.getInstance().startActivity(getActivity(), intent1);
                            break;
                        case R.id.dialog_element_my_bt://我的书单
                            Intent intent2 = new Intent(getActivity(), MyBookListActivity.class);
                            AppLauncher.getInstance().startActivity(getActivity(), intent2);
                            break;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
}
