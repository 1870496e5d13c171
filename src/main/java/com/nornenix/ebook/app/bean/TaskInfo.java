/*
 * A name and url pair saved as a LitePal row; both are set only by the two-argument constructor,
 * as neither has a setter.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * TXT 下载任务
 */
public class TaskInfo extends DataSupport {
    private String name;
    private String url;

    public TaskInfo() {
    }

    public TaskInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
