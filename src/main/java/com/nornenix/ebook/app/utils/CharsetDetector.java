package com.nornenix.ebook.app.utils;

/**
 * Guesses the charset of a text: a byte order mark decides, else text that is valid UTF-8 is
 * UTF-8, and anything else is taken as GBK (Chinese text files). Never null.
 */
public class CharsetDetector {

    public static String detect(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "UTF-8";
        }
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xEF && (bytes[1] & 0xff) == 0xBB && (bytes[2] & 0xff) == 0xBF) {
            return "UTF-8";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xFE) {
            return "UTF-16LE";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF) {
            return "UTF-16BE";
        }
        return isUtf8(bytes) ? "UTF-8" : "GBK";
    }

    public static String detectCharset(byte[] bytes) {
        return detect(bytes);
    }

    public static String detectFileCharset(String path) {
        return detect(FileUtils.readBytes(path));
    }

    /**
     * True when every byte sequence is well-formed UTF-8; a sequence cut off at the very end
     * still counts.
     */
    private static boolean isUtf8(byte[] bytes) {
        int i = 0;
        while (i < bytes.length) {
            int b = bytes[i] & 0xff;
            int follow;
            if (b < 0x80) {
                follow = 0;
            } else if (b >= 0xC2 && b <= 0xDF) {
                follow = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                follow = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                follow = 3;
            } else {
                return false;
            }
            for (int j = 1; j <= follow; j++) {
                if (i + j >= bytes.length) {
                    return true;
                }
                if ((bytes[i + j] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
