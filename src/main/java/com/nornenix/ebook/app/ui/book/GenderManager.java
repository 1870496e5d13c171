/*
 * Keeps reading and shelf preferences in SpUtils and tracks book state for the reader. Numeric
 * settings are written and read as strings, and unparsable values fall back to defaults through
 * getInt. An in-memory catalog per book maps chapter oid to ChapterBean; it is filled by
 * setChapterList, from the given list or from saved LitePal rows, updated by cacheChapter, and
 * dropped by release. Chapter lookups use that catalog first and fall back to the database and
 * ChapterSaver files. Reading position, bookmarks, footprints and the reported-chapter list are
 * also written here, and the single instance is shared through getInstance.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.model.ReadingRecordStore;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;

import org.greenrobot.eventbus.EventBus;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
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

    /**
     * Settings stored through putInt, setTextSize and setLineSpacing are strings under these keys,
     * so they must be read back by parsing getString.
     */
    private static final String GENDER_MALE_KEY = "SP_GENDER_MALE_KEY";
    private static final String TEXT_SIZE_KEY = "SP_READ_TEXT_SIZE_KEY";
    private static final String LINE_SPACING_KEY = "SP_READ_LINE_SPACING_KEY";
    private static final String TEXT_COLOR_KEY = "SP_READ_TEXT_COLOR_KEY";
    private static final String BG_COLOR_KEY = "SP_READ_BG_COLOR_KEY";
    private static final String PAGE_MODE_KEY = "SP_READ_PAGE_MODE_KEY";
    private static final String AUTO_READ_TYPE_KEY = "SP_AUTO_READ_TYPE_KEY";
    private static final String SCROLL_SPEED_KEY = "SP_AUTO_READ_SPEED_KEY";
    private static final String BRIGHTNESS_KEY = "SP_READ_BRIGHTNESS_KEY";
    private static final String SCREEN_CLOSE_MODE_KEY = "SP_SCREEN_CLOSE_MODE_KEY";
    private static final String PORTRAIT_KEY = "SP_READ_PORTRAIT_KEY";
    private static final String FULLSCREEN_KEY = "SP_READ_FULLSCREEN_KEY";
    private static final String FULLSCREEN_CLICK_NEXT_KEY = "SP_FULLSCREEN_CLICK_NEXT_KEY";
    private static final String VOLUME_FLIP_KEY = "SP_VOLUME_FLIP_PAGE_KEY";
    private static final String SHELF_MODE_KEY = "SP_SHELF_MODE_KEY";
    private static final String REPORTED_CHAPTERS_KEY = "SP_REPORTED_CHAPTERS_KEY";

    /**
     * Created lazily; getInstance is synchronized on the class, so concurrent first calls still
     * build only one instance.
     */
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
        // The presence check is needed because getBoolean's default false would otherwise turn
        // "never chosen" into 1.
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
        // Flags only accumulate; a book stays flagged, and keeps skipping the cache, until
        // clearRefreshFlag removes it.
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
            // A null list is replaced by the saved rows; an empty list returns 0 without querying.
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
        // Only existing CollectBook rows with a matching collectId are changed; nothing is
        // inserted when the book is not on the shelf.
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
        // LinkedHashMap keeps catalog order for getChapterList; a repeated oid replaces the
        // earlier value but keeps its first slot.
        Map<String, ChapterBean> map = new LinkedHashMap<>();
        int position = 0;
        for (ChapterBean chapter : list) {
            // 卷名行与其后的第一章同号, 章节按阅读顺序编号
            chapter.setPosition(position);
            if (!chapter.isGroup()) {
                position++;
            }
            map.put(chapter.getOid(), chapter);
        }
        // Replaces any catalog already held for this book.
        chapterLists.put(bookId, map);
    }

    /**
     * 内存中的目录(不含卷名行), 按阅读顺序
     */
    public List<ChapterBean> getChapterList(String bookId) {
        List<ChapterBean> result = new ArrayList<>();
        Map<String, ChapterBean> map = chapterLists.get(bookId);
        if (map != null) {
            // The inner map is a plain LinkedHashMap; iterating under the chapterLists monitor,
            // the same lock cacheChapter takes, keeps a concurrent put from changing it mid-loop.
            synchronized (chapterLists) {
                for (ChapterBean chapter : map.values()) {
                    if (!chapter.isGroup()) {
                        result.add(chapter);
                    }
                }
            }
        }
        return result;
    }

    public boolean hasChapterList(String bookId) {
        Map<String, ChapterBean> map = chapterLists.get(bookId);
        // An empty catalog counts as absent.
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
            synchronized (chapterLists) {
                // An existing oid is replaced in place and keeps the old chapter's position.
                ChapterBean old = map.put(chapter.getOid(), chapter);
                // A new oid goes to the end: with chapters at 0..2 a new chapter makes the list
                // size 4 and gets 3; a new volume row is excluded from the list and gets 2. The
                // nested lock in getChapterList is reentrant.
                chapter.setPosition(old != null ? old.getPosition() : getChapterList(chapter.getNovelId()).size() - 1);
            }
        }
    }

    public String getChapterName(String novelId, String chapterId) {
        ChapterBean chapter = findChapter(novelId, chapterId);
        // An unknown book or chapter gives "" rather than null.
        return chapter == null ? "" : chapter.getName();
    }

    /**
     * 退出阅读时释放目录
     */
    public void release() {
        // Drops every book's catalog; getChapter can still read saved rows afterwards.
        chapterLists.clear();
    }

    /**
     * 正文字号(像素)
     */
    public int getTextSize() {
        // Parsed from the string setTextSize stores; 50 when unset.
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
        // Color.parseColor takes "#RRGGBB" or "#AARRGGBB"; black when unset.
        return Color.parseColor(SpUtils.getInstance().getString(TEXT_COLOR_KEY, "#000000"));
    }

    /**
     * 排版前的段落处理; 不改变文字长度, 分页按字节回退读取位置要求如此
     */
    public String filter(String paragraph) {
        return paragraph;
    }

    public void setTextSize(int textSize) {
        SpUtils.getInstance().putString(TEXT_SIZE_KEY, String.valueOf(textSize));
    }

    public void setLineSpacing(float lineSpacing) {
        SpUtils.getInstance().putString(LINE_SPACING_KEY, String.valueOf(lineSpacing));
    }

    /**
     * 阅读背景色, 如 "#E8D8B7"
     */
    public String getBgColor() {
        return SpUtils.getInstance().getString(BG_COLOR_KEY, "#E8D8B7");
    }

    public void setBgColor(String bgColor) {
        SpUtils.getInstance().putString(BG_COLOR_KEY, bgColor);
    }

    /**
     * 所选字体文件的路径, 默认字体时为 ""
     */
    public String getFontPath() {
        // The chosen font is kept as a URL; the ReadFont row with that URL holds the downloaded
        // file path.
        String url = SpUtils.getInstance().getString("refresh_read_font_url", "default_font_url");
        ReadFont font = DataSupport.where("url = ?", url).findFirst(ReadFont.class);
        // No matching row or no local path yields "", the same value as the default font.
        return font == null || font.getLocalPath() == null ? "" : font.getLocalPath();
    }

    /**
     * 翻页方式: 0 左右翻页, 1 上下滚动, 2 仿真翻页
     */
    public int getPageMode() {
        // An unparsable stored value falls back to 0 through getInt.
        return getInt(PAGE_MODE_KEY, 0);
    }

    public void setPageMode(int pageMode) {
        putInt(PAGE_MODE_KEY, pageMode);
    }

    /**
     * 阅读列表的显示方式, 同翻页方式
     */
    public int getReadMode() {
        // Reads the same key as the page mode, so setPageMode changes this too.
        return getPageMode();
    }

    /**
     * 自动阅读方式: 0 覆盖滚屏, 1 左右翻页, 2 上下滚动
     */
    public int getAutoReadType() {
        return getInt(AUTO_READ_TYPE_KEY, 0);
    }

    public void setAutoReadType(int type) {
        putInt(AUTO_READ_TYPE_KEY, type);
    }

    /**
     * 自动阅读画面的动画: 0 为高度收缩, 其余为宽度展开
     */
    public int getScrollMode() {
        // Shares the auto-read type key, so type 0 gives the height-shrink animation.
        return getAutoReadType();
    }

    /**
     * 自动阅读速度 1~12
     */
    public int getScrollSpeed() {
        // 7 when unset; setScrollSpeed does not check the 1 to 12 range.
        return getInt(SCROLL_SPEED_KEY, 7);
    }

    public void setScrollSpeed(int speed) {
        putInt(SCROLL_SPEED_KEY, speed);
    }

    /**
     * 阅读界面自己的亮度 0~255, 没选过时为 -1 (跟随系统)
     */
    public int getBrightness() {
        // -1 is the unset default, outside the 0 to 255 range.
        return getInt(BRIGHTNESS_KEY, -1);
    }

    public void setBrightness(int brightness) {
        putInt(BRIGHTNESS_KEY, brightness);
    }

    /**
     * 书架显示方式: 0 列表, 1 小列表, 2 网格, 3 小网格
     */
    public int getShelfMode() {
        return getInt(SHELF_MODE_KEY, 0);
    }

    public void setShelfMode(int mode) {
        putInt(SHELF_MODE_KEY, mode);
    }

    /**
     * 息屏时间: 0 跟随系统, 1 三分钟, 2 五分钟, 3 十分钟, 4 常亮
     */
    public int getScreenCloseMode() {
        return getInt(SCREEN_CLOSE_MODE_KEY, 0);
    }

    public void setScreenCloseMode(int mode) {
        putInt(SCREEN_CLOSE_MODE_KEY, mode);
    }

    public int getScreenOnTime() {
        // Returns the mode index from getScreenCloseMode, not a duration.
        return getScreenCloseMode();
    }

    /**
     * 阅读时竖屏(否则横屏)
     */
    public boolean isPortrait() {
        return SpUtils.getInstance().getBoolean(PORTRAIT_KEY, true);
    }

    public void setPortrait(boolean portrait) {
        SpUtils.getInstance().putBoolean(PORTRAIT_KEY, portrait);
    }

    public boolean isScreenPortrait() {
        // isScreenPortrait, isAutoRotate and isRotationEnabled all derive from the one portrait
        // flag; isRotationEnabled is its inverse.
        return isPortrait();
    }

    public boolean isAutoRotate() {
        return isPortrait();
    }

    /**
     * 横屏阅读时其他界面不锁定竖屏
     */
    public boolean isRotationEnabled() {
        return !isPortrait();
    }

    public boolean isFullscreenMode() {
        return SpUtils.getInstance().getBoolean(FULLSCREEN_KEY, false);
    }

    public void setFullscreenMode(boolean fullscreen) {
        SpUtils.getInstance().putBoolean(FULLSCREEN_KEY, fullscreen);
    }

    public boolean isFullScreen() {
        return isFullscreenMode();
    }

    /**
     * 全屏点击翻下一页
     */
    public boolean isFullscreenClickNext() {
        return SpUtils.getInstance().getBoolean(FULLSCREEN_CLICK_NEXT_KEY, false);
    }

    public void setFullscreenClickNext(boolean clickNext) {
        SpUtils.getInstance().putBoolean(FULLSCREEN_CLICK_NEXT_KEY, clickNext);
    }

    public boolean isTapNextPage() {
        return isFullscreenClickNext();
    }

    /**
     * 音量键翻页
     */
    public boolean isVolumeFlipPage() {
        return SpUtils.getInstance().getBoolean(VOLUME_FLIP_KEY, false);
    }

    public void setVolumeFlipPage(boolean flip) {
        SpUtils.getInstance().putBoolean(VOLUME_FLIP_KEY, flip);
    }

    public boolean isVolumeKeyPage() {
        return isVolumeFlipPage();
    }

    /**
     * A stored value such as "abc" makes parseInt throw NumberFormatException, which returns
     * defValue.
     */
    private int getInt(String key, int defValue) {
        try {
            return Integer.parseInt(SpUtils.getInstance().getString(key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Stored as a string so that getInt's getString read finds the same type.
     */
    private void putInt(String key, int value) {
        SpUtils.getInstance().putString(key, String.valueOf(value));
    }

    /**
     * 内存中的章节, 没有时读取已保存的
     */
    public ChapterBean getChapter(String novelId, String oid) {
        ChapterBean chapter = findChapter(novelId, oid);
        // Empty, "-1" and "-2" ids skip the database, so the method returns null for them when the
        // catalog has no entry.
        if (chapter == null && !isInvalidChapterId(oid)) {
            chapter = DataSupport.where("novelId = ? and oid = ?", novelId, oid).findFirst(ChapterBean.class);
        }
        return chapter;
    }

    /**
     * 已保存的章节正文, 没有时为 null
     */
    public String getChapterCache(String novelId, String oid) {
        // The non-strict check accepts any cached file, including placeholder text.
        if (!isChapterSaved(novelId, oid, false)) {
            return null;
        }
        // Reads the same path, with the "1" segment, that the strict check in isChapterSaved
        // reads.
        return FileUtils.readFile(ChapterSaver.buildChapterFilePath(novelId, "1", oid), "UTF-8");
    }

    /**
     * 空, "-1"(没有这一章) 或 "-2"(尚不知道) 都不是章节 id
     */
    public boolean isInvalidChapterId(String oid) {
        // TextUtils.isEmpty covers both null and "".
        return TextUtils.isEmpty(oid) || "-1".equals(oid) || "-2".equals(oid);
    }

    /**
     * 章节正文已存到本地; strict 时只有"本章暂无内容"的占位正文不算
     */
    public boolean isChapterSaved(String novelId, String oid, boolean strict) {
        if (!ChapterSaver.isChapterCached(novelId, oid)) {
            return false;
        }
        if (strict) {
            String text = FileUtils.readFile(ChapterSaver.buildChapterFilePath(novelId, "1", oid), "UTF-8");
            // An unreadable file (null) counts as not saved; only an exact match with the
            // placeholder string resource is rejected.
            return text != null && !text.equals(ResourceUtils.getString((Context) null, R.string.tips_book_input_txt));
        }
        return true;
    }

    /**
     * 需要(重新)下载正文: 章节未知或正文未保存; strict 同 isChapterSaved
     */
    public boolean needReload(ChapterBean chapter, boolean strict) {
        // A chapter whose file holds only the placeholder needs a reload with strict true but not
        // with strict false.
        return chapter == null || !isChapterSaved(chapter.getNovelId(), chapter.getOid(), strict);
    }

    /**
     * 收费章节: 目录标明没有免费正文的章节(卷名行除外); checkFile 时正文已在本地的不算
     */
    public boolean isVipChapter(ChapterBean chapter, boolean checkFile) {
        // Volume rows and chapters marked as having content are never VIP.
        if (chapter == null || chapter.isGroup() || chapter.isHasContent()) {
            return false;
        }
        // With checkFile true, a cached file makes the result false; with checkFile false, the
        // file is not checked.
        return !(checkFile && isChapterSaved(chapter.getNovelId(), chapter.getOid(), false));
    }

    /**
     * 每章只能报错一次: 服务器已接受过这一章的报错时为 true
     */
    public boolean isChapterReported(String novelId, String oid) {
        // Entries are stored back to back as "novelId/oid#".
        String entry = novelId + "/" + oid + "#";
        String reported = SpUtils.getInstance().getString(REPORTED_CHAPTERS_KEY, "");
        // The "#" prefix forces a whole-entry match: with "19/5#" stored, a check for novel 9,
        // chapter 5 finds "9/5#" inside it but is still false.
        return reported.startsWith(entry) || reported.contains("#" + entry);
    }

    /**
     * 服务器接受报错后记下这一章
     */
    public void markChapterReported(String novelId, String oid) {
        // Avoids duplicate entries; the string grows by one entry per reported chapter and is
        // never trimmed here.
        if (!isChapterReported(novelId, oid)) {
            String reported = SpUtils.getInstance().getString(REPORTED_CHAPTERS_KEY, "");
            SpUtils.getInstance().putString(REPORTED_CHAPTERS_KEY, reported + novelId + "/" + oid + "#");
        }
    }

    public boolean hasBookmark(String novelId, String oid, int page) {
        // The page is compared in its string form, matching the readPage string addBookmark saves.
        return new ReadingRecordStore().hasBookMark(novelId, oid, String.valueOf(page));
    }

    /**
     * 把当前页加为书签(已有时不重复添加), 通知目录和书签页刷新
     */
    public void addBookmark(Context context, String novelId, String oid, String chapterName, String content, int page) {
        ReadingRecordStore store = new ReadingRecordStore();
        // An existing mark is not added again, but the toast and refresh event below still run.
        if (!store.hasBookMark(novelId, oid, String.valueOf(page))) {
            BookMark mark = new BookMark();
            mark.setNovelId(novelId);
            mark.setChapterId(oid);
            mark.setName(chapterName);
            mark.setContent(content);
            mark.setReadPage(String.valueOf(page));
            store.saveBookMark(mark);
        }
        ToastUtils2.show(context, R.string.book_mark_add_success_txt);
        ValueHolder holder = new ValueHolder();
        // Subscribers tell this event apart by the name "refresh_bookmark_tablayout".
        holder.setName("refresh_bookmark_tablayout");
        EventBus.getDefault().post(holder);
    }

    /**
     * 浏览过的书记入足迹
     */
    public void recordBook(Book book) {
        new ReadingRecordStore().addFootprint(book);
    }

    /**
     * 页眉页脚文字的显示处理; 不改变文字
     */
    public String convertText(String text) {
        return text;
    }
}
