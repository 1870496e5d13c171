package com.nornenix.ebook.app.ui.book;

import android.content.ContentValues;
import android.graphics.Color;

import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.SpUtils;

import org.litepal.crud.DataSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 阅读设置与书籍状态: 男女频选择, 目录刷新标记, 阅读记录
 */
public class GenderManager {

    /**
     * 男女频, 与服务器地址中的段相同; getGender() 为其下标
     */
    public static String[] genders = {"man", "lady"};

    private static final String GENDER_MALE_KEY = "SP_GENDER_MALE_KEY";
    private static final String TEXT_SIZE_KEY = "SP_READ_TEXT_SIZE_KEY";
    private static final String LINE_SPACING_KEY = "SP_READ_LINE_SPACING_KEY";
    private static final String TEXT_COLOR_KEY = "SP_READ_TEXT_COLOR_KEY";

    private static GenderManager instance;

    /**
     * 目录需要跳过缓存重新获取的书
     */
    private final Set<String> refreshBooks = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 正在阅读的书的目录: 书 id -> (章节 oid -> 章节)
     */
    private final Map<String, Map<String, ChapterBean>> chapterLists = Collections.synchronizedMap(
            new HashMap<String, Map<String, ChapterBean>>());

    public static synchronized GenderManager getInstance() {
        if (instance == null) {
            instance = new GenderManager();
        }
        return instance;
    }

    private GenderManager() {
    }

    /**
     * 0 男频, 1 女频, 2 尚未选择
     */
    public int getGender() {
        if (!SpUtils.getInstance().contains(GENDER_MALE_KEY)) {
            return 2;
        }
        return SpUtils.getInstance().getBoolean(GENDER_MALE_KEY, false) ? 0 : 1;
    }

    /**
     * 只有明确选择了男频才为 true
     */
    public boolean isMale() {
        return getGender() == 0;
    }

    public void setMale(boolean male) {
        SpUtils.getInstance().putBoolean(GENDER_MALE_KEY, male);
    }

    /**
     * 首次启动时的选择
     */
    public void saveGender(boolean male) {
        setMale(male);
    }

    /**
     * 章节缓存有变化, 下次获取目录时跳过缓存
     */
    public void refresh(String bookId) {
        refreshBooks.add(bookId);
    }

    public boolean isRefreshNeeded(String bookId) {
        return refreshBooks.contains(bookId);
    }

    public void clearRefreshFlag(String bookId) {
        refreshBooks.remove(bookId);
    }

    /**
     * 章节数(不含卷名行); chapters 为 null 时统计已保存的目录
     */
    public int getChapterCount(String novelId, List<ChapterBean> chapters) {
        if (chapters == null) {
            chapters = DataSupport.where("novelId = ?", novelId).find(ChapterBean.class);
        }
        int count = 0;
        for (ChapterBean chapter : chapters) {
            if (!chapter.isGroup()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 把阅读位置记到书架上的这本书
     */
    public void saveReadRecord(String bookId, String chapterId, String chapterName, int page) {
        ContentValues values = new ContentValues();
        values.put("readChapterId", chapterId);
        values.put("readChapterName", chapterName);
        values.put("readPage", page);
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", bookId);
    }

    /**
     * 记下书的目录; chapters 为 null 时读取已保存的目录
     */
    public void setChapterList(String bookId, LinkedList<ChapterBean> chapters) {
        List<ChapterBean> list = chapters;
        if (list == null) {
            list = DataSupport.where("novelId = ?", bookId).find(ChapterBean.class);
        }
        Map<String, ChapterBean> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setPosition(i);
            map.put(list.get(i).getOid(), list.get(i));
        }
        chapterLists.put(bookId, map);
    }

    public boolean hasChapterList(String bookId) {
        Map<String, ChapterBean> map = chapterLists.get(bookId);
        return map != null && !map.isEmpty();
    }

    /**
     * 内存中的章节, 没有时为 null
     */
    public ChapterBean findChapter(String novelId, String oid) {
        Map<String, ChapterBean> map = chapterLists.get(novelId);
        return map == null ? null : map.get(oid);
    }

    /**
     * 更新内存中的章节(只针对已记下目录的书)
     */
    public void cacheChapter(ChapterBean chapter) {
        Map<String, ChapterBean> map = chapterLists.get(chapter.getNovelId());
        if (map != null) {
            ChapterBean old = map.put(chapter.getOid(), chapter);
            chapter.setPosition(old != null ? old.getPosition() : map.size() - 1);
        }
    }

    public String getChapterName(String novelId, String chapterId) {
        ChapterBean chapter = findChapter(novelId, chapterId);
        return chapter == null ? "" : chapter.getName();
    }

    /**
     * 退出阅读时释放目录
     */
    public void release() {
        chapterLists.clear();
    }

    /**
     * 正文字号(像素)
     */
    public int getTextSize() {
        return Integer.parseInt(SpUtils.getInstance().getString(TEXT_SIZE_KEY, "50"));
    }

    /**
     * 正文行距(像素)
     */
    public float getLineSpacing() {
        return Float.parseFloat(SpUtils.getInstance().getString(LINE_SPACING_KEY, "35"));
    }

    /**
     * 正文颜色
     */
    public int getTextColor() {
        return Color.parseColor(SpUtils.getInstance().getString(TEXT_COLOR_KEY, "#000000"));
    }

    /**
     * 排版前的段落处理; 不改变文字长度, 分页按字节回退读取位置要求如此
     */
    public String filter(String paragraph) {
        return paragraph;
    }
}
