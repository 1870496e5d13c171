/*
 * Extracts a zip archive entry by entry into a folder, streaming each file through one shared 8 KB
 * buffer; copyFile only turns its File arguments into absolute paths for copy. Any exception stops
 * the unpacking, leaves the files written so far in place and makes copy return false.
 */
package com.nornenix.ebook.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive (a bundled or downloaded pack of chapters) into a folder.
 */
public class FileCopyUtils {

    /**
     * Unpacks the archive at archivePath into destDir, creating the folders it needs; true when
     * every entry was written.
     */
    public static boolean copy(String archivePath, String destDir) {
        ZipInputStream zin = null;
        try {
            File dest = new File(destDir);
            dest.mkdirs();
            zin = new ZipInputStream(new FileInputStream(archivePath));
            byte[] buffer = new byte[8192];
            // The canonical form of destDir is computed once and is the prefix every entry's
            // canonical path is compared with.
            String destPath = dest.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(dest, entry.getName());
                String filePath = file.getCanonicalPath();
                // An entry whose resolved path leaves destDir, for example a name like ../x, fails
                // the whole unpack; adding the separator keeps a sibling folder such as dest2 from
                // counting as inside dest.
                if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry can come without its own
                // folder entry before it.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // writes exactly one file.
                    while ((len = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike; FileUtils.close ignores a null stream and
            // swallows errors from close.
            FileUtils.close(zin);
        }
        return false;
    }

    public static boolean copyFile(File archive, File destDir) {
        return copy(archive.getAbsolutePath(), destDir.getAbsolutePath());
    }
}
