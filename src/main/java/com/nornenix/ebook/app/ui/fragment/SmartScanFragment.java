/*
 * Finds .txt files through the media store, so the user can pick books to import without browsing
 * folders. A tap on the scan layout hides it and starts scanBooks. That AsyncTask queries in the
 * background, then on the main thread fills the adapter and stores the result in DataCache.
 * setupFileList reads that cache first, so a later instance of this fragment shows the last scan
 * without scanning again. Tapping a row toggles it in selectedFiles. The host activity reads or
 * trims the selection through the public methods and hears of each change through its
 * RefreshListener.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.cache.DataCache;
import com.nornenix.ebook.app.ui.BaseListFragment2;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.StorageUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.filepicker.ExtensionFileFilter;
import com.nornenix.ebook.app.widget.filepicker.FileListAdapter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SmartScanFragment extends BaseListFragment2<File> implements View.OnClickListener {

    private LinearLayout bookLayout;
    private View emptyView;
    private EasyRecyclerView recyclerView;
    private FileListAdapter adapter;
    private ImportFileActivity.RefreshListener listener;
    private LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_scan_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupFileList();
    }

    /**
     * The tip text shows 1 * 1024 * 1024 = 1,048,576 bytes formatted by
     * StorageUtils.formatSizeRounded, the same limit queryTxtFiles applies.
     */
    private void initViews() {
        bookLayout = (LinearLayout) getView().findViewById(R.id.scan_book_layout);
        // The scan layout is the only view given this click listener here, so onClick below always
        // means start a scan.
        bookLayout.setOnClickListener(this);
        emptyView = getView().findViewById(R.id.empty_view);
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
        ((TextView) getView().findViewById(R.id.scan_book_tips_txt)).setText(ResourceUtils.getString(getActivity(),
                R.string.import_book_scan_book_txt, StorageUtils.formatSizeRounded((long) (1 * 1024 * 1024))));
    }

    private void setupFileList() {
        adapter = new FileListAdapter(getActivity(), new ExtensionFileFilter(new String[]{"txt"}));
        initAdapter(recyclerView, adapter, false, false);
        // Restore the result of the previous scan
        List<File> files = (List<File>) DataCache.getInstance().get(AppKeys.smartScanLocalFilesKey);
        // A cached non-empty list hides the scan prompt. A missing or empty cache leaves the
        // prompt visible and the adapter empty.
        if (files != null && files.size() > 0) {
            bookLayout.setVisibility(View.GONE);
            adapter.setFiles(files);
        }
        adapter.setOnItemClickListener(this);
    }

    public void scanBooks() {
        // Progress is shown before the query and the list is restored after it. The result is
        // cached under smartScanLocalFilesKey only when at least one file was found, so an empty
        // scan keeps the earlier cached list.
        AsyncTask<Void, List<File>, List<File>> task = new AsyncTask<Void, List<File>, List<File>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.showProgress();
            }

            @Override
            protected List<File> doInBackground(Void... voids) {
                // Runs on a pool thread and calls getActivity(). A detached fragment yields an
                // empty result.
                return queryTxtFiles();
            }

            @Override
            protected void onPostExecute(List<File> files) {
                super.onPostExecute(files);
                // Any exception from the view updates is caught and printed, so this callback
                // never throws.
                try {
                    recyclerView.showRecycler();
                    if (files == null || files.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        adapter.setFiles(files);
                        recyclerView.getRecyclerView().scrollToPosition(0);
                        DataCache.getInstance().put(AppKeys.smartScanLocalFilesKey, files);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // THREAD_POOL_EXECUTOR runs the task in parallel, instead of queued behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeSelectedFile(String path) {
        selectedFiles.remove(path);
    }

    public void removeFileItem(String path) {
        adapter.removeFile(path);
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedFiles.size();
    }

    public LinkedHashMap<String, File> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Queries the media store for .txt files of at least 1 MB, newest first,
     * leaving out files inside the app's own folder.
     */
    private List<File> queryTxtFiles() {
        // Only the DATA column, the file path, is read. The LIKE pattern %.txt picks paths ending
        // in .txt.
        String[] cols = new String[]{
                MediaStore.Files.FileColumns.DATA
        };
        Activity activity = getActivity();
        if (activity == null) {
            return new ArrayList<>();
        }
        Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://media/external/file"), cols,
                MediaStore.Files.FileColumns.DATA + " like ?", new String[]{"%.txt"},
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        List<File> files = new ArrayList<>();
        if (cursor == null) {
            return files;
        }
        try {
            String myPackageName = activity.getPackageName();
            while (cursor.moveToNext()) {
                // Per-row guard: a row whose path cannot be read or turned into a File is printed
                // and skipped, and the loop goes on.
                try {
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    // File.length() returns 0 for a file that no longer exists, so stale media
                    // store rows fall below the limit and are dropped.
                    if (file.length() >= 1 * 1024 * 1024) {
                        // Substring test on the full path against the package name.
                        if (!path.contains(myPackageName)) {
                            files.add(file);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a normal finish and after a caught failure alike, since both try blocks
        // catch their exceptions.
        cursor.close();
        return files;
    }

    public void setListener(ImportFileActivity.RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }

    @Override
    public void onClick(View v) {
        // The prompt is hidden before scanning, and nothing in this fragment shows it again.
        bookLayout.setVisibility(View.GONE);
        scanBooks();
    }

    @Override
    public void onItemClick(int position) {
        try {
            File file = adapter.getItem(position);
            // Keyed by absolute path: a first tap selects the file and a second tap deselects it.
            // The listener is called after each change.
            if (selectedFiles.containsKey(file.getAbsolutePath())) {
                selectedFiles.remove(file.getAbsolutePath());
            } else {
                selectedFiles.put(file.getAbsolutePath(), file);
            }
            if (listener != null) {
                listener.onRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
