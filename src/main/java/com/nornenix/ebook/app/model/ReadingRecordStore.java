/*
 * Keeps a reader's local records: bookmarks and footprints are stored as LitePal rows through
 * DataSupport, and recent searches are kept in one preference string. Footprints and search
 * history are each capped by trimming the oldest entry when a new one is added. The current gender
 * index is read from GenderManager to supply keyword choices. Book queries are sent as a form POST
 * whose result reaches the caller's JsonCallback.
 */
package com.nornenix.ebook.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.bean.SearchStr;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class ReadingRecordStore {

    public List<String> getHotKeywords() {
        // Copies the entries of GenderManager.genders in their original order.
        List<String> hotKeywords = new ArrayList<>();
        for (String keyword : GenderManager.genders) {
            hotKeywords.add(keyword);
        }
        return hotKeywords;
    }

    /**
     * Returns the current gender when it is a valid index into genders, and 0 otherwise. For
     * example, gender 5 with three entries gives 0.
     */
    public int getSelectedIndex() {
        int selectedIndex = 0;
        for (int i = 0; i < GenderManager.genders.length; i++) {
            if (GenderManager.getInstance().getGender() == i) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    public List<BookMark> findBookMarks(String novelId) {
        return DataSupport.where("novelId = ?", novelId)
                .order("saveTime desc").find(BookMark.class);
    }

    public void saveBookMark(BookMark mark) {
        // The save time is stamped here, so findBookMarks can list marks newest first by saveTime.
        mark.setSaveTime(String.valueOf(System.currentTimeMillis()));
        mark.save();
    }

    public void deleteBookMark(String novelId, String chapterId, String readPage) {
        // Every row that matches all three keys is removed, including duplicates.
        DataSupport.deleteAll(BookMark.class, "novelId = ? and chapterId = ? and readPage = ?",
                novelId, chapterId, readPage);
    }

    public boolean hasBookMark(String novelId, String chapterId, String readPage) {
        BookMark mark = DataSupport.where("novelId = ? and chapterId = ? and readPage = ?",
                novelId, chapterId, readPage).findFirst(BookMark.class);
        return mark != null;
    }

    public List<String> loadSearchStrs() {
        List<String> ss = new ArrayList<>();
        // On any failure the rows copied so far are returned, so the result is never null.
        try {
            List<SearchStr> ls = DataSupport.findAll(SearchStr.class);
            for (SearchStr s : ls) {
                ss.add(s.getStr());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ss;
    }


    public List<String> getSearchHistory() {
        List<String> searchHistoryList = new ArrayList<>();
        try {
            // History is one string with a '#' after each entry, such as "b#a#". Empty pieces are
            // skipped, so an empty value yields an empty list.
            String history = SpUtils.getInstance().getString("search_history_key", "");
            for (String string : history.split("#")) {
                if (!TextUtils.isEmpty(string)) {
                    searchHistoryList.add(string);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchHistoryList;
    }

    public void addSearchHistory(String searchStr) {
        try {
            String oldHistory = SpUtils.getInstance().getString("search_history_key", "");
            List<String> searchHistoryList = new ArrayList<>();
            if (!TextUtils.isEmpty(oldHistory)) {
                for (String string : oldHistory.split("#")) {
                    // An existing copy of the new term is dropped, so a repeated search moves to
                    // the front instead of appearing twice.
                    if (!TextUtils.isEmpty(string) && !searchStr.equals(string)) {
                        searchHistoryList.add(string);
                    }
                }
                //已存满5条时移除最旧的一条
                if (searchHistoryList.size() >= 5) {
                    searchHistoryList.remove(searchHistoryList.size() - 1);
                }
            }
            // Index 0 is the newest entry, so the stored order runs from newest to oldest. For
            // example, with five terms already stored, the last is removed and the new one is
            // inserted here, which leaves five.
            searchHistoryList.add(0, searchStr);
            String newHistory = "";
            // For example, ["c","b"] becomes "c#b#". The trailing '#' leaves an empty last piece,
            // which getSearchHistory drops.
            for (String string : searchHistoryList) {
                newHistory += string + "#";
            }
            SpUtils.getInstance().putString("search_history_key", newHistory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearSearchHistory() {
        SpUtils.getInstance().putString("search_history_key", "");
    }

    public List<Footprint> getFootprints() {
        return DataSupport.order("saveTime desc").find(Footprint.class);
    }

    public void clearFootprints() {
        DataSupport.deleteAll(Footprint.class);
    }

    public void addFootprint(Book book) {
        try {
            // Any earlier footprint for the same book is deleted first, so each book keeps one row
            // and its newest time.
            DataSupport.deleteAll(Footprint.class, "novelId = ?", String.valueOf(book.getId()));
            Footprint fp = new Footprint();
            fp.setName(book.getName());
            fp.setAuthor(book.getAuthor());
            fp.setCategory(book.getCName());
            fp.setContent(book.getDesc());
            fp.setIcon(book.getImg());
            fp.setNovelId(String.valueOf(book.getId()));
            fp.setSaveTime(String.valueOf(System.currentTimeMillis()));
            fp.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The count runs outside the try block, so trimming still happens when saving fails.
        int fpCount = DataSupport.count(Footprint.class);
        // When the count passes 30, the oldest row is removed.
        if (fpCount > 30) {
            // Only the single oldest row by saveTime is removed on each call.
            DataSupport.order("saveTime asc").findFirst(Footprint.class).delete();
        }
    }

    /**
     * The form POST shows the loading dialog and always goes to the book query URL.
     */
    public void postRequest(Context context, Map<String,String>params, JsonCallback callback){
        HttpHelper.createFormRequest(context, HttpHelper.RequestMethod.post)
                .setShowDialog(true)
                .setParams(params)
                .setUrl(ServerUrls.getBookQueryUrl()).execute(callback);
    }
}
