/*
 * Records one failed chapter as a pair of book id and chapter oid.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 缓存失败的章节, 下次缓存这本书时重试; 清除缓存时整表删除
 */
public class CacheFailedBean extends DataSupport {
    private String novelId;
    private String oid;

    /**
     * LitePal builds rows through a no-argument constructor when it reads them back.
     */
    public CacheFailedBean() {
    }

    public CacheFailedBean(String novelId, String oid) {
        this.novelId = novelId;
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}
