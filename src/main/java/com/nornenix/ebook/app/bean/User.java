/*
 * The account row kept through LitePal: name, password, avatar and email, each with a getter and a
 * setter. At login, UserManager deletes every User row before saving the new one, and later reads
 * back the last row found.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 登录用户
 */
public class User extends DataSupport {
    private String name;
    private String pwd;
    private String avatar;
    private String email;

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
