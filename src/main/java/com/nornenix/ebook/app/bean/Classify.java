/*
 * Holds one category: a string id, name and image, plus an int Count and an int categoryType that
 * both read as 0 until set. It is Serializable, so instances can go through Java serialization
 * whole.
 */
package com.nornenix.ebook.app.bean;

import java.io.Serializable;

public class Classify implements Serializable {

    private String Id;
    private String Name;
    private String Image;
    /**
     * Count is an int, so a missing value reads as 0 rather than null.
     */
    private int Count;
    private int categoryType;

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String Image) {
        this.Image = Image;
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int Count) {
        this.Count = Count;
    }
}
