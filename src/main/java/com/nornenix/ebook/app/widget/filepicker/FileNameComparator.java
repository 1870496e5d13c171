/*
 * Puts directories before files, then orders each group by name without regard to case, so a
 * sorted list shows its folders first, alphabetically.
 */
package com.nornenix.ebook.app.widget.filepicker;

import java.io.File;
import java.util.Comparator;

/**
 * 文件夹在前, 同类按名称排序(不分大小写)
 */
public class FileNameComparator implements Comparator<File> {

    @Override
    public int compare(File left, File right) {
        if (left.isDirectory() != right.isDirectory()) {
            return left.isDirectory() ? -1 : 1;
        }
        return left.getName().compareToIgnoreCase(right.getName());
    }
}
