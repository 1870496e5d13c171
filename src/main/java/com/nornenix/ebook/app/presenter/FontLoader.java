/*
 * Supplies the reading-font list to a FontView in two passes. Fonts saved in the database are
 * shown at once; then a background AsyncTask fetches the server list, replaces the saved rows
 * while carrying over each font's finish flag by URL, and shows the new list. A default entry
 * built in code sits at index 0 of each list shown and is not stored. Each server font's local
 * path is a file in StorageHelper's file directory, named after the last segment of its URL.
 */
package com.nornenix.ebook.app.presenter;

import android.os.AsyncTask;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.view.FontView;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class FontLoader {

    private FontView view;

    public FontLoader(FontView view) {
        this.view = view;
    }

    public void loadFonts() {
        // Runs on the calling thread before the task starts; a null result becomes an empty list,
        // so the view still gets the default entry.
        List<ReadFont> fontList = DataSupport.findAll(ReadFont.class);
        if (fontList == null) {
            fontList = new ArrayList<>();
        }
        fontList.add(0, createDefaultFont());
        view.refreshFontsView(fontList);

        new AsyncTask<Void, Void, List<ReadFont>>() {
            @Override
            protected List<ReadFont> doInBackground(Void... voids) {
                List<ReadFont> list = new ArrayList<>();
                JSONObject obj = HttpHelper.getJsonCached(ServerUrls.getFontListUrl(), true);
                // A null reply or a missing data array leaves list empty, so onPostExecute skips
                // the refresh.
                if (obj != null) {
                    JSONArray array = obj.optJSONArray("data");
                    if (array != null) {
                        int count = array.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject item = array.optJSONObject(i);
                            ReadFont font = new ReadFont();
                            // more is true only for the exact string "true".
                            font.setMore("true".equals(item.optString("more")));
                            // The fid is the 1-based position in the server list; the download
                            // state carried over below is matched by URL, not by position.
                            font.setFid(String.valueOf(i + 1));
                            font.setFontname(item.optString("fontname"));
                            font.setUrl(item.optString("url"));
                            font.setImg(item.optString("img"));
                            font.setSize(item.optString("size"));
                            font.setSort(item.optString("sort"));
                            font.setLocalPath(getFontLocalPath(font));
                            list.add(font);
                        }
                    }
                }
                // The database is replaced only when the server returns at least one font;
                // otherwise the saved fonts already shown are kept.
                boolean refresh = list != null && list.size() > 0;
                if (refresh) {
                    try {
                        // URL-to-finish pairs are read from the old rows before deleteAll, so a
                        // font the server still lists keeps its finish state; a font with a new
                        // URL gets no carried-over value.
                        Map<String, Boolean> finishMap = new HashMap<>();
                        List<ReadFont> list2 = DataSupport.findAll(ReadFont.class);
                        for (ReadFont f : list2) {
                            finishMap.put(f.getUrl(), f.isFinish());
                        }
                        DataSupport.deleteAll(ReadFont.class);
                        for (ReadFont r : list) {
                            if (finishMap.containsKey(r.getUrl())) {
                                Boolean b = finishMap.get(r.getUrl());
                                r.setFinish(b);
                            }
                        }
                        DataSupport.saveAll(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Added after saveAll so the default entry is not written to the database; it
                    // is added even when the save failed.
                    list.add(0, createDefaultFont());
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<ReadFont> readFonts) {
                super.onPostExecute(readFonts);
                // An empty list means the server gave no fonts, and the view keeps what it was
                // given from the database.
                if (readFonts != null && readFonts.size() > 0) {
                    view.refreshFontsView(readFonts);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Built fresh on each call and placed at index 0 by loadFonts; its URL and local path are the
     * same fixed string rather than a file path.
     */
    private ReadFont createDefaultFont() {
        ReadFont configFont = new ReadFont();
        configFont.setFid("0");
        configFont.setFontname(ResourceUtils.getString(view.getContext(), R.string.defult_font_txt));
        configFont.setSort("0");
        configFont.setSize("");
        configFont.setUrl("default_font_url");
        configFont.setLocalPath("default_font_url");
        configFont.setMax(1);
        configFont.setProgress(0);
        return configFont;
    }

    private String getFontLocalPath(ReadFont font) {
        String url = font.getUrl();
        // E.g. a URL ending in /fonts/song.ttf gives song.ttf inside the file directory; a URL
        // with no slash gives lastIndexOf -1, so substring starts at 0 and the whole URL becomes
        // the file name.
        int s = url.lastIndexOf("/");
        String filename = url.substring(s + 1, url.length());
        String dir = StorageHelper.getInstance().getFileDir();
        File f = new File(dir, filename);
        return f.getAbsolutePath();
    }

}
