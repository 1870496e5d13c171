/*
 * Shows files for import. setFiles replaces the whole list and redraws it, and removeFile drops
 * the entry with a matching absolute path. Each row shows the name, plus either the file size or,
 * for a directory, how many of its entries pass the shared ExtensionFileFilter.
 */
package com.nornenix.ebook.app.widget.filepicker;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.StorageUtils;

import java.io.File;
import java.util.List;

/**
 * 导入文件列表: 文件显示大小, 文件夹显示其中可导入的项数
 */
public class FileListAdapter extends BaseListAdapter<File> {

    private final ExtensionFileFilter fileFilter;

    public FileListAdapter(Context context, ExtensionFileFilter fileFilter) {
        super(context);
        this.fileFilter = fileFilter;
    }

    public void setFiles(List<File> files) {
        clear();
        addAll(files);
        notifyDataSetChanged();
    }

    public void removeFile(String path) {
        // Only the first entry with that path is removed, and a path with no match leaves the list
        // as it was.
        for (File file : getAllData()) {
            if (file.getAbsolutePath().equals(path)) {
                remove(file);
                return;
            }
        }
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<File>(parent, R.layout.item_file_list_layout) {
            @Override
            public void bind(File file) {
                setText(R.id.item_file_name_txt, file.getName());
                if (file.isDirectory()) {
                    // listFiles runs on each bind, so the count is taken when the row is bound.
                    // Subfolders that are not hidden count too. A null result, from an unreadable
                    // directory or an I/O error, shows as 0.
                    File[] children = file.listFiles(fileFilter);
                    setText(R.id.item_file_info_txt, ResourceUtils.getString(getContext(),
                            R.string.import_book_file_count_txt, children == null ? 0 : children.length));
                } else {
                    setText(R.id.item_file_info_txt, StorageUtils.formatSize(file.length()));
                }
            }
        };
    }
}
