/*
 * Keeps the reading shelf in the local CollectBook table through LitePal's DataSupport. Adding a
 * Book copies its details and a reading position into a new row, keyed by the string form of the
 * book's id, so adding the same book twice leaves one row. Each add of a new book first checks the
 * row count against MAX_SHELF_BOOKS. Full deletion also clears the book's chapter rows and its
 * folder under the books directory.
 */
package com.nornenix.ebook.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.utils.PathUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.StorageUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;

import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * 书架: CollectBook 表的增删查
 */
public class BookShelfManager {

    /**
     * 书架最多可放的书
     */
    public static final int MAX_SHELF_BOOKS = 200;

    /**
     * 加入书架, 从第一章第 1 页开始; 已在书架上的书不重复加入
     *
     * @param showTip 是否提示已加入
     */
    public void addBook(Context context, Book book, boolean showTip) {
        // Starts the reading position at the book's first chapter, with no chapter name and page
        // 1.
        addToShelf(context, book, book.getFirstChapterId(), "", 1, showTip);
    }

    /**
     * 加入书架并记下阅读位置; 书架已满时不加入
     */
    public void addToShelf(Context context, Book book, String chapterId, String chapterName, int page, boolean showTip) {
        String id = String.valueOf(book.getId());
        // An existing row is left untouched, keeping its saved reading position; the success tip
        // below still shows when asked.
        if (findBook(id) == null) {
            // When full, this returns before the success tip, so with showTip only the full
            // message appears.
            if (isShelfFull(context, showTip)) {
                return;
            }
            CollectBook collectBook = new CollectBook();
            collectBook.setCollectId(id);
            collectBook.setName(book.getName());
            collectBook.setAuthor(book.getAuthor());
            collectBook.setIcon(book.getImg());
            collectBook.setDesc(book.getDesc());
            collectBook.setBookType(book.getCName());
            collectBook.setReadChapterId(chapterId);
            collectBook.setReadChapterName(chapterName);
            collectBook.setReadPage(page);
            collectBook.setFirstChapterId(book.getFirstChapterId());
            collectBook.setLastCapterId(book.getLastChapterId());
            collectBook.setLastCapterName(book.getLastChapter());
            // Falls back to the update time when the book's last time is null or empty.
            collectBook.setLastUpdateTime(TextUtils.isEmpty(book.getLastTime()) ? book.getUpdateTime() : book.getLastTime());
            // The current epoch milliseconds, stored as text; loadBooks orders by it.
            collectBook.setSaveTime(String.valueOf(System.currentTimeMillis()));
            collectBook.setStickTime("");
            collectBook.setNew(false);
            collectBook.setLoginName(UserManager.getInstance().getLoginName());
            collectBook.save();
        }
        if (showTip) {
            ToastUtils2.show(context, R.string.shelf_add_success_txt);
        }
    }

    /**
     * 书架是否已满
     *
     * @param showTip 已满时是否提示
     */
    public boolean isShelfFull(Context context, boolean showTip) {
        // Counts every CollectBook row whatever its loginName, so the limit covers the whole
        // table; for example, 200 rows already means full.
        boolean full = DataSupport.count(CollectBook.class) >= MAX_SHELF_BOOKS;
        if (full && showTip) {
            ToastUtils2.show(context, ResourceUtils.getString(context, R.string.shelf_full_txt, MAX_SHELF_BOOKS));
        }
        return full;
    }

    /**
     * 导入的本地书加入书架; 已在书架上的(同一 collectId)不重复加入
     *
     * @return true 书架已满或未能存入
     */
    public boolean insertBook(Context context, CollectBook book) {
        // A book already present returns false, the same answer as a successful save.
        if (findBook(book.getCollectId()) != null) {
            return false;
        }
        // The full check runs first, so a full shelf never calls save and shows the full tip.
        return isShelfFull(context, true) || !book.save();
    }

    public CollectBook findBook(String collectId) {
        // Returns the first matching row, or null when collectId is not on the shelf.
        return DataSupport.where("collectId = ?", collectId).findFirst(CollectBook.class);
    }

    public CollectBook findByNameAuthor(String name, String author) {
        return DataSupport.where("name = ? and author = ?", name, author).findFirst(CollectBook.class);
    }

    /**
     * 置顶的在前, 其余按加入时间, 新的在前
     */
    public List<CollectBook> loadBooks() {
        // Both columns are compared as stored text: stickTime decides first, and saveTime only
        // among equal stick times.
        return DataSupport.order("stickTime desc, saveTime desc").find(CollectBook.class);
    }

    /**
     * 有阅读位置的书
     */
    public List<CollectBook> loadReadBooks() {
        // Rows with a NULL readChapterId drop out too, since an SQL comparison with NULL is never
        // true.
        return DataSupport.where("readChapterId <> ?", "").order("stickTime desc, saveTime desc")
                .find(CollectBook.class);
    }

    /**
     * 移出书架, 连同目录与已缓存的章节
     */
    public boolean deleteBooks(Context context, String[] ids) {
        try {
            // For each id, the shelf row, its chapter rows and its cached folder are removed in
            // that order. An exception stops the loop, leaving ids already handled deleted and the
            // rest untouched, and the result is false.
            for (String id : ids) {
                DataSupport.deleteAll(CollectBook.class, "collectId = ?", id);
                DataSupport.deleteAll(ChapterBean.class, "novelId = ?", id);
                StorageUtils.deleteFile(PathUtils.getBooksDir() + "/" + id);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void deleteBook(Context context, String id) {
        deleteBooks(context, new String[]{id});
    }

    /**
     * 只删除书架记录, 缓存保留
     */
    public void removeBooks(String[] ids) {
        for (String id : ids) {
            DataSupport.deleteAll(CollectBook.class, "collectId = ?", id);
        }
    }
}
