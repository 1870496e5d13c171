/*
 * Lets the user pick local book files from two tabs, an automatic scan list and a directory
 * browser, and adds them to the bookshelf database. Both fragments report selection changes
 * through RefreshListener, which updates the import button's count and background for the visible
 * tab. Pressing import copies the current tab's selection, builds CollectBook records in a
 * background AsyncTask, inserts them on the main thread through BookShelfManager, then refreshes
 * both lists. The toolbar offers a rescan action on the scan tab only, and on destroy a
 * refresh_shelf_book event is posted if an import was started.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.DataCache;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.FilePickerFragment;
import com.nornenix.ebook.app.ui.fragment.SmartScanFragment;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.utils.date.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 导入本地文件
 */
public class ImportFileActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String[] tabTitles;
    private List<Fragment> fragments = new ArrayList();
    private TabPagerAdapter pagerAdapter;
    private BookShelfManager importDao;
    private TextView importButton;
    private SmartScanFragment smartScanFragment;
    private FilePickerFragment phoneDirectoryFragment;
    /**
     * Set as soon as any import starts, whether or not a record is inserted; onDestroy reads it to
     * decide whether to ask the shelf to refresh.
     */
    private boolean hasImported;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_file);
        initViews();
        setupTabs();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.scan_file_actionbar, R.string.import_book_title_txt);
        importButton = findViewById(R.id.scan_file_import_bt);
        tabLayout = findViewById(R.id.scan_file_tablayout);
        viewPager = findViewById(R.id.scan_file_viewpager);
        // A limit of 2 keeps both tab fragments retained while paging, so their selections are
        // still there when updateImportButton or the import click reads them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching tabs changes both the count the button shows and whether the rescan
                // menu item is visible, so the menu is rebuilt as well.
                updateImportButton(position);
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        importButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Only the visible tab's selection is imported, copied into a new LinkedHashMap
                // that keeps the fragment's order and is separate from the fragment's own map.
                LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();
                if (tabLayout.getSelectedTabPosition() == 0) {
                    selectedFiles.putAll(smartScanFragment.getSelectedFiles());
                } else {
                    selectedFiles.putAll(phoneDirectoryFragment.getSelectedFiles());
                }

                // An empty selection does nothing, which matches the grey button state.
                if (selectedFiles.size() > 0) {
                    importFiles(selectedFiles);
                }
            }
        });
    }


    /**
     * 初始化Tabs
     */
    private void setupTabs() {

        // The title order must match the fragments list below: index 0 is the scan tab and index 1
        // the directory tab, and both the switch in updateImportButton and the click handler
        // depend on this.
        tabTitles = new String[]{
                ResourceUtils.getString(this, R.string.import_book_smart_scan_txt),
                ResourceUtils.getString(this, R.string.import_book_phone_directory_txt)};
        smartScanFragment = new SmartScanFragment();
        smartScanFragment.setListener(refreshListener);
        phoneDirectoryFragment = new FilePickerFragment();
        phoneDirectoryFragment.setListener(refreshListener);

        fragments.add(smartScanFragment);
        fragments.add(phoneDirectoryFragment);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, tabTitles, fragments);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        importDao = new BookShelfManager();
        // Runs after the adapter is attached, so the initial label reflects the selected tab.
        updateImportButton(tabLayout.getSelectedTabPosition());
    }

    private RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
            updateImportButton(tabLayout.getSelectedTabPosition());
        }
    };


    /**
     * 更新导入按钮状态
     */
    private void updateImportButton(int position) {
        // A position other than 0 or 1, or a fragment not yet created, leaves size at 0 and
        // therefore shows the disabled look.
        int size = 0;
        switch (position) {
            case 0:
                if (smartScanFragment != null) {
                    size = smartScanFragment.getSelectedCount();
                }
                break;
            case 1:
                if (phoneDirectoryFragment != null) {
                    size = phoneDirectoryFragment.getSelectedCount();
                }
                break;
        }
        // The count goes into the string resource as a suffix. With 3 files selected the argument
        // is "( 3)"; with none it is an empty string and the background switches to the grey
        // shape.
        if (size == 0) {
            importButton.setText(ResourceUtils.getString(this, R.string.import_book_imported_count_txt, ""));
            importButton.setBackgroundResource(R.drawable.shape_gray_bg);
        } else {
            importButton.setText(ResourceUtils.getString(this, R.string.import_book_imported_count_txt, "( " + size + ")"));
            importButton.setBackgroundResource(R.drawable.selector_register_bg);
        }
    }


    /**
     * 导入File工具
     */
    private void importFiles(LinkedHashMap<String, File> files) {
        hasImported = true;
        // The AsyncTask is raw-typed: doInBackground receives the Object array passed to execute
        // and returns the built list as an Object, which onPostExecute casts back.
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();

            }

            @Override
            protected Object doInBackground(Object[] params) {
                // File checks and record building run off the main thread; database inserts and
                // view updates wait for onPostExecute on the main thread.
                LinkedList<CollectBook> items = buildBooks((Void[]) params);
                return items;
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((LinkedList<CollectBook>) o);
            }

            protected LinkedList<CollectBook> buildBooks(Void... params) {
                LinkedList<CollectBook> items = new LinkedList<>();
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    // Each file has its own try, so a file that throws is logged and skipped while
                    // the rest are still built; files that no longer exist are skipped silently.
                    try {
                        File file = entry.getValue();
                        if (file.exists()) {
                            CollectBook item = new CollectBook();
                            // The id is the String hash of the file path, so importing the same
                            // path again always produces the same id.
                            item.setCollectId(String.valueOf(file.getPath().hashCode()));
                            String bookName = file.getName();
                            try {
                                // Strips the last extension: "novel.txt" gives "novel" and
                                // "a.b.epub" gives "a.b". For a name with no dot, lastIndexOf
                                // returns -1, substring throws, and the full name is kept.
                                bookName = bookName.substring(0, bookName.lastIndexOf("."));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            item.setName(bookName);
                            item.setReadChapterId("");
                            item.setReadChapterName("");
                            item.setReadPage(1);
                            // The icon field holds the absolute file path, which handleResult
                            // later uses as the key to remove files from the fragments.
                            item.setIcon(file.getAbsolutePath());
                            item.setLastCapterName("");
                            item.setLastCapterId("");
                            item.setFirstChapterId("0");
                            item.setLastUpdateTime(DateUtils.getCurrentTime());
                            item.setSaveTime(String.valueOf(System.currentTimeMillis()));
                            item.setStickTime("");
                            item.setNew(false);
                            item.setAuthor("");
                            item.setDesc("");
                            item.setBookType("本地导入");
                            item.setLoginName("");
                            item.setFileType(1);
                            items.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return items;
            }

            protected void handleResult(LinkedList<CollectBook> items) {
                super.onPostExecute(items);
                if (items != null) {
                    for (CollectBook item : items) {
                        if (!importDao.insertBook(ImportFileActivity.this, item)) {
                            if (smartScanFragment != null) {
                                smartScanFragment.removeSelectedFile(item.getIcon());
                                smartScanFragment.removeFileItem(item.getIcon());
                            }
                            if (phoneDirectoryFragment != null) {
                                phoneDirectoryFragment.removeSelectedFile(item.getIcon());
                                phoneDirectoryFragment.removeFileItem(item.getIcon());
                            }
                        } else {
                            break;
                        }

                    }
                    // Both lists are refreshed whichever tab was used, because entries may have
                    // been removed from either fragment above; the button count is then
                    // recomputed.
                    if (smartScanFragment != null) {
                        smartScanFragment.refreshList();
                    }
                    if (phoneDirectoryFragment != null) {
                        phoneDirectoryFragment.refreshList();
                    }
                    updateImportButton(tabLayout.getSelectedTabPosition());
                }
                // Placed outside the null check, so the dialog is dismissed even when no list came
                // back.
                hideLoading();
            }

        }.execute(new Void[0]);

    }


    /**
     * 显示进度框
     */
    private void showLoading() {
        try {
            // The dialog is created on first use and reused for later imports; exceptions from
            // showing it are only logged, so the import still proceeds.
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(this, false);
            }
            loadingDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏进度框
     */
    private void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_activity_toolbar_search_bt:
                if (smartScanFragment != null) {
                    // Removing the cached scan entry before scanning also hides this action the
                    // next time the menu is prepared, because onPrepareOptionsMenu shows it only
                    // while that key is cached.
                    DataCache.getInstance().remove(AppKeys.smartScanLocalFilesKey);
                    smartScanFragment.scanBooks();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The generic search action from the shared menu resource is always hidden here; the
        // rescan item shows only on tab 0 once a scan result is cached.
        menu.findItem(R.id.action_search).setVisible(false);
        MenuItem itemSure = menu.findItem(R.id.search_activity_toolbar_search_bt);
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == 0 && DataCache.getInstance().contains(AppKeys.smartScanLocalFilesKey)) {
            itemSure.setTitle(ResourceUtils.getString(this, R.string.import_book_scan_txt));
            itemSure.setVisible(true);
        } else {
            itemSure.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The event goes to other subscribers through the default EventBus; it is skipped when no
        // import was started.
        if (hasImported) {
            ValueHolder valueHolder = new ValueHolder<>();
            valueHolder.setName("refresh_shelf_book");
            EventBus.getDefault().post(valueHolder);
        }
    }


    /**
     * Implemented by this activity and handed to both fragments, so they can ask it to recount the
     * selection after it changes.
     */
    public interface RefreshListener {
        /**
         * 刷新按钮
         */
        void onRefresh();


    }
}
