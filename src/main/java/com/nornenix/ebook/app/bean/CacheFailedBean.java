package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 缓存失败的记录; 清除缓存时整表删除
 */
public class CacheFailedBean extends DataSupport {
}
