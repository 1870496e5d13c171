/*
 * Turns a local text file into a numbered chapter list, and imports books bundled under the app's
 * assets. loadLocalChapters reads and decodes the file. It cuts the text at Chinese chapter
 * headings with parseChapters or, failing that, into fixed 5000-character pieces with
 * splitContent, then stores beans and texts through saveChapters and keeps both in per-book maps.
 * Each chapter bean links to its neighbours by position: pid, oid and nid hold the previous, own
 * and next index, with -1 before the first and after the last. preloadAssetCache copies, unpacks
 * and imports asset archives on ThreadTaskExecutor, and pendingByAsset counts each archive's book
 * directories so the last cacheBookDir call marks the archive imported. setCollectBook must come
 * before openReader, which does nothing without a book.
 */
package com.nornenix.ebook.app.cache;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ChapterSaver;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.CharsetDetector;
import com.nornenix.ebook.app.utils.FileCopyUtils;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.StorageUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.utils.date.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * One instance is shared process-wide. The maps below hold per-book state keyed by book id, and
 * the chapter parsing runs under this object's lock through loadLocalChapters and delete.
 */
public class ChapterCache {

    /**
     * Scratch state of parseChapters: the first heading found and the end offset of its match.
     * Each call resets them first, so nothing carries over between books.
     */
    private String firstChapterTag;
    private int firstChapterEnd;
    /**
     * Set only when the preface text was taken from after the first heading; parseChapters then
     * drops the first text if names and texts do not pair up.
     */
    private boolean usePrefaceOffset;
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile ChapterCache instance;
    private CollectBook collectBook;
    /**
     * Encoding used to read info.html and chapter files unpacked from assets; local book files
     * instead get a detected charset.
     */
    private final String charset = "UTF-8";
    private BookShelfManager shelfManager = new BookShelfManager();
    /**
     * Chapter texts per book id, in the same order as the beans, so the text at position i belongs
     * to the bean whose oid is i.
     */
    private Map<String, LinkedList<String>> chapterTexts = new HashMap<String, LinkedList<String>>();
    /**
     * Finished chapter lists per book id; an entry here means the book needs no further parsing.
     */
    private Map<String, LinkedList<ChapterBean>> chapterBeans = new HashMap<String, LinkedList<ChapterBean>>();
    /**
     * Book ids whose parse is in progress; key and value are both the id.
     */
    private Map<String, String> loadingKeys = new HashMap<String, String>();
    /**
     * Asset name to the number of its unpacked book directories not yet imported. It is guarded by
     * its own lock because imports run on worker threads.
     */
    private final Map<String, Integer> pendingByAsset = new HashMap<String, Integer>();

    public static ChapterCache getInstance() {
        if (instance == null) {
            synchronized (ChapterCache.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (instance == null) {
                    instance = new ChapterCache();
                }
            }
        }
        return instance;
    }

    private ChapterCache() {
    }

    /**
     * An empty or null id clears every book; otherwise only that book's entries go. pendingByAsset
     * is left untouched either way.
     */
    public synchronized void delete(String novelId) {
        if (TextUtils.isEmpty(novelId)) {
            chapterBeans.clear();
            loadingKeys.clear();
            chapterTexts.clear();
        } else {
            chapterBeans.remove(novelId);
            loadingKeys.remove(novelId);
            chapterTexts.remove(novelId);
        }
    }

