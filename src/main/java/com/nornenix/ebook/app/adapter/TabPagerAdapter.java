/*
 * Pages a fixed list of fragments in a tab layout, and adds one empty tab per title at
 * construction. A page's title comes from the chapter list or bookmark fragment when the page is
 * one of those. Otherwise it comes from the titles array at the same position.
 */
package com.nornenix.ebook.app.adapter;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nornenix.ebook.app.ui.fragment.BookMarkFragment;
import com.nornenix.ebook.app.ui.fragment.ChapterListFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;
    private String[] titles;

    public TabPagerAdapter(FragmentManager manager, TabLayout tabLayout, String[] titles, List<Fragment> fragments) {
        super(manager);
        this.fragments = fragments;
        this.titles = titles;

        if (tabLayout != null && this.titles != null) {
            // 每个标题对应新建一个 Tab
            for (String title : this.titles) {
                // The tabs are added without text; the loop variable is unused, and only the
                // number of titles matters.
                tabLayout.addTab(tabLayout.newTab());
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count follows the fragment list, not the titles array.
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment instanceof ChapterListFragment) {
            return ((ChapterListFragment) fragment).getTitle();
        } else if (fragment instanceof BookMarkFragment) {
            return ((BookMarkFragment) fragment).getTitle();
        }
        // titles needs an entry for each position that is not a chapter list or bookmark fragment,
        // or this index fails.
        return titles[position];
    }
}
