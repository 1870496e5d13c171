/*
 * A plain holder for one comment: the poster's name and avatar, the text, the time and the like
 * count, all as strings.
 */
package com.nornenix.ebook.app.bean;

/**
 * 一条评论
 */
public class CommentItem {
    private String name;
    private String avatar;
    private String content;
    private String time;
    /**
     * A string, so callers parse it before doing any arithmetic on it.
     */
    private String likeNum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(String likeNum) {
        this.likeNum = likeNum;
    }
}
