/*
 * Settings screen that shows the app version and the size of the on-disk book cache, and offers
 * actions for the disclaimer, an update check and two kinds of cache clearing. The version label
 * gets a patch offset appended, read from a CacheBean row keyed by the version code. The cache
 * size is computed on a TaskExecutor thread and posted back to the UI thread. Both clear actions
 * first ask for confirmation in a tips dialog, then run on AsyncTask's thread pool. A shared
 * loading dialog is shown before each clear and dismissed after it.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.CacheFailedBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.CacheDownloader;
import com.nornenix.ebook.app.cache.ChapterCache;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.AppUtils;
import com.nornenix.ebook.app.utils.PathUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.StorageUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.TipsDialog;

import java.io.File;

import org.litepal.crud.DataSupport;

public class SetActivity extends BaseActivity {

    /**
     * versionText is filled once in initView. cacheSizeText is filled by the background size task
     * and again after a disk clear.
     */
    private TextView versionText, cacheSizeText;
    /**
     * Shared by both clear tasks and created by whichever task runs first.
     */
    private LoadingDialog loadingDialog;

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.set_disclaimer_layout:
                    Intent intent = new Intent(SetActivity.this, DisclaimerActivity.class);
                    startActivity(intent);
                    break;
                case R.id.set_checknew_layout:
                    checkNewVersion();
                    break;
                case R.id.clear_disk_cache_layout:
                    // Both clear actions run only after the user confirms in the tips dialog.
                    showTipDialog(SetActivity.this,
                            ResourceUtils.getString(SetActivity.this, R.string.tips_id_local_clear_txt),
                            new TipsDialog.OkListener() {
                                @Override
                                public void onOk() {
                                    clearDiskCache();
                                }
                            });
                    break;
                case R.id.clear_other_cache_layout:
                    showTipDialog(SetActivity.this,
                            ResourceUtils.getString(SetActivity.this, R.string.tips_id_local_clear_other_cache_txt),
                            new TipsDialog.OkListener() {
                                @Override
                                public void onOk() {
                                    clearOtherCache();
                                }
                            });
                    break;
                default:

                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initView();
    }

    private void initView() {
        initTopBarOnlyTitle(R.id.set_actionbar, R.string.setting_title_txt);

        versionText = (TextView) findViewById(R.id.set_soft_version_txt);
        cacheSizeText = (TextView) findViewById(R.id.set_disk_cache_size_txt);

        // Example: version name 2.1 and version code 30 give "v2.1". A CacheBean with url
        // APP_PATCH_VERSION_KEY30 and data "4" turns this into "v2.1_4". Non-numeric data throws
        // NumberFormatException, which is caught, and the plain version is kept.
        String version = "v" + AppUtils.getVersionName(this);
        String versionCode = String.valueOf(AppUtils.getVersionCode(this));
        try {
            CacheBean patchBean = DataSupport.where("url = ?", "APP_PATCH_VERSION_KEY" + versionCode).findFirst(CacheBean.class);
            if(patchBean!=null){
                String data = patchBean.getData();
                int offset = Integer.parseInt(data);
                version = version + "_"+String.valueOf(offset);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        versionText.setText(version);

        findViewById(R.id.set_disclaimer_layout).setOnClickListener(clickListener);
        findViewById(R.id.set_checknew_layout).setOnClickListener(clickListener);
        findViewById(R.id.clear_disk_cache_layout).setOnClickListener(clickListener);
        findViewById(R.id.clear_other_cache_layout).setOnClickListener(clickListener);

        // The books directory is measured off the main thread. The text is set through
        // runOnUiThread because views may only be changed on the main thread.
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(PathUtils.getBooksDir());
                    long folderSize = StorageUtils.getFolderSize(dir);
                    final String size = StorageUtils.formatSize(folderSize);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cacheSizeText.setText(size);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkNewVersion() {
        AppHelper.checkAppUpdate(this, true);
    }

    private void clearDiskCache() {
        // Runs on AsyncTask's thread pool rather than the default serial executor, so it does not
        // queue behind other serial AsyncTasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // The message is set only when the dialog is created, which both clear tasks rely
                // on because they use the same text.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(SetActivity.this, false);
                    loadingDialog.setMessage(ResourceUtils.getString(SetActivity.this, R.string.tips_clear_in_txt));
                }
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Order: the chapter cache is cleared with a null argument, running downloads are
                // stopped, and only then is the books directory deleted and the database reset.
                try {
                    // delete all
                    ChapterCache.getInstance().delete((String) null);
                    CacheDownloader.getInstance().stopAll();
                    StorageUtils.deleteFile(new File(PathUtils.getBooksDir()).getAbsolutePath());

                    // Every CollectBook row gets progress 0 and state 1, and every CacheFailedBean
                    // row is removed, bringing the database records in line with the emptied
                    // directory.
                    ContentValues mContentValues = new ContentValues();
                    mContentValues.put("progress", 0);
                    mContentValues.put("state", 1);
                    DataSupport.updateAll(CollectBook.class, mContentValues);
                    DataSupport.deleteAll(CacheFailedBean.class);
                    // The downloader is refreshed last, after the records it reads from have been
                    // reset.
                    CacheDownloader.getInstance().refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void vo) {
                try {
                    loadingDialog.dismiss();
                    File dir = new File(PathUtils.getBooksDir());
                    // The size is measured again here on the UI thread, unlike initView, which
                    // measures in the background.
                    cacheSizeText.setText(StorageUtils.formatSize(StorageUtils.getFolderSize(dir)));
                    ToastUtils2.show(SetActivity.this,
                            ResourceUtils.getString(SetActivity.this, R.string.tips_clear_finish_txt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void clearOtherCache() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(SetActivity.this, false);
                    loadingDialog.setMessage(ResourceUtils.getString(SetActivity.this, R.string.tips_clear_in_txt));
                }
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Removes only CacheBean rows whose clear column equals "true"; all other rows
                    // stay.
                    DataSupport.deleteAll(CacheBean.class, "clear = ?", "true");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void vo) {
                try {
                    loadingDialog.dismiss();
                    ToastUtils2.show(SetActivity.this,
                            ResourceUtils.getString(SetActivity.this, R.string.tips_clear_finish_txt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onEventCallback(ValueHolder holder) {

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
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