    /**
     * exceptChapter is the path of the file that is read, and cachedChapters is the decimal count
     * of chapters whose text is written at once (see saveChapters).
     */
    public synchronized LinkedList<ChapterBean> loadLocalChapters(final String bookId, String exceptChapter, final String name, String cachedChapters) {
        // A book already parsed is served from memory. loadingKeys marks a parse in progress, so a
        // second caller waits rather than parsing the same file again.
        if (chapterBeans.containsKey(bookId)) {
            return chapterBeans.get(bookId);
        } else if (loadingKeys.containsKey(bookId)) {
            postLoadState("2");
            // Another caller is already parsing this book; wait for its result.
            while (true) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (chapterBeans.containsKey(bookId)) {
                    break;
                }
            }
            postLoadState("3");
            return chapterBeans.get(bookId);
        } else {
            loadingKeys.put(bookId, bookId);
        }
        LinkedList<ChapterBean> result = null;
        try {
            // Progress is posted as "1" before reading, "2" once the charset is known, and "3"
            // when the list is returned.
            postLoadState("1");
            byte[] bytes = FileUtils.readBytes(exceptChapter);
            // The text is decoded with whatever encoding CharsetDetector reports for the raw
            // bytes, not with a fixed one.
            String encode = CharsetDetector.detect(bytes);
            postLoadState("2");
            String content = new String(bytes, encode);
            // A heading is 第, then one or more Chinese numerals or digits, then one of 章, 节 or 回,
            // optional whitespace, one to twelve more characters on the same line and an optional
            // newline; for example 第十二章 重逢 followed by a line break.
            String segmentPatterns = "第(零|一|两|二|三|四|五|六|七|八|九|十|百|千|[0-9])+[章节回][\\s]*.{1,12}[\\n]?";
            result = parseChapters(bookId, content, segmentPatterns);

            // Two or more chapters count as a successful heading split. Zero or one, e.g. a file
            // with a single heading, falls back to fixed-size pieces, and splitContent replaces
            // the texts that parseChapters stored.
            if (result.size() > 1) {
                saveChapters(bookId, result, chapterTexts.get(bookId), cachedChapters);
            } else {
                result = splitContent(content, bookId, name);
                // chapterTexts.get runs after splitContent has returned, so it sees the new texts.
                saveChapters(bookId, result, chapterTexts.get(bookId), cachedChapters);
            }
            // Publishing into chapterBeans is what releases callers polling in the loop above.
            // If that does not happen, the in-progress mark is dropped so a later call parses again.
            chapterBeans.put(bookId, result);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } finally {
            if (!chapterBeans.containsKey(bookId)) {
                loadingKeys.remove(bookId);
            }
        }
        postLoadState("3");
        // After a failure result is still returned: null if reading or decoding failed, or the
        // unsaved list if saving threw.
        return result;
    }

    /**
     * Posts the state string on the default EventBus as a ValueHolder named
     * AppKeys.sendImportMessageAction.
     */
    private void postLoadState(String state) {
        ValueHolder<Object> valueHolder = new ValueHolder<Object>();
        valueHolder.setValue(state);
        valueHolder.setName(AppKeys.sendImportMessageAction);
        EventBus.getDefault().post(valueHolder);
    }

    /**
     * Used when no chapter headings were found. Texts under 5000 characters become one chapter
     * named name_1 with no neighbours; longer texts are cut into 5000-character chapters. Example:
     * 12000 characters give name_1, name_2 and name_3 with oid 0, 1, 2, pid -1, 0, 1 and nid 1, 2,
     * -1.
     */
    private LinkedList<ChapterBean> splitContent(String content, String bookId, String name) {
        LinkedList<ChapterBean> result = new LinkedList<ChapterBean>();
        LinkedList<String> contClas = new LinkedList<String>();
        boolean flag = false;
        try {
            if (content.length() < 5000) {
                ChapterBean bean = new ChapterBean();
                bean.setNovelId(bookId);
                bean.setName(name + "_" + 1);
                bean.setUrl("");
                bean.setPid("-1");
                bean.setOid("0");
                bean.setNid("-1");
                bean.setHasContent(true);
                result.add(bean);
                contClas.add(content);
            } else {
                try {
                    splitLongContent(bookId, result, contClas, content, 0, name);
                    if (result.size() > 0) {
                        // splitLongContent always sets nid to the next index, so the last chapter
                        // is closed off here with -1.
                        result.get(result.size() - 1).setNid("-1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = true;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            flag = true;
        }
        // flag is set only when the outer try failed; the last chapter made so far is then closed
        // off the same way.
        if (flag) {
            if (result.size() > 0) {
                result.get(result.size() - 1).setNid("-1");
            }
        }
        // Stored even after a failure, so the texts stay aligned with whatever beans were made.
        chapterTexts.put(bookId, contClas);
        return result;
    }

    /**
     * Recurses once per 5000-character piece, taking the first piece and passing the rest on with
     * index plus one; pid, oid and nid are index minus one, index and index plus one. A text of
     * exactly 5000 characters yields one piece because the remainder is empty.
     */
    private void splitLongContent(String bookId, LinkedList<ChapterBean> result, LinkedList<String> contClas, String content, int index, String name) {
        try {
            int lastIndex = content.length() >= 5000 ? 5000 : content.length();
            String split = content.substring(0, lastIndex);
            if (!TextUtils.isEmpty(split)) {
                ChapterBean cb1 = new ChapterBean();
                cb1.setNovelId(bookId);
                cb1.setName(name + "_" + (index + 1));
                cb1.setUrl("");
                cb1.setPid((index - 1) + "");
                cb1.setOid((index) + "");
                cb1.setNid((index + 1) + "");
                cb1.setHasContent(true);
                result.add(cb1);
                contClas.add(split);
                String sub = content.substring(lastIndex, content.length());
                if (!TextUtils.isEmpty(sub)) {
                    splitLongContent(bookId, result, contClas, sub, index + 1, name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
    }

    /**
     * Same cutting as splitLongContent, but it only records names and texts for parseChapters:
     * parts are named tag_1, tag_2 and so on. Example: a 12000-character section under heading H
     * becomes H_1, H_2 and H_3 of 5000, 5000 and 2000 characters.
     */
    private void splitIntoParts(LinkedList<String> tags, LinkedList<String> contClas, String content, int index, String tag) {
        try {
            int lastIndex = content.length() >= 5000 ? 5000 : content.length();
            String split = content.substring(0, lastIndex);
            if (!TextUtils.isEmpty(split)) {
                tags.add(tag + "_" + (index + 1));
                contClas.add(split);
                String sub = content.substring(lastIndex, content.length());
                if (!TextUtils.isEmpty(sub)) {
                    splitIntoParts(tags, contClas, sub, index + 1, tag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
    }

    /**
     * Replaces the book's stored chapter rows with list, then writes the text of the first cached
     * chapters at once. contClas must hold a text for each bean by position.
     */
    private void saveChapters(String bookId, LinkedList<ChapterBean> list, LinkedList<String> contClas, String cached) {
        try {
            DataSupport.deleteAll(ChapterBean.class, "novelId = ?", bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DataSupport.saveAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int len = list.size();
        for (int i = 0; i < len; i++) {
            // cached is parsed on each pass, and a non-number throws out of this method. Once i
            // reaches that count, the whole list and texts go to AppService.cacheChapters and the
            // method returns without the GenderManager refresh below. Example: cached "3" with 10
            // chapters writes chapters 0 to 2 here and hands over at i = 3.
            if (i >= Integer.parseInt(cached)) {
                AppService.cacheChapters(bookId, list, contClas);
                return;
            }
            try {
                ChapterBean bean = list.get(i);
                String preStr = contClas.get(i);
                // Texts with fewer than 10 characters once whitespace is removed are saved as the
                // localized error tip instead.
                if (preStr.replaceAll("\\s*|\t|\r|\n", "").length() < 10) {
                    preStr = ResourceUtils.getString(null, R.string.tips_sorry_chapter_error_txt);
                }
                // The text is stored under the bean's oid, which is its position in the list.
                ChapterSaver.saveRawText(bookId, bean.getOid(), preStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when every chapter was written here, including when the list is empty.
        GenderManager.getInstance().refresh(bookId);
    }

    /**
     * Cuts content at each regex match. Text before the first heading becomes a preface chapter,
     * each heading owns the text up to the next heading, and the text after the last heading
     * belongs to it. During the loop tags holds one name more than contClas, the heading still
     * waiting for its text. Sections over 10000 characters are split into 5000-character parts,
     * and no match gives an empty list.
     */
    private LinkedList<ChapterBean> parseChapters(String bookId, String content, String regex) {
        firstChapterTag = null;
        firstChapterEnd = 0;
        usePrefaceOffset = false;

        LinkedList<String> tags = new LinkedList<String>();
        LinkedList<String> contClas = new LinkedList<String>();
        LinkedList<ChapterBean> result = new LinkedList<ChapterBean>();

        try {
            int start = 0;
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                int nowStart = matcher.start();
                // Only the first heading can see an empty tags list; a nonzero match start means
                // there is text before it.
                if (tags.size() == 0 && nowStart > 0) {
                    // The preface uses the fixed name 序章, or else the first heading, with its text
                    // starting at that heading's end, when both firstChapterTag and
                    // firstChapterEnd are set.
                    String prefaceName = "序章";
                    int start2 = 0;
                    if (!TextUtils.isEmpty(firstChapterTag) && firstChapterEnd > 0) {
                        prefaceName = firstChapterTag;
                        start2 = firstChapterEnd;
                        usePrefaceOffset = true;
                    }
                    String match = content.substring(start2, nowStart);
                    if (match.length() > 10000) {
                        splitIntoParts(tags, contClas, match, 0, prefaceName);
                    } else {
                        tags.add(prefaceName);
                        contClas.add(match);
                    }
                }
                String group = matcher.group();
                if (TextUtils.isEmpty(firstChapterTag)) {
                    firstChapterTag = group;
                }

                // start is 0 only before the first heading has been handled, since every match
                // ends after position 0.
                if (start != 0) {
                    String match = content.substring(start, nowStart);
                    if (match.length() > 10000) {
                        // The pieces are the previous heading's text: they take its waiting tag's
                        // place and name, and this heading waits for its own text.
                        splitIntoParts(tags, contClas, match, 0, tags.removeLast());
                        tags.add(group);
                    } else {
                        tags.add(group);
                        contClas.add(match);
                    }
                } else {
                    tags.add(group);
                }
                start = matcher.end();
                if (firstChapterEnd == 0) {
                    firstChapterEnd = start;
                }

            }
            // Text after the last heading completes its waiting tag; with no heading at all
            // nothing is added.
            if (start != 0 && content.length() > start) {
                String match = content.substring(start, content.length());
                if (!TextUtils.isEmpty(match)) {
                    if (match.length() > 10000) {
                        splitIntoParts(tags, contClas, match, 0, tags.removeLast());
                    } else {
                        contClas.add(match);
                    }
                }
            }

            if (usePrefaceOffset && tags.size() != contClas.size()) {
                contClas.remove(0);
            }
            // Tags still without text, e.g. a last heading at the very end of the file, are
            // dropped from the end so names and texts pair up: tags H1, H2 with one text leave
            // only H1.
            if (tags.size() > contClas.size()) {
                int offset = tags.size() - contClas.size();
                for (int n = 0; n < offset; n++) {
                    tags.remove(tags.size() - 1);
                }
            }

            // Links chapters by position: with three tags, pid is -1, 0, 1, oid is 0, 1, 2 and nid
            // is 1, 2, -1.
            int contNum = tags.size();
            int lastIndex = -1;
            for (int i = 0; i < contNum; i++) {
                String tag = tags.get(i);
                ChapterBean bean = new ChapterBean();
                bean.setNovelId(bookId);
                bean.setName(tag);
                bean.setUrl("");
                bean.setPid(String.valueOf(lastIndex));
                bean.setOid(String.valueOf(i));

                int index = (i + 1);
                if (index == contNum) {
                    index = -1;
                }
                bean.setNid(String.valueOf(index));
                bean.setHasContent(true);
                result.add(bean);
                lastIndex = i;
            }
            // Stored for saveChapters, which reads it by book id. On an exception nothing is
            // stored here, and the returned list may be empty or partial.
            chapterTexts.put(bookId, contClas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Kept for the next openReader call; a later call replaces it.
     */
    public void setCollectBook(CollectBook collectBook) {
        this.collectBook = collectBook;
    }

    /**
     * Starts BookReadActivity with the stored book as the extra "collectBook".
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it; with such a context the cast
     * below throws after the start and is caught, so only the zero-length transition is skipped.
     */
    public void openReader(Context context) {
        try {
            if (collectBook != null) {
                Intent intent = new Intent(context, BookReadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("collectBook", collectBook);
                context.startActivity(intent);
                AppCompatActivity activity = (AppCompatActivity) context;
                activity.overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each file under assets/cache is copied out, unpacked, and imported one book directory at a
     * time on ThreadTaskExecutor.
     */
    public void preloadAssetCache(final Context context) {
        try {
            // Each entry directly under assets/cache is treated as one archive; the work below
            // runs on a worker thread so the caller returns at once.
            final String[] names = context.getAssets().list("cache");
            if (names != null && names.length > 0) {
                ThreadTaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (final String name : names) {
                            // A CacheBean whose url is "cache" plus the asset name records that
                            // this asset was fully imported. Finding one skips this asset.
                            CacheBean cacheBean = DataSupport.where("url = ?", "cache" + name).findFirst(CacheBean.class);
                            if (cacheBean != null) {
                                continue;
                            }
                            // The asset is first copied to a file named after it in the app's file
                            // directory. FileCopyUtils.copy then unpacks it into a directory named
                            // after the asset without its extension, e.g. books.zip into books.
                            final String cacheDir = StorageHelper.getInstance().getFileDir() + "/" + name;
                            boolean copy = copyAsset(context, "cache/" + name, cacheDir);
                            if (copy) {
                                String dirPath = StorageHelper.getInstance().getUnzipDir() + File.separator + stripExtension(name);
                                try {
                                    boolean unzip = FileCopyUtils.copy(cacheDir, dirPath);
                                    if (unzip) {
                                        final File dir = new File(dirPath);
                                        if (dir != null && dir.isDirectory()) {
                                            // Holds the number of this asset's book directories
                                            // still to import. cacheBookDir decrements it, and the
                                            // one that reaches 0 does the final cleanup.
                                            synchronized (pendingByAsset) {
                                                pendingByAsset.put(name, dir.listFiles().length);
                                            }
                                            // The count is stored before any import is scheduled,
                                            // so the first task to finish already finds it. A
                                            // directory with no entries schedules nothing and
                                            // leaves the asset without its marker, so it is
                                            // processed again on a later call.
                                            for (final File file : dir.listFiles()) {
                                                ThreadTaskExecutor.getInstance().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        cacheBookDir(context, file, "cache", name, cacheDir, dir);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports one unpacked book directory. If info.html parses as JSON into a Book, it is cached
     * as that book's info response and the book is added to the shelf when missing; every other
     * file becomes a chapter. type plus name forms the marker url that preloadAssetCache looks up.
     */
    private void cacheBookDir(Context context, File dir, String type, String name, String cacheDir, File cacheDirFile) {
        if (dir != null) {
            Book book = null;
            File info = new File(dir.getAbsolutePath(), "info.html");
            if (info != null && info.exists()) {
                String infoInfo = FileUtils.readFile(info.getAbsolutePath(), charset);
                if (!TextUtils.isEmpty(infoInfo)) {
                    try {
                        book = GsonDataHelper.formBook(new JSONObject(infoInfo));
                        if (book != null) {
                            CacheBean cacheBean = new CacheBean();
                            cacheBean.setUrl(ServerUrls.getBookInfoUrl(book.getId()));
                            cacheBean.setData(infoInfo);
                            cacheBean.setTime(System.currentTimeMillis());
                            cacheBean.setLastModified(DateUtils.now());
                            cacheBean.save();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Without a parsed info.html, the directory name serves as the book id.
            String bookId = dir.getName();
            if (book != null) {
                try {
                    bookId = book.getId();
                    CollectBook collectBook = book != null ? shelfManager.findBook(bookId) : null;
                    if (collectBook == null) {
                        shelfManager.addBook(context, book, false);
                        ValueHolder<Object> valueHolder = new ValueHolder<Object>();
                        valueHolder.setName("refresh_shelf_book");
                        EventBus.getDefault().post(valueHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                try {
                    for (File file : files) {
                        // index.html and info.html are skipped. Every other file is saved as a
                        // chapter named by its file name without the extension.
                        if ("index.html".equals(file.getName()) || "info.html".equals(file.getName())) {
                            continue;
                        }
                        String chapterContent = FileUtils.readFile(file.getAbsolutePath(), charset);
                        // Example: a file 12.html is saved as chapter 12 of bookId.
                        String fileName = stripExtension(file.getName());
                        ChapterSaver.saveChapterContent(bookId, chapterContent, fileName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            GenderManager.getInstance().refresh(bookId);

            ValueHolder<Object> valueHolder = new ValueHolder<Object>();
            valueHolder.setName("refresh_shelf_book");
            EventBus.getDefault().post(valueHolder);


            // When the last unpacked book is imported, mark the asset as done and clean up.
            int remaining;
            // The decrement holds the lock so two tasks finishing together cannot both read the
            // same count.
            synchronized (pendingByAsset) {
                remaining = pendingByAsset.get(name) - 1;
                pendingByAsset.put(name, remaining);
            }
            try {
                // Only the task that brings the count to 0 saves the marker and deletes the copied
                // asset file and the unpacked directory; every sibling task decrements only after
                // its own saves.
                if (remaining == 0) {
                    CacheBean cacheBean = new CacheBean();
                    cacheBean.setUrl(type + name);
                    cacheBean.save();

                    try {
                        new File(cacheDir).delete();
                        StorageUtils.deleteFile(cacheDirFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An asset path that lists no children is copied as one file in 1024-byte chunks; otherwise a
     * directory is created at toPath and each child is copied recursively. Returns true when this
     * level completed without an exception.
     */
    public boolean copyAsset(Context context, String srcPath, String toPath) {
        boolean flag = false;
        try {
            String assets[] = context.getAssets().list(srcPath);
            if (assets.length <= 0) {
                InputStream is = context.getAssets().open(srcPath);
                try {
                    FileOutputStream fos = new FileOutputStream(new File(toPath));
                    try {
                        byte[] buffer = new byte[1024];
                        int byteCount = 0;
                        while ((byteCount = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteCount);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
            } else {
                File file = new File(toPath);
                file.mkdirs();
                for (String asset : assets) {
                    copyAsset(context, srcPath + "/" + asset, toPath + "/" + asset);
                }
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Cuts at the last dot: books.zip gives books and a.b.txt gives a.b. A name with no dot makes
     * substring throw, and the empty string is returned.
     */
    private String stripExtension(String fileName) {
        String fileNameWithoutExtension = "";
        try {
            fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileNameWithoutExtension;
    }

}
