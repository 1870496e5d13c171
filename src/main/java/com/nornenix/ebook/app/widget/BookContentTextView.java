/*
 * Draws one chapter's pre-split text lines onto the canvas, with the chapter title above them when
 * the chapter's read page is 1. setContent stores the chapter, its line vector, its read page and
 * a title string, then posts a redraw. onDraw lays out the title and then the lines from the top
 * down, using sizes from the ReadStyle singleton. After the last line it reports the width and the
 * leftover vertical space to the ChapterScrollListener.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.nornenix.ebook.app.adapter.ReadListAdapter;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.book.ReadStyle;
import com.nornenix.ebook.app.utils.DensityUtils;

import java.util.Vector;

public class BookContentTextView extends AppCompatTextView {
    private BookChapter chapter;
    private Vector<String> lines;
    private String content;
    private int leftMargin;
    private int readPage;
    private float fontSize;
    private ReadListAdapter.ChapterScrollListener adViewListener;

    public BookContentTextView(Context context) {
        super(context);
        loadSettings();
    }

    public BookContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSettings();
    }

    public BookContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadSettings();
    }


    private void loadSettings() {
        leftMargin = DensityUtils.dpToPxInt(15.0f);
        // fontSize holds ReadStyle's getPaddingX() value. It is used only as the maximum width
        // passed to breakText when wrapping the title.
        fontSize = ReadStyle.getInstance().getPaddingX();
    }

    public void setContent(BookChapter chapter, String text,
                           ReadListAdapter.ChapterScrollListener scrollListener) {
        try {
            this.adViewListener = scrollListener;
            this.chapter = chapter;
            // With a null chapter, lines and readPage keep their earlier values. An empty text
            // then sends the chapter lookup below into the catch block, so no redraw is posted.
            if (chapter != null) {
                lines = chapter.getValues();
                readPage = chapter.getReadPage();
            }
            this.content = text;
            // A null or empty text falls back to the chapter name looked up by novel id and
            // chapter id, and that name is drawn as the title.
            if (TextUtils.isEmpty(this.content)) {
                content = GenderManager.getInstance().getChapterName(chapter.getNovelid(), chapter.getChapterId());
            }
            this.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BookChapter getBookChapter() {
        return chapter;
    }

    public String getChapterName() {
        return content;
    }

    public ReadListAdapter.ChapterScrollListener getAdviewListener() {
        return adViewListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lines != null && lines.size() > 0) {
            drawLines(lines, canvas);
        }
    }

    private void drawLines(Vector<String> lines, Canvas canvas) { //绘制章节内容
        int count = 0;
        float pY = 0.0f; //Y轴坐标
        int lineSize = lines.size();
        // Only the first read page gets a title. One content line height is the content text size
        // plus the line spacing minus the width of the line count as a string. The title starts
        // three of these down: text size 40, spacing 20 and char width 10 give (40+20-10)*3 = 150.
        if (readPage == 1) {
            //标题行按标题字号推进，正文起点按正文行高推进
            float titleY = (ReadStyle.getInstance().getContentPaint().getTextSize() +
                    (ReadStyle.getInstance().getLineSpacing() -
                            ReadStyle.getInstance().getCharWidth(String.valueOf(lineSize)))) * 3.0f;
            pY = titleY;
            String title = content;
            if (!TextUtils.isEmpty(title)) {
                // breakText cuts the title into pieces no wider than fontSize. Each piece moves
                // titleY down by the title size plus 5dp and moves pY down by one content line
                // height, so a two-piece title puts the body start at 150 + 2*50 = 250.
                while (title.length() > 0) {
                    int nSize = ReadStyle.getInstance().getTitlePaint().
                            breakText(title, true, fontSize, null);
                    canvas.drawText(title
                            .substring(0, nSize), leftMargin, titleY, ReadStyle.getInstance().getTitlePaint());
                    title = title.substring(nSize);
                    titleY += ReadStyle.getInstance().getTitlePaint().getTextSize() + DensityUtils.dpToPx(5.0f);
                    pY += ReadStyle.getInstance().getContentPaint().getTextSize() +
                            (ReadStyle.getInstance().getLineSpacing() -
                                    ReadStyle.getInstance().getCharWidth(String.valueOf(lineSize)));
                }
            }
        }

        if (lines == null || lines.size() == 0)
            return;
        for (String line : lines) {
            // A LOAD_FAILED marker stops drawing at that line and also skips the listener callback
            // below.
            if ("LOAD_FAILED".equals(line))
                return;
            count++;
            // Each baseline sits one text size below the running pY, and pY then moves down by the
            // spacing term. A line that starts with a space, other than the first, gets an extra
            // getDefaultTint() gap.
            pY += ReadStyle.getInstance().getContentPaint().getTextSize();
            canvas.drawText(line, leftMargin, pY, ReadStyle.getInstance().getContentPaint()); //绘制文字.
            pY += (ReadStyle.getInstance().getLineSpacing() - ReadStyle.getInstance().
                    getCharWidth(String.valueOf(lineSize)));
            if (line.startsWith(" ") && count > 1) {
                pY += ReadStyle.getInstance().getDefaultTint();
            }
        }
        if (adViewListener != null) {
            // yOffset is getPaddingY() minus the total drawn height. For example, 1800 and 1500
            // give 300, and the value turns negative once the text runs past getPaddingY().
            float yOffset = ReadStyle.getInstance().getPaddingY() - pY;
            adViewListener.onChapterVisible(getWidth(), yOffset, chapter);
        }
    }


}
