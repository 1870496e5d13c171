/*
 * Converts between JSON and the app's beans using the Gson instance from GsonUtil. Single objects
 * and some lists come inside a response wrapper read from a JSONObject, whose data field is
 * returned; other lists are read directly from a JSONArray. Most converters catch every exception,
 * print it and return null, and treat an empty list the same as a failure. formListToChapterBean
 * instead walks the JSON by hand and merges in chapter data already stored through LitePal.
 */
package com.nornenix.ebook.app.net.utils;

import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bean.DonateOrder;
import com.nornenix.ebook.app.bean.PayCommodity;
import com.nornenix.ebook.app.bean.PayOther;
import com.nornenix.ebook.app.bean.SearchPlatform;
import com.nornenix.ebook.app.bean.WebSite;
import com.nornenix.ebook.app.utils.RspBase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class GsonDataHelper {
    /**
     * BeanToJson
     */
    public static String Bean2Json(List<Book> list) {
        // A null list yields "[]"; a Book that fails to round-trip through JSONObject is skipped,
        // so the array can be shorter than the list.
        JSONArray jsonArray = new JSONArray();
        Gson gson = GsonUtil.getGson();
        if (list != null) {
            for (Book mb : list) {
                try {
                    // Each Book is serialized by Gson, then reparsed so it can be put into the
                    // org.json array.
                    JSONObject jsonObj = new JSONObject(gson.toJson(mb));
                    jsonArray.put(jsonObj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * Book
     */
    public static Book formBook(JSONObject json) {
        try {
            Gson gson = GsonUtil.getGson();
            // The anonymous TypeToken subclass keeps the generic type RspBase<Book> at runtime,
            // which Gson needs to fill data with a Book rather than a map.
            Type t = new TypeToken<RspBase<Book>>() {
            }.getType();
            // json is turned back into a string and parsed again by Gson, so the whole object is
            // reparsed on each call.
            RspBase<Book> base = gson.fromJson(json.toString(), t);
            Book item = base.getData();
            // A missing data field, a null json or a parse failure all return null.
            if (item != null) {
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * List<Book>
     */
    public static List<Book> formListToBook(JSONObject json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<RspBase<List<Book>>>() {
            }.getType();
            RspBase<List<Book>> base = gson.fromJson(json.toString(), t);
            List<Book> list = base.getData();
            // An empty list is returned as null, so callers see null both for no results and for
            // errors.
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * List<SearchPlatform>
     */
    public static List<SearchPlatform> formListToSearchPlatform(JSONObject json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<RspBase<List<SearchPlatform>>>() {
            }.getType();
            RspBase<List<SearchPlatform>> base = gson.fromJson(json.toString(), t);
            List<SearchPlatform> list = base.getData();
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * List<Classify>
     */
    public static List<Classify> formListToClassify(JSONObject json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<RspBase<List<Classify>>>() {
            }.getType();
            RspBase<List<Classify>> base = gson.fromJson(json.toString(), t);
            List<Classify> list = base.getData();
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the wrapper readers above, these array readers take the list straight from the
     * JSONArray with no data field.
     */
    public static List<Book> formClassListToBook(JSONArray json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<List<Book>>() {
            }.getType();
            List<Book> list = gson.fromJson(json.toString(), t);
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 充值项目
     */
    public static List<PayCommodity> formClassListToPayCommodity(String packageName, JSONArray json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<List<PayCommodity>>() {
            }.getType();
            List<PayCommodity> list = gson.fromJson(json.toString(), t);
            if (list != null && list.size() > 0) {
                List<PayCommodity> mList = new ArrayList<>();
                for (PayCommodity item : list) {
                    // Only items whose pkg equals packageName are kept; a non-empty source with no
                    // match returns an empty list, not null, and an item with a null pkg throws,
                    // which is caught and returns null.
                    if (item.getPkg().equals(packageName)) {
                        mList.add(item);
                    }
                }
                return mList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<PayOther> formClassListPayOther(JSONArray json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<List<PayOther>>() {
            }.getType();
            List<PayOther> list = gson.fromJson(json.toString(), t);
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<WebSite> formClassListWebSite(JSONArray json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<List<WebSite>>() {
            }.getType();
            List<WebSite> list = gson.fromJson(json.toString(), t);
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 书籍源
     */
    public static List<ChapterSource> forChapterSource(JSONArray json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<List<ChapterSource>>() {
            }.getType();
            List<ChapterSource> list = gson.fromJson(json.toString(), t);
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 书籍章节源
     */
    public static List<BookElement> formClassListToBookElement(JSONArray json) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<List<BookElement>>() {
            }.getType();
            List<BookElement> list = gson.fromJson(json.toString(), t);
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<ChapterBean> formListToChapterBean(String bookId, JSONObject data) {
        List<ChapterBean> chapters = null;
        // Loads chapters already stored for this book and indexes them by oid, a later duplicate
        // oid replacing the earlier one, so their pid and nid can be carried over.
        List<ChapterBean> aos = DataSupport.where("novelId = ?", bookId).find(ChapterBean.class);
        HashMap<String, ChapterBean> readedMap = new HashMap<>();
        if (aos != null) {
            for (ChapterBean bean : aos) {
                readedMap.put(bean.getOid(), bean);
            }
        }
        // chapters is never null on return; with no list array it stays empty.
        chapters = new ArrayList<>();
        // Not inside a try: data must hold a data object, or dataObj is null and the next call
        // throws; a missing list just returns an empty list.
        JSONObject dataObj = data.optJSONObject("data");
        JSONArray rollArray = dataObj.optJSONArray("list");
        if (rollArray != null) {
            // Expected shape: data.list is an array of rolls, each with a name and its own list of
            // chapter objects carrying id, name and hasContent.
            int rollSize = rollArray.length();
            for (int x = 0; x < rollSize; x++) {
                JSONObject rollObj = rollArray.optJSONObject(x);
                if (rollObj != null) {
                    String rollName = rollObj.optString("name");
                    ChapterBean bean = new ChapterBean();
                    // A roll with a non-empty name first adds a header entry marked by the
                    // ROLLNAME_LAYOUT_KEY url, with empty pid and nid and no content; a nameless
                    // roll adds no header, but its chapters still follow.
                    if (!TextUtils.isEmpty(rollName)) {
                        bean.setNovelId(bookId);
                        // Header oids use the current time in milliseconds, so they are not ids
                        // from the server.
                        bean.setOid(String.valueOf(System.currentTimeMillis()));
                        bean.setUrl("ROLLNAME_LAYOUT_KEY");
                        bean.setName(rollName);
                        bean.setRollName(rollName);
                        bean.setPid("");
                        bean.setNid("");
                        bean.setHasContent(false);
                        chapters.add(bean);
                    }
                    JSONArray itemsArray = rollObj.optJSONArray("list");
                    if (itemsArray != null) {
                        int itemSize = itemsArray.length();
                        for (int y = 0; y < itemSize; y++) {
                            JSONObject itemObj = itemsArray.optJSONObject(y);
                            if (itemObj != null) {
                                ChapterBean beanY = new ChapterBean();
                                String oid = itemObj.optString("id");
                                // Stored pid and nid are copied only when a stored chapter has the
                                // same oid; new chapters get empty strings.
                                ChapterBean readed = readedMap.get(oid);
                                beanY.setNovelId(bookId);
                                beanY.setOid(oid);
                                // The chapter url is derived from the book id and chapter id
                                // through ServerUrls.
                                beanY.setUrl(ServerUrls.getBookChapterUrl(bookId, oid));
                                beanY.setName(itemObj.optString("name"));
                                beanY.setRollName(rollName);
                                beanY.setPid(readed != null ? readed.getPid() : "");
                                beanY.setNid(readed != null ? readed.getNid() : "");
                                // hasContent is true only for the integer 1; a missing key reads
                                // as 0 and gives false.
                                beanY.setHasContent(itemObj.optInt("hasContent") == 1 ? true : false);
                                chapters.add(beanY);
                            }
                        }
                    }
                }
            }
        }
        return chapters;
    }

    public static DonateOrder formDonateOrder(JSONObject json) {
        try {
            Gson gson = GsonUtil.getGson();
            // Same wrapper pattern as formBook, returning the DonateOrder in data or null.
            Type t = new TypeToken<RspBase<DonateOrder>>() {
            }.getType();
            RspBase<DonateOrder> base = gson.fromJson(json.toString(), t);
            DonateOrder item = base.getData();
            if (item != null) {
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
