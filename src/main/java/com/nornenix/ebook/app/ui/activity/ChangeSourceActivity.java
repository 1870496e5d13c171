/*
 * Lets the user replace the text of one chapter by picking another source for it. Each refresh
 * seeds the list with the chapter's own URL under the default-source label. It then queries the
 * server with the book name, author and a sanitized chapter name, and appends the returned
 * sources. Once that query has answered, tapping a row starts a background task that fetches the
 * chapter text from the chosen source and writes it to the book's chapter file. On success it
 * posts a ValueHolder named CHANGE_SOURCE_KEY and closes. There are three fetch paths: the
 * original URL, a zip for 推荐源, or an HTML page cleaned with the source's rule.
 */
package com.nornenix.ebook.app.ui.activity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ChangeSourceAdapter;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.net.OkHttpManager;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.ui.book.ChapterPager;
import com.nornenix.ebook.app.ui.book.ChapterSaver;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.CharsetDetector;
import com.nornenix.ebook.app.utils.FileCopyUtils;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.HtmlUtils;
import com.nornenix.ebook.app.utils.PathUtils;
import com.nornenix.ebook.app.utils.StorageUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 换源界面
 *
 */
public class ChangeSourceActivity extends BaseRVActivity<ChapterSource> {

    private String bookId;
    private String bookName;
    private String author;
    /**
     * Defaults to empty so the title and sanitizeFileName get a string even when no chapterBean
     * was passed.
     */
    private String chapterName = "";
    /**
     * The chapter being replaced; when it is null, refresh adds no rows and makes no query, and
     * clicks are ignored.
     */
    private ChapterBean chapterBean;
    private EasyRecyclerView recyclerView;
    private AsyncTask<Void, Void, Boolean> changeSourceTask;
    /**
     * Set on both success and failure of the source query; until then row clicks do nothing.
     */
    private boolean dataLoaded;
    /**
     * Kept so onDestroy can pass the same URL to HttpHelper.cancel.
     */
    private String searchUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When auto-rotate is off, the screen is locked to landscape and the swipe-back gesture is
        // disabled.
        if (!GenderManager.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSwipeBackLayout().setEnableGesture(false);
        }
        setContentView(R.layout.activity_change_source);
        Intent intent = getIntent();
        bookId = intent.getStringExtra("bookId");
        bookName = intent.getStringExtra("bookName");
        author = intent.getStringExtra("author");
        chapterBean = (ChapterBean) intent.getSerializableExtra("chapterBean");
        if (chapterBean != null) {
            chapterName = chapterBean.getName();
        }
        initViews();
        setupList();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.change_source_actionbar, chapterName);
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
    }

    private void setupList() {
        recyclerView.setAutoAddItem(false);
        mAdapter = new ChangeSourceAdapter(this);
        initAdapter(recyclerView, mAdapter, true, false);
        // loadSources is reached only through onRefresh, which clears and reseeds the list before
        // querying.
        recyclerView.setRefreshing(true);
        mAdapter.setOnItemClickListener(this);
    }

    private void loadSources() {
        // The chapter name is sanitized before going into the query, so for example "Ch 1: Start?"
        // is sent as "Ch 1： Start？".
        String url = sanitizeFileName(chapterName);
        searchUrl = ServerUrls.getApiSourceUrl(bookName, author, url);
        HttpHelper.createFormRequest(this, HttpHelper.RequestMethod.get)
                .setUrl(searchUrl).execute(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing data array adds no rows but still ends the refresh and sets
                // dataLoaded.
                JSONArray arrays = json.optJSONArray("data");
                if (arrays != null) {
                    List<ChapterSource> list = GsonDataHelper.forChapterSource(arrays);
                    if (list != null && list.size() > 0) {
                        int size = list.size();
                        for (int i = 0; i < size; ++i) {
                            if ("推荐源".equals(list.get(i).getWebName())) {
                                list.add(0, list.remove(i));
                                break;
                            }
                        }
                        // Server sources are appended after the default row added in onRefresh, so
                        // position 0 stays the chapter's own URL.
                        mAdapter.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                recyclerView.setRefreshing(false);
                dataLoaded = true;
            }

            @Override
            public void onFailure(String msg) {
                // Failure also sets dataLoaded, which leaves the default row clickable.
                dataLoaded = true;
                recyclerView.setRefreshing(false);
            }
        });
    }


    /**
     * Runs on the background thread and returns false on a non-success response or any exception,
     * otherwise true after the file write. It decodes the whole body with the detected charset and
     * turns break and paragraph tags into CRLF. It applies HtmlUtils.extractText with the source's
     * rule and replacement. It keeps only non-empty lines that ChapterPager.containsChinese
     * accepts, indents each by eight spaces, and writes the result to booksDir/bookId/1/<oid>.txt.
     */
    private boolean downloadChapterContent(String url, String regRule, String replacement) {
        try {
            Response response = null;
            try {
                Request request = new Request.Builder().url(url).tag(url).get().build();
                OkHttpClient okHttpClient = OkHttpManager.getInstance().getOkHttpClient();
                // execute blocks until the response arrives, which is why this is only called from
                // doInBackground.
                response = okHttpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            ByteArrayOutputStream bos = null;
            BufferedInputStream bis = null;
            try {
                bos = new ByteArrayOutputStream();
                bis = new BufferedInputStream(response.body().byteStream());
                // The whole body is buffered in memory because charset detection needs the
                // complete byte array before decoding.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bis.close();

                String charset = CharsetDetector.detectCharset(bos.toByteArray());
                String content = new String(bos.toByteArray(), charset);
                // Line breaks become CRLF before extraction so the later split yields one line per
                // paragraph. None of these patterns contain regex metacharacters, so replaceAll
                // matches them literally.
                String replace = "<br/>";
                String replacement2 = "\r\n";
                content = content.replaceAll(replace, replacement2);
                content = content.replaceAll("&nbsp;", "");
                content = content.replaceAll("<br>", replacement2);
                content = content.replaceAll("<br />", replacement2);
                content = content.replaceAll("</br>", replacement2);
                content = content.replaceAll("<p>", replacement2);
                content = HtmlUtils.extractText(content, regRule, replacement);
                StringBuffer sb = new StringBuffer();
                // Example: the lines "  abc", "", "第一章" leave only "        第一章", because empty
                // lines and lines without Chinese are dropped.
                String[] lineStrings = content.split("\r\n");
                int totalLine = lineStrings.length;
                for (int i = 0; i < totalLine; ++i) {
                    content = lineStrings[i].trim();
                    if (TextUtils.isEmpty(content)) {
                        continue;
                    }
                    if (!ChapterPager.containsChinese(content)) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(content)) {
                        sb.append("        " + content);
                        // CRLF is skipped only after the last split line, so if that last line was
                        // dropped, the kept text ends with a CRLF.
                        if (i != totalLine - 1) {
                            sb.append("\r\n");
                        }
                    }
                }
                String chapterContent = sb.toString();
                // Both non-original branches write this same booksDir/bookId/1/<oid>.txt file.
                String dirName = PathUtils.getBooksDir() + "/" + bookId + "/1";
                StorageUtils.writeFile(dirName, chapterBean.getOid() + ".txt", chapterContent);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Clearing first means repeated refreshes do not duplicate rows, and the original-source
        // row is always re-added first.
        super.onRefresh();
        mAdapter.clear();
        if (chapterBean != null) {
            ChapterSource source = new ChapterSource();
            source.setUrl(chapterBean.getUrl());
            source.setWebName(getString(R.string.book_defult_source_txt));
            mAdapter.add(source);
            mAdapter.notifyDataSetChanged();
            loadSources();
        }
    }


    public void showLoading() {
        recyclerView.showProgress();
    }

    public void hideLoading() {
        recyclerView.hideProgress();
        recyclerView.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SystemUiHelper.immersionEnabled = false;
        // Stops any pending source query for searchUrl when the screen goes away.
        HttpHelper.cancel(searchUrl);
    }


    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onEventCallback(ValueHolder arg) {
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    /**
     * Swaps characters that cannot appear in file names for full-width or lookalike ones, and
     * double quotes for spaces. All other characters pass unchanged; for example "a|b*c" becomes
     * "a╎b﹡c".
     */
    private String sanitizeFileName(String fileName) {
        fileName = fileName.replace(":", "：");
        fileName = fileName.replace("\"", " ");
        fileName = fileName.replace("\"", " ");
        fileName = fileName.replace("?", "？");
        fileName = fileName.replace("|", "╎");
        fileName = fileName.replace("*", "﹡");
        return fileName;
    }

    @Override
    public void onItemClick(int postion) {
        // Taps are ignored until the source query has answered, and always when there is no
        // chapter.
        if (dataLoaded && chapterBean != null) {
            ChapterSource source = mAdapter.getItem(postion);
            final String url = source.getUrl();
            final String regRule = source.getRegRule();
            final String replacement = source.getReplacement();
            final String webName = source.getWebName();
            changeSourceTask = new AsyncTask<Void, Void, Boolean>() {

                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }

                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    // Picking the chapter's own URL redownloads it through ChapterSaver, and the
                    // result is set to true without inspecting that call.
                    if (url.equals(chapterBean.getUrl())) {
                        ChapterSaver.downloadChapter(bookId, chapterBean.getOid());
                        result = true;
                    } else {
                        // This source delivers a zip. It is downloaded into the file dir under a
                        // timestamp name and handed to FileCopyUtils.copyFile with a path in the
                        // unzip dir. The first file listed under that path is then read with its
                        // detected charset and written as the chapter.
                        if ("推荐源".equals(webName)) {
                            File temp2File = null;
                            File temp2File2 = null;
                            try {
                                // A millisecond timestamp gives each attempt its own temp names.
                                String dirName = System.currentTimeMillis() + ".zip";
                                File dirFile = new File(StorageHelper.getInstance().getFileDir(), dirName);
                                File dirFile2 = new File(StorageHelper.getInstance().getUnzipDir(), dirName);
                                boolean isDownloadOK = FileUtils.downloadFile(url, dirFile);
                                if (isDownloadOK && FileCopyUtils.copyFile(dirFile, dirFile2)) {
                                    File[] files = dirFile2.listFiles();
                                    if (files != null && files.length > 0) {
                                        File cacheFile = files[0];
                                        if (cacheFile != null && cacheFile.exists()) {
                                            String charset = CharsetDetector.detectFileCharset(cacheFile.getAbsolutePath());
                                            String chapterContent = FileUtils.readFile(cacheFile, charset);
                                            String dirName2 = PathUtils.getBooksDir() + "/" + bookId + "/1";
                                            StorageUtils.writeFile(dirName2, chapterBean.getOid() + ".txt", chapterContent);
                                            result = true;
                                        }
                                        try {
                                            cacheFile.delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                temp2File = dirFile;
                                temp2File2 = dirFile2;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            } finally {
                                // Once recorded, both temp paths are deleted whether or not the
                                // chapter was written.
                                if (temp2File != null) {
                                    try {
                                        temp2File.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (temp2File2 != null) {
                                    try {
                                        temp2File2.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // Any other source has its HTML page scraped with that source's
                            // extraction rule and replacement.
                            result = downloadChapterContent(url, regRule, replacement);
                        }
                    }
                    return result;
                }

                // Runs on the main thread. On success the ValueHolder named CHANGE_SOURCE_KEY is
                // passed to the call below and the screen closes. Otherwise a load-failed toast
                // appears and the user can pick another row.
                protected void onPostExecute(Boolean isSuccess) {
                    super.onPostExecute(isSuccess);
                    try {
                        hideLoading();
                        if (isSuccess) {
                            ValueHolder<ChapterBean> arg = new ValueHolder<ChapterBean>();
                            arg.setName("CHANGE_SOURCE_KEY");
                            EventBus.getDefault().post(arg);
                            finish();
                        } else {
                            ToastUtils2.show(ChangeSourceActivity.this, R.string.tips_loadfaild_txt);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The thread-pool executor runs this in parallel instead of queuing behind other
            // AsyncTasks on the default serial executor.
            changeSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
