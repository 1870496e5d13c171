/*
 * Holds one process-wide set of text paints and layout values for the reader. The private
 * constructor reads text size, line spacing and color from GenderManager, and the night-mode flag
 * from SpUtils. It loads a font whose path comes from a LitePal ReadFont row keyed by a URL saved
 * in SpUtils, then calls applyColors so night mode overrides the stored color. Callers share the
 * instance from getInstance and draw with its paints. The setters change those paints in place, so
 * every holder of a paint sees the change.
 */
package com.nornenix.ebook.app.ui.book;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.SpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.litepal.crud.DataSupport;

/**
 * Reader style configuration: paints, colors, font, sizes, padding
 * and a character width cache used for text layout measurement.
 */
public class ReadStyle {

    public enum ThemeMode {
        night,
        normal
    }

    private static ReadStyle instance = null;

    /**
     * These defaults are overwritten in the constructor.
     */
    private int textSize = 50;
    private float lineSpacing = 35;
    private float paddingX;
    private float paddingY;

    private int textColor;
    private ThemeMode mode = ThemeMode.normal;
    private int indent;

    private Paint contentPaint;
    private Paint footerPaint;
    private Paint titlePaint;

    // Character width cache
    private Map<String, Float> charWidths = new HashMap<>();

    private ReadStyle() {
        // Load values from GenderManager
        textSize = GenderManager.getInstance().getTextSize();
        lineSpacing = GenderManager.getInstance().getLineSpacing();
        indent = DensityUtils.dipToPx(5f);
        textColor = GenderManager.getInstance().getTextColor();

        contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        contentPaint.setTextSize(textSize);
        contentPaint.setColor(textColor);

        footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerPaint.setTextSize((float) DensityUtils.dipToPx(12f));
        footerPaint.setColor(textColor);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setTextSize(DensityUtils.dipToPx(27f));
        titlePaint.setColor(textColor);

        // Load font from local storage if available
        String tempUrl = SpUtils.getInstance().getString("refresh_read_font_url", "default_font_url");
        // With no ReadFont row for the saved URL, the paints keep the system default typeface.
        ReadFont rf = DataSupport.where("url = ?", tempUrl).findFirst(ReadFont.class);
        if (rf != null) {
            loadTypeface(rf.getLocalPath());
        }

        if (SpUtils.getInstance().getBoolean("nightMode", false)) {
            mode = ThemeMode.night;
        } else {
            mode = ThemeMode.normal;
        }
        // Must run after mode is set: night mode uses a fixed gray instead of textColor.
        applyColors();
    }

    /**
     * The instance is created on the first call; the null check repeats inside the lock so racing
     * first calls build only one.
     */
    public static ReadStyle getInstance() {
        if (instance == null) {
            synchronized (ReadStyle.class) {
                if (instance == null) {
                    instance = new ReadStyle();
                }
            }
        }
        return instance;
    }

    // --- Padding (not persisted) ---
    public void setPadding(float x, float y) { this.paddingX = x; this.paddingY = y; }
    public float getPaddingX() { return paddingX; }
    public float getPaddingY() { return paddingY; }

    // --- Theme colors ---
    public void applyColors() {
        if (mode == ThemeMode.night) {
            int nc = Color.parseColor("#888888");
            contentPaint.setColor(nc); footerPaint.setColor(nc); titlePaint.setColor(nc);
        } else {
            contentPaint.setColor(textColor); footerPaint.setColor(textColor); titlePaint.setColor(textColor);
        }
    }
    /**
     * Switching mode re-derives the paint colors, whereas setTextColor writes its color straight
     * to all three paints whatever the mode.
     */
    public void setMode(ThemeMode mode) { this.mode = mode; applyColors(); }

    // --- Line spacing ---
    public void reloadLineSpacing() { lineSpacing = GenderManager.getInstance().getLineSpacing(); }
    public float getLineSpacing() { return lineSpacing; }

    // --- Char width cache ---
    public float getCharWidth(String ch) {
        try {
            if (charWidths.containsKey(ch)) return charWidths.get(ch);
        } catch (Exception e) { e.printStackTrace(); }
        int maxKey = 0; float maxWidth = 0;
        try {
            Iterator<Map.Entry<String, Float>> iterator = charWidths.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Float> entry = iterator.next();
                if (maxWidth == 0) { maxKey = Integer.parseInt(entry.getKey()); maxWidth = entry.getValue(); }
                maxWidth = Integer.parseInt(entry.getKey()) < maxKey ? entry.getValue() : maxWidth;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return maxWidth;
    }
    public void putCharWidth(String ch, float w) { charWidths.put(ch, w); }

    // --- Paints and text attributes ---
    public int getDefaultTint() { return 0; }
    public void setTextColor(int color) {
        textColor = color; contentPaint.setColor(textColor);
        footerPaint.setColor(textColor); titlePaint.setColor(textColor);
    }
    public void setTextSize(int size) {
        // Only the content paint is resized; footer and title paints keep their own sizes.
        textSize = size; contentPaint.setTextSize(textSize);
    }
    public Paint getContentPaint() { return contentPaint; }
    public Paint getFooterPaint() { return footerPaint; }
    public Paint getTitlePaint() { return titlePaint; }

    // --- Font loading ---
    public void loadTypeface(String path) {
        // A missing file or a failed load resets all three paints to the default typeface and
        // saves "default_font_url" as the font key, so the next constructor looks up that key
        // instead.
        if (new File(path).exists()) {
            try {
                // Each paint gets a Typeface from its own createFromFile call on the same path.
                contentPaint.setTypeface(Typeface.createFromFile(path));
                footerPaint.setTypeface(Typeface.createFromFile(path));
                titlePaint.setTypeface(Typeface.createFromFile(path));
            } catch (Exception e) {
                e.printStackTrace();
                contentPaint.setTypeface(Typeface.DEFAULT);
                footerPaint.setTypeface(Typeface.DEFAULT);
                titlePaint.setTypeface(Typeface.DEFAULT);
                SpUtils.getInstance().putString("refresh_read_font_url", "default_font_url");
            }
        } else {
            contentPaint.setTypeface(Typeface.DEFAULT);
            footerPaint.setTypeface(Typeface.DEFAULT);
            titlePaint.setTypeface(Typeface.DEFAULT);
            SpUtils.getInstance().putString("refresh_read_font_url", "default_font_url");
        }
    }
}
