/*
 * Lets the user browse folders and pick .txt files. Browsing starts in /sdcard/Download, or in
 * StorageHelper's download directory when that folder is missing. Every folder change goes through
 * loadFiles, which lists the folder with the extension filter and toggles the empty view, and the
 * list is then handed to the adapter. Tapping a folder enters it; tapping a file toggles it in
 * selectedFiles. The back view moves to the parent and clears the selection. The host activity
 * reads and edits the selection through the public methods and is told of changes through its
 * RefreshListener.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.ui.BaseListFragment2;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.filepicker.ExtensionFileFilter;
import com.nornenix.ebook.app.widget.filepicker.FileListAdapter;
import com.nornenix.ebook.app.widget.filepicker.FileNameComparator;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class FilePickerFragment extends BaseListFragment2<File> {

    private TextView pathView;
    private TextView backView;
    private View emptyView;
    private EasyRecyclerView recyclerView;

    private FileListAdapter adapter;
    private ExtensionFileFilter fileFilter;
    private String currentPath;
    private ImportFileActivity.RefreshListener listener;
    /**
     * Keyed by absolute path, so a file can be selected only once. Files stay in the order they
     * were picked. getSelectedFiles hands out this same map, so callers see and change the live
     * selection.
     */
    private LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_picker, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // The adapter, list and click bindings are set up only when the storage state is
        // MEDIA_MOUNTED. Otherwise adapter stays null and the list stays empty.
        if (isSdcardMounted()) {
            setupFileList();
        }
    }

    private void initViews() {
        pathView = (TextView) getView().findViewById(R.id.tv_path);
        backView = (TextView) getView().findViewById(R.id.tv_back);
        emptyView = getView().findViewById(R.id.empty_view);
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
    }

    private void setupFileList() {
        currentPath = "/sdcard/Download";
        if (!new File(currentPath).exists()) {
            currentPath = StorageHelper.getInstance().getDownloadDir();
        }
        setPathText(currentPath);
        // Only the txt extension is given to the filter; listFiles applies it to each folder that
        // is opened.
        fileFilter = new ExtensionFileFilter(new String[]{"txt"});
        adapter = new FileListAdapter(getActivity(), fileFilter);
        initAdapter(recyclerView, adapter, false, false);
        List<File> files = loadFiles(currentPath);
        adapter.setFiles(files);
        adapter.notifyDataSetChanged();
        bindListeners();
    }

    private void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });
        adapter.setOnItemClickListener(this);
    }

    public void navigateUp() {
        File parentFile = new File(currentPath);
        String parentPath = parentFile.getParent();
        // Stop at the file system root
        if (parentPath != null && !parentPath.equals("/")) {
            currentPath = parentPath;
            List<File> files = loadFiles(currentPath);
            adapter.setFiles(files);
            recyclerView.scrollToPosition(0);
            setPathText(currentPath);
            // A new folder starts with no selection, and the listener is called after the
            // selection is cleared.
            selectedFiles.clear();
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    /**
     * Drops only the selection entry. The row stays in the list until removeFileItem removes it
     * from the adapter.
     */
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

    private void enterDirectory(int position) {
        // Only directory rows reach here, and the row's absolute path becomes the current folder.
        currentPath = adapter.getItem(position).getAbsolutePath();
        setPathText(currentPath);
        List<File> files = loadFiles(currentPath);
        adapter.setFiles(files);
        recyclerView.scrollToPosition(0);
    }

    private List<File> loadFiles(String path) {
        List<File> files = listFiles(path, fileFilter);
        if (files != null && files.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        return files;
    }

    /**
     * Returns an empty list when File.listFiles gives null, which it does when the path is not a
     * readable directory. Otherwise the entries are copied into a new list, skipping any entry
     * named exactly like the package, and sorted with FileNameComparator.
     */
    public static List<File> listFiles(String dirpath, FileFilter fileFilter) {
        List<File> fileList = null;
        File filePath = new File(dirpath);
        File[] files = filePath.listFiles(fileFilter);
        if (files == null) {
            fileList = new ArrayList<>();
        } else {
            fileList = Arrays.asList(files);
            List<File> retList = new ArrayList<File>();
            // Skip the app's own data folder
            for (int i = 0; i < fileList.size(); i++) {
                File file = (File) fileList.get(i);
                if (!file.getName().equals(AppContext.getInstance().getPackageName())) {
                    retList.add(file);
                }
            }
            Collections.sort(retList, new FileNameComparator());
            fileList = retList;
        }
        return fileList;
    }

    private boolean isSdcardMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private void setPathText(String path) {
        pathView.setText(path);
    }

    public void setListener(ImportFileActivity.RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }

    @Override
    public void onItemClick(int position) {
        if (adapter.getItem(position).isDirectory()) {
            enterDirectory(position);
        } else {
            File file = adapter.getItem(position);
            // Keyed by absolute path, so a second tap on the same file deselects it; the listener
            // is called either way.
            if (selectedFiles.containsKey(file.getAbsolutePath())) {
                selectedFiles.remove(file.getAbsolutePath());
            } else {
                selectedFiles.put(file.getAbsolutePath(), file);
            }
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

}
