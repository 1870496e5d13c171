/*
 * Splits a chapter's text file into pages of lines and keeps the result in an in-memory map keyed
 * by a book id and chapter id joined with '='. paginate maps the chapter file read-only, then
 * calls buildPage repeatedly; each call reads newline-terminated lines from the shared readOffset,
 * breaks them to the given width with the content paint, and stops once the accumulated height
 * reaches the given height. Text that did not fit is pushed back by moving readOffset back. The
 * lookup methods use "1" as the book part of the key, the same value paginate stores under, and
 * give empty text or zero when nothing is cached.
 */
package com.nornenix.ebook.app.ui.book;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChapterPager {
    // key: "1=<chapterId>" -> List<Vector> （分页好的所有页）
    private Map<String, List<Vector>> pageCache = new HashMap<>();
    /**
     * Parse state shared by paginate, buildPage and readLineBytes; it only holds meaning during a
     * paginate call, which is synchronized.
     */
    private java.nio.MappedByteBuffer mappedBuffer = null;
    private int fileLength = 0;
    private int readOffset = 0;
    /**
     * Used both to decode lines and to re-encode leftover text, so the byte count moved back
     * matches the bytes read.
     */
    private String charset = "UTF-8";

    public List<Vector> getPages(String chapterId) {
        return pageCache.get(buildKey("1", chapterId));
    }

    public void putPages(String bookId, String chapterId, List<Vector> pages) {
        pageCache.put(buildKey(bookId, chapterId), pages);
    }

    public void removePages(String chapterId) {
        pageCache.remove(buildKey("1", chapterId));
    }

    public void clearAll() {
        pageCache.clear();
    }

    /**
     * 获取指定页的文本
     */
    public String getPageText(String chapterId, int pageIdx) {
        // pageIdx is 1-based. A page whose first line is the LOAD_FAILED marker, an empty page, or
        // an out-of-range index all give empty text, the latter two through the caught exception;
        // a 5-line page returns all 5 lines joined with no separator.
        String lineText = "";
        List<Vector> pages = pageCache.get(buildKey("1", chapterId));
        if (pages != null && pages.size() > 0) {
            try {
                if (!"LOAD_FAILED".equals(pages.get(pageIdx - 1).get(0).toString())) {
                    // The line limit comes from the number of lines on the page, and is capped
                    // at 8.
                    int length = (pages.get(pageIdx - 1).size() < 8) ? pages.get(pageIdx - 1).size() : 8;
                    for (int j = 0; j < length; j++) {
                        lineText += pages.get(pageIdx - 1).get(j).toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lineText;
    }

    /**
     * 获取指定页文本的全部内容
     */
    public String getPageTextAll(String chapterId, int pageIdx) {
        // Same lookup as getPageText but joins every line of the page, with no cap.
        String lineText = "";
        List<Vector> pages = pageCache.get(buildKey("1", chapterId));
        if (pages != null) {
            try {
                if (!pages.get(pageIdx - 1).get(0).toString().equals("LOAD_FAILED")) {
                    int length = pages.get(pageIdx - 1).size();
                    for (int j = 0; j < length; j++) {
                        lineText += pages.get(pageIdx - 1).get(j).toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lineText;
    }

    /**
     * 分页
     */
    public synchronized void paginate(String bookId, String chapterId, String chapterName,
                                      float visibleWidth, float visibleHeight) {
        // Resets the read position, maps the chapter file, then builds pages until the offset
        // reaches the file length; only the first page reserves room for the title, because
        // isTitle starts false.
        try {
            readOffset = 0;
            fileLength = 0;
            try {
                File file = new File(ChapterSaver.buildChapterFilePath(bookId, "1", chapterId));
                if (file != null && file.exists()) {
                    // If the file is missing, fileLength stays 0, the do-while still builds one
                    // empty page, and that single page is cached.
                    fileLength = (int) file.length();
                    java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r");
                    try {
                        java.nio.channels.FileChannel channel = raf.getChannel();
                        mappedBuffer = channel.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, fileLength);
                    } finally {
                        // The mapping stays valid after the channel and file are closed.
                        raf.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                fileLength = 0;
                mappedBuffer = null;
            }
            boolean isTitle = false;
            List<Vector> pageVector = new ArrayList<>();
            // The do-while guarantees at least one page.
            do {
                Vector contentVector = buildPage(visibleWidth, visibleHeight, chapterId, chapterName, isTitle);
                pageVector.add(contentVector);
                // Every page after the first is built with isTitle true, which skips the title
                // height reservation.
                isTitle = true;
            } while (readOffset < fileLength);
            if (readOffset >= fileLength) {
                // 保存分页结果到内存缓存
                putPages("1", chapterId, pageVector);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 重置 mappedBuffer
            if (mappedBuffer != null) {
                ((Buffer) mappedBuffer).clear();
            }
        }
    }

    /**
     * 根据当前文字样式，从当前读取位置构建一页
     */
    protected synchronized Vector<String> buildPage(float width, float height, String chapterId,
                                                     String chapterName, boolean isTitle) {
        // On the first page, reserves three line heights plus one per wrapped title line; with
        // text size 40, spacing 10 and a title that wraps to two lines, 150 + 100 = 250 is
        // reserved before any content.
        String paragraph = "";
        Vector<String> lines = new Vector<>();
        float lineHeight = 0;
        if (!isTitle) {
            lineHeight += 3 * (ReadStyle.getInstance().getContentPaint().getTextSize() + ReadStyle.getInstance().getLineSpacing());
            String tempName = chapterName;
            while (tempName.length() > 0) {
                int widths = ReadStyle.getInstance().getTitlePaint().breakText(tempName, true, width, null);
                tempName = tempName.substring(widths);
                lineHeight += ReadStyle.getInstance().getContentPaint().getTextSize() + ReadStyle.getInstance().getLineSpacing();
            }
        }
        try {
            while (readOffset < fileLength) {
                try {
                    // Each read takes the bytes up to and including the next newline, and the
                    // offset moves past all of them before layout.
                    byte[] paraBuf = readLineBytes(readOffset);
                    if (paraBuf != null) {
                        paragraph = new String(paraBuf, charset);
                        paragraph = GenderManager.getInstance().filter(paragraph);
                        readOffset += paraBuf.length;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                while (paragraph.length() > 0) {
                    // breakText gives how many characters fit in the width; the chunk is cut there
                    // and line breaks are stripped, so a chunk holding only a newline adds no
                    // line.
                    int nSize = ReadStyle.getInstance().getContentPaint().breakText(paragraph, true, width,
                            null);
                    String text = paragraph.substring(0, nSize).replaceAll("\r|\n", "");
                    if (TextUtils.isEmpty(text)) {
                        paragraph = paragraph.substring(nSize);
                    } else {
                        lines.add(text);
                        paragraph = paragraph.substring(nSize);
                        lineHeight = lineHeight
                                + ReadStyle.getInstance().getContentPaint().getTextSize();
                        lineHeight += ReadStyle.getInstance().getLineSpacing();
                        // Once height is reached, the rest of the paragraph stays unplaced. The
                        // overflow per line is stored under the line count as key: 12 lines
                        // reaching 1230 against a height of 1200 store 2.5 under "12".
                        if (lineHeight >= height) {
                            try {
                                int size = lines.size();
                                String key = String.valueOf(size);
                                ReadStyle.getInstance().putCharWidth(key, (lineHeight - height) / size);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                // 页已满时，把未排入的文字退回读取位置
                if (paragraph.length() != 0) {
                    try {
                        // The leftover text is re-encoded and its byte length subtracted, so the
                        // next page starts at its first unplaced character.
                        readOffset = readOffset - (paragraph.getBytes(charset)).length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // 结束当前的，如果未处理完成
                if (lineHeight >= height) {
                    try {
                        int size = lines.size();
                        String key = String.valueOf(size);
                        float tmpTint = (lineHeight - height) / size;
                        ReadStyle.getInstance().putCharWidth(key, tmpTint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return lines;
                }
                // getDefaultTint is added after each paragraph that was placed in full.
                lineHeight = lineHeight + ReadStyle.getInstance().getDefaultTint();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Reached when the file ends before the page fills, so the last page may be shorter.
        return lines;
    }

    /**
     * 从 MappedByteBuffer 中读取一行（从 offset 开始到下一个 '\n' 为止）
     * 返回字节数组，范围为 [offset, lineEnd)
     */
    private byte[] readLineBytes(int offset) {
        try {
            // Scans from offset to the first '\n' inclusive, or to the file end, then copies that
            // range; a last line with no newline is returned whole, and any failure returns null.
            int lineEnd = offset;
            while (lineEnd < fileLength) {
                byte b = mappedBuffer.get(lineEnd++);
                if (b == '\n') {
                    break;
                }
            }
            // 范围：offset -> lineEnd，包含 '\n'
            int length = lineEnd - offset;
            byte[] lineBytes = new byte[length];
            for (int i = 0; i < length; i++) {
                lineBytes[i] = mappedBuffer.get(offset + i);
            }
            return lineBytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean containsChinese(String str) {
        // True if any character falls in U+4E00 to U+9FA5 of the CJK Unified Ideographs block; the
        // pattern is compiled on every call.
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    public int getPageCount(String chapterId) {
        try {
            // Zero when the chapter has not been paginated.
            List<Vector> pages = pageCache.get(buildKey("1", chapterId));
            if (pages != null) {
                return pages.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String buildKey(String bookId, String chapterId) {
        // Book "1" and chapter "42" give "1=42".
        return bookId + "=" + chapterId;
    }
}
