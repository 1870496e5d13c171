/*
 * Describes one book as a serializable record: identity, cover image, author, description,
 * category, score, update times, first and last chapter, status, a nested vote summary and two
 * lists of related books. The vote and related-book types are static nested classes that also
 * implement Serializable, so a whole Book can pass through Java serialization together with its
 * vote and lists, as long as the list instances are serializable. Three lower-case fields,
 * categoryTitle, color and categoryType, sit beside the capitalised ones and are set on their own.
 * Every value is stored as given, without checks, and getters return the stored references.
 */
package com.nornenix.ebook.app.bean;

import java.io.Serializable;
import java.util.List;

public class Book implements Serializable {

    /**
     * Field names start with capitals, so each setter below must write this.X = X; without this,
     * the parameter would be assigned to itself and the field would stay null.
     */
    private String Id;
    private String Name;
    private String Img;
    private String Author;
    private String Desc;
    /**
     * CId is an int, so a category id that was never set reads as 0, while the book's own Id is a
     * String and reads as null.
     */
    private int CId;
    private String CName;
    /**
     * A float that stays 0.0 until set, which looks the same as a real score of zero.
     */
    private float Score;
    /**
     * Both times are plain strings and are never parsed or compared in this class.
     */
    private String UpdateTime;
    private String LastTime;
    private String FirstChapterId;
    private String LastChapter;
    private String LastChapterId;
    private String BookStatus;
    /**
     * Null until setBookVote is called, and getBookVote returns it without a null check.
     */
    private BookVoteNameBean BookVote;//评分
    private List<SameUserBooksNameBean> SameUserBooks;//相同作者的书籍
    private List<SameCategoryBooksNameBean> SameCategoryBooks;//相同分类书籍
    /**
     * categoryTitle, color and categoryType have lower-case names, unlike the fields above; color
     * is an int, not a string.
     */
    private String categoryTitle;
    private int color;//分类颜色
    /**
     * Reads as 0 until setCategoryType is called.
     */
    private int categoryType;

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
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

    public String getImg() {
        return Img;
    }

    public void setImg(String Img) {
        this.Img = Img;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String Author) {
        this.Author = Author;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String Desc) {
        this.Desc = Desc;
    }

    public int getCId() {
        return CId;
    }

    public void setCId(int CId) {
        this.CId = CId;
    }

    public String getCName() {
        return CName;
    }

    public void setCName(String CName) {
        this.CName = CName;
    }

    public float getScore() {
        return Score;
    }

    public void setScore(float Score) {
        this.Score = Score;
    }

    public String getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(String UpdateTime) {
        this.UpdateTime = UpdateTime;
    }

    public String getLastTime() {
        return LastTime;
    }

    public void setLastTime(String LastTime) {
        this.LastTime = LastTime;
    }

    public String getFirstChapterId() {
        return FirstChapterId;
    }

    public void setFirstChapterId(String FirstChapterId) {
        this.FirstChapterId = FirstChapterId;
    }

    public String getLastChapter() {
        return LastChapter;
    }

    public void setLastChapter(String LastChapter) {
        this.LastChapter = LastChapter;
    }

    public String getLastChapterId() {
        return LastChapterId;
    }

    public void setLastChapterId(String LastChapterId) {
        this.LastChapterId = LastChapterId;
    }

    public String getBookStatus() {
        return BookStatus;
    }

    public void setBookStatus(String BookStatus) {
        this.BookStatus = BookStatus;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it change this Book; it is
     * null if never set.
     */
    public List<SameUserBooksNameBean> getSameUserBooks() {
        return SameUserBooks;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up in this Book.
     */
    public void setSameUserBooks(List<SameUserBooksNameBean> SameUserBooks) {
        this.SameUserBooks = SameUserBooks;
    }

    public List<SameCategoryBooksNameBean> getSameCategoryBooks() {
        return SameCategoryBooks;
    }

    public void setSameCategoryBooks(List<SameCategoryBooksNameBean> SameCategoryBooks) {
        this.SameCategoryBooks = SameCategoryBooks;
    }

    public BookVoteNameBean getBookVote() {
        return BookVote;
    }

    public void setBookVote(BookVoteNameBean BookVote) {
        this.BookVote = BookVote;
    }

    /**
     * Vote summary for one book; it implements Serializable because it is held in a field of the
     * serializable Book.
     */
    public static class BookVoteNameBean implements Serializable {

        private String BookId;
        /**
         * Score is a float, while VoterCount and TotalScore are strings, so they must be parsed
         * before any arithmetic with Score.
         */
        private float Score;
        private String VoterCount;
        private String TotalScore;

        public String getBookId() {
            return BookId;
        }

        public void setBookId(String BookId) {
            this.BookId = BookId;
        }

        public float getScore() {
            return Score;
        }

        public void setScore(float Score) {
            this.Score = Score;
        }

        public String getTotalScore() {
            return TotalScore;
        }

        public void setTotalScore(String TotalScore) {
            this.TotalScore = TotalScore;
        }

        public String getVoterCount() {
            return VoterCount;
        }

        public void setVoterCount(String VoterCount) {
            this.VoterCount = VoterCount;
        }
    }

    /**
     * Summary of another book with id, name, cover, author and latest chapter; it is serializable
     * so it can sit in Book's list.
     */
    public static class SameUserBooksNameBean implements Serializable {

        private String Id;
        private String Name;
        private String Img;
        private String Author;
        private String LastChapterId;
        private String LastChapter;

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

        public String getImg() {
            return Img;
        }

        public void setImg(String Img) {
            this.Img = Img;
        }

        public String getAuthor() {
            return Author;
        }

        public void setAuthor(String Author) {
            this.Author = Author;
        }

        public String getLastChapterId() {
            return LastChapterId;
        }

        public void setLastChapterId(String LastChapterId) {
            this.LastChapterId = LastChapterId;
        }

        public String getLastChapter() {
            return LastChapter;
        }

        public void setLastChapter(String LastChapter) {
            this.LastChapter = LastChapter;
        }
    }

    /**
     * A smaller summary than the same-author one: only id, name and cover image.
     */
    public static class SameCategoryBooksNameBean implements Serializable {

        private String Id;
        private String Name;
        private String Img;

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

        public String getImg() {
            return Img;
        }

        public void setImg(String Img) {
            this.Img = Img;
        }
    }
}
