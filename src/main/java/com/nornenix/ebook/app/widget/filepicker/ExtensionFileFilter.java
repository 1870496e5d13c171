/*
 * Accepts a file for the picker when its name does not start with a dot and it is either a
 * directory or ends in one of the given extensions, compared without regard to case.
 */
package com.nornenix.ebook.app.widget.filepicker;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * 按扩展名过滤文件; 文件夹(隐藏的除外)总是通过, 以便逐级浏览
 */
public class ExtensionFileFilter implements FileFilter {

    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.getName().startsWith(".")) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : extensions) {
            // The dot is added here, so extensions are given without it: "TXT" matches "book.txt",
            // while ".txt" would need "..txt".
            if (name.endsWith("." + extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
