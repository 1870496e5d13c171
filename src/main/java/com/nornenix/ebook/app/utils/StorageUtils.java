package com.nornenix.ebook.app.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Files on the device: writing text files, deleting folders, and folder sizes as text.
 */
public class StorageUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void deleteFile(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static long getFolderSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * The size with two decimals and its unit, for example 1.50MB.
     */
    public static String formatSize(long size) {
        return format(size, "0.00");
    }

    /**
     * The size rounded to a whole number of its unit, for example 2MB.
     */
    public static String formatSizeRounded(long size) {
        return format(size, "0");
    }

    private static String format(long size, String pattern) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat(pattern).format(value) + UNITS[unit];
    }

    /**
     * Writes the text as UTF-8 to dir/fileName, creating dir when needed; true when written.
     */
    public static boolean writeFile(String dir, String fileName, String content) {
        OutputStream out = null;
        try {
            File folder = new File(dir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            out = new FileOutputStream(new File(folder, fileName));
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }
}
