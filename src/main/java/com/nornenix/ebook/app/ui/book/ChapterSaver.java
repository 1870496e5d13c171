/*
 * Turns a chapter response from the server into a reader-ready text file and keeps the chapter
 * link records in step. downloadChapter and downloadChapterFromContent fetch the response over
 * HTTP and pass it to saveChapterContent. That method reads the JSON "data" object and updates the
 * current chapter and its two neighbours through saveChapterBean. It then strips HTML, keeps
 * indented lines that contain Chinese text, and writes them as "<chapterId>.txt" in folder "1"
 * under the books directory. isChapterCached, clearChapterFile and saveRawText use the same path
 * layout, built by buildChapterFilePath.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.utils.PathUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.StorageUtils;

import java.io.File;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Encapsulates chapter content downloading, parsing, and file-based persistence.
 */
public class ChapterSaver {

    /** Build the server URL for a chapter content request. */
    private static String buildChapterUrl(String novelId, String oid) {
        return ServerUrls.getBookChapterUrl(novelId, oid);
    }

    /** Download chapter content from the given URL. */
    private static String fetchChapterContent(String url) {
        // Starts as an empty string, so a thrown exception returns "", which every caller's
        // isEmpty check treats as failure.
        String response = "";
        try {
            response = HttpHelper.getString(url);
            // A response shorter than 10 characters is replaced with a localized tip string, so a
            // file holding that tip still gets written; a null response passes through unchanged.
            if (response != null && response.length() < 10) {
                response = ResourceUtils.getString((Context) null, R.string.tips_book_input_txt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /** Download and save a chapter using auto-built URL. */
    public static boolean downloadChapter(String novelId, String oid) {
        String response = null;
        try {
            String url = buildChapterUrl(novelId, oid);
            response = fetchChapterContent(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty response writes nothing and returns false.
        if (!TextUtils.isEmpty(response)) {
            return saveChapterContent(novelId, response, oid);
        }
        return false;
    }

    /** Download and save a chapter from an explicit URL. */
    public static boolean downloadChapterFromContent(String novelId, String oid, String url) {
        String response = null;
        try {
            response = fetchChapterContent(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(response)) {
            return saveChapterContent(novelId, response, oid);
        }
        return false;
    }

    /** Parse, process, and save chapter content to a local file. */
    public static boolean saveChapterContent(String novelId, String response, String chapterId) {
        if (TextUtils.isEmpty(response)) return false;
        String content;
        try {
            // If the response is not JSON, or has no "data" object (optString on null then
            // throws), the outer catch keeps the raw response as the content.
            JSONObject json = new JSONObject(response);
            JSONObject data = json.optJSONObject("data");
            content = data.optString("content");
            // The inner try lets a failure while updating link records leave the already parsed
            // content in use.
            try {
                boolean hasContent = data.optInt("hasContent") == 1;
                String cname = data.optString("cname");
                String pid = data.optString("pid");
                String nid = data.optString("nid");

                // An id of "-1" skips the update of that record.
                if (!"-1".equals(chapterId)) {
                    saveChapterBean(true, novelId, chapterId, cname, pid, nid, hasContent);
                }
                // Set prev's nid and next's pid for navigation linking
                if (!"-1".equals(pid)) {
                    // Example: saving chapter "12" with pid "11" and nid "13" sets nid "12" on
                    // record "11" and pid "12" on record "13". The "-2" passed for the other link
                    // makes saveChapterBean leave that field alone on an existing record, but a
                    // newly created record stores "-2" as given.
                    saveChapterBean(false, novelId, pid, "", "-2", chapterId, hasContent);
                }
                if (!"-1".equals(nid)) {
                    saveChapterBean(false, novelId, nid, "", chapterId, "-2", hasContent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            content = response;
        }
        // Line-break tags must become CRLF before the catch-all "<.+?>" runs, or they would be
        // erased with the other tags; "a<br/>b<span>c</span>" becomes "a\r\nbc".
        content = content.replaceAll("<br/>", "\r\n").replaceAll("&nbsp;", "")
                .replaceAll("<br>", "\r\n").replaceAll("<br />", "\r\n")
                .replaceAll("</br>", "\r\n").replaceAll("<p>", "\r\n")
                .replaceAll("<.+?>", "");
        StringBuffer contentBuffer = new StringBuffer();
        String[] lines = content.split("\r\n");
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            String paragraph = lines[i].trim();
            // Lines without Chinese text, as judged by ChapterPager.containsChinese, are dropped,
            // and so are lines that are empty after whitespace stripping; each kept line gets an
            // eight-space indent.
            if (!TextUtils.isEmpty(paragraph) && ChapterPager.containsChinese(paragraph)) {
                paragraph = stripWhitespace(paragraph);
                if (!TextUtils.isEmpty(paragraph)) {
                    contentBuffer.append("        " + paragraph);
                    if (i != len - 1) contentBuffer.append("\r\n");
                }
            }
        }
        String processed = contentBuffer.toString();
        // If every line was filtered out, the tip string is saved instead, so the written file is
        // not empty.
        if (TextUtils.isEmpty(processed)) {
            processed = ResourceUtils.getString((Context) null, R.string.tips_book_input_txt);
        }

        if (!TextUtils.isEmpty(processed)) {
            // Folder "1" matches the source "1" that isChapterCached and clearChapterFile pass to
            // buildChapterFilePath.
            StorageUtils.writeFile(PathUtils.getBooksDir() + "/" + novelId + "/1", chapterId + ".txt", processed);
            return true;
        }
        return false;
    }

    /**
     * Looks the record up first through GenderManager.findChapter, then in LitePal by novelId and
     * oid. An existing record gets only its non-empty, non-"-2" fields, and hasContent only when
     * isCurrent, in both the database row and the bean. Otherwise a new record is saved with every
     * field as passed plus a built URL. Either way the bean is handed back to
     * GenderManager.cacheChapter.
     */
    private static void saveChapterBean(boolean isCurrent, String novelId, String oid, String cname, String pid, String nid, boolean hasContent) {
        ChapterBean chapterBean = GenderManager.getInstance().findChapter(novelId, oid);
        if (chapterBean == null) {
            chapterBean = DataSupport.where("novelId = ? and oid = ?", novelId, oid)
                    .findFirst(ChapterBean.class);
        }
        if (chapterBean != null) {
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(novelId)) {
                values.put("novelId", novelId);
                chapterBean.setNovelId(novelId);
            }
            if (!TextUtils.isEmpty(oid) && !"-2".equals(oid)) {
                values.put("oid", oid);
                chapterBean.setOid(oid);
            }
            if (!TextUtils.isEmpty(cname)) {
                values.put("name", cname);
                chapterBean.setName(cname);
            }
            if (!TextUtils.isEmpty(pid) && !"-2".equals(pid)) {
                values.put("pid", pid);
                chapterBean.setPid(pid);
            }
            if (!TextUtils.isEmpty(nid) && !"-2".equals(nid)) {
                values.put("nid", nid);
                chapterBean.setNid(nid);
            }
            if (isCurrent) {
                values.put("hasContent", hasContent);
                chapterBean.setHasContent(hasContent);
            }
            DataSupport.updateAll(ChapterBean.class, values, "novelId = ? and oid = ?", novelId, oid);
        } else {
            chapterBean = new ChapterBean();
            chapterBean.setNovelId(novelId);
            chapterBean.setOid(oid);
            chapterBean.setName(cname);
            chapterBean.setUrl(buildChapterUrl(novelId, oid));
            chapterBean.setPid(pid);
            chapterBean.setNid(nid);
            chapterBean.setHasContent(hasContent);
            chapterBean.save();
        }
        GenderManager.getInstance().cacheChapter(chapterBean);
    }

    /** Strip whitespace variants from text. */
    private static String stripWhitespace(String text) {
        // Removes ASCII spaces, pairs of ideographic spaces (U+3000) and tabs.
        return text.replace(" ", "").replace("\u3000\u3000", "")
                .replace("\t", "").replace("\\s*|\t|\r|\n|\r\n", "");
    }

    /** Check if a chapter is already cached on disk. */
    public static boolean isChapterCached(String novelId, String oid) {
        try {
            String path = buildChapterFilePath(novelId, "1", oid);
            File f = new File(path);
            // A zero-length file counts as not cached.
            return f.exists() && f.length() > 0L;
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /** Delete a chapter's file on disk; true when no file is left. */
    public static boolean clearChapterFile(String novelId, String oid) {
        File f = new File(buildChapterFilePath(novelId, "1", oid));
        // Returns true when the file was absent or was deleted.
        return !f.exists() || f.delete();
    }

    /** Build the full file path for a chapter. */
    public static String buildChapterFilePath(String novelId, String source, String oid) {
        // Example: novelId "7", source "1", oid "12" gives the books directory followed by
        // "/7/1/12.txt".
        return PathUtils.getBooksDir() + "/" + novelId + "/" + source + "/" + oid + ".txt";
    }

    /** Format raw chapter text and save it to disk. */
    public static void saveRawText(String novelId, String oid, String text) {
        // Unlike saveChapterContent, this splits on "\n", keeps lines without Chinese text, has no
        // tip fallback, and writes nothing when the result is empty.
        String html = text.replaceAll("<.+?>", "");
        StringBuffer contentBuffer = new StringBuffer();
        String[] lines = html.split("\n");
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            String paragraph = lines[i].trim();
            if (!TextUtils.isEmpty(paragraph)) {
                paragraph = stripWhitespace(paragraph);
                if (!TextUtils.isEmpty(paragraph)) {
                    contentBuffer.append("        " + paragraph);
                    if (i != len - 1) contentBuffer.append("\n");
                }
            }
        }
        String processed = contentBuffer.toString();
        if (!TextUtils.isEmpty(processed)) {
            StorageUtils.writeFile(PathUtils.getBooksDir() + "/" + novelId + "/1", oid + ".txt", processed);
        }
    }
}
