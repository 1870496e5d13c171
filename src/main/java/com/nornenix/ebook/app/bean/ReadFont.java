/*
 * A downloadable reading font stored through LitePal. It holds server fields (fid, fontname, url,
 * img, size, sort) and the download state that FontDownloadManager fills in: max and progress come
 * from the download callback, and localPath, finish and startDownload are set as the download
 * ends. Ordering reads sort as a number.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 可下载的阅读字体; 按 sort 升序排列
 */
public class ReadFont extends DataSupport implements Comparable<ReadFont> {
    private String fid;
    private String fontname;
    private String url;
    private String img;
    private String size;
    private String sort;
    private String localPath;
    private boolean more;
    /**
     * Set by FontDownloadManager from the download's total byte count, cast to int, as progress is
     * from the bytes read so far.
     */
    private int max;
    private int progress;
    private boolean finish;
    private boolean startDownload;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFontname() {
        return fontname;
    }

    public void setFontname(String fontname) {
        this.fontname = fontname;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public boolean isStartDownload() {
        return startDownload;
    }

    public void setStartDownload(boolean startDownload) {
        this.startDownload = startDownload;
    }

    @Override
    public int compareTo(ReadFont o) {
        return Integer.compare(sortValue(), o.sortValue());
    }

    /**
     * Parses sort; a null, empty or non-numeric value gives Integer.MAX_VALUE, so such fonts come
     * after every numbered one and compare equal to each other. Example: "2" sorts before "10"
     * because 2 < 10, where string order would put "10" first.
     */
    private int sortValue() {
        try {
            return Integer.parseInt(sort);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }
}
