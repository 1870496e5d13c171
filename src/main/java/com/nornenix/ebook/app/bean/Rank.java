/*
 * Both fields are set once by the constructor and have no setters, so a Rank never changes after
 * it is made.
 */
package com.nornenix.ebook.app.bean;

/**
 * 排行榜分类: id 与名称
 */
public class Rank {
    private String id;
    private String name;

    public Rank(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
