/*
 * Builds address strings, mostly by appending fixed paths to a base address. getBaseUrl uses the
 * channel value from AppHelper2 when it is non-empty and a built-in host otherwise, so most
 * getters follow that override. getDefaultUrl, getUpdateUrl, getApiSourceUrl, getBaiduSearchUrl,
 * getVisitTrackUrl and the Disqus getters use fixed hosts instead. Gender-dependent getters ask
 * GenderManager on each call and pick the lady variant whenever isMale is false. No URL escaping
 * is applied to any parameter.
 */
package com.nornenix.ebook.app.app;

import android.text.TextUtils;

import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.ui.book.GenderManager;

/**
 * 服务器地址
 */

public class ServerUrls {

    public static String getBaseUrl() {
        // The channel value is read twice, once for the test and once for the return. Every path
        // appended to this result begins with a slash, so a base that ends in one produces a
        // double slash.
        if (!TextUtils.isEmpty(AppHelper2.getInstance().getChannel())) {
            return AppHelper2.getInstance().getChannel();
        }
        return "https://api.reader-service.example";
    }

    /**
     * A reader who is not male gets the lady settings page; this address never depends on
     * getBaseUrl.
     */
    public static String getDefaultUrl() {
        if (!GenderManager.getInstance().isMale()) {
            return "https://sdk.content-service.example/v4/kssqgoogle/sdk/android_setting_lady.html";
        }
        return "https://sdk.content-service.example/v4/kssqgoogle/sdk/android_setting_man.html";
    }

    public static String getUpdateUrl() {
        return "https://update.content-service.example/v4/kssqgoogle/version.html";
    }

    /**
     * The book query, update, save, delete, recommend, rank, comment, status and report getters
     * below all return this same /BookAction.aspx address.
     */
    public static String getBookActionUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    /**
     * Gives base + "/v4/kssqgoogle/man.html" for a male reader and base +
     * "/v4/kssqgoogle/lady.html" otherwise.
     */
    public static String getLandingPageUrl() {
        String filename = "/man.html";
        if (!GenderManager.getInstance().isMale()) {
            filename = "/lady.html";
        }
        return getBaseUrl() + "/v4/kssqgoogle" + filename;
    }

    public static String getBannerPageUrl() {
        String filename = "/banner_man.html";
        if (!GenderManager.getInstance().isMale()) {
            filename = "/banner_lady.html";
        }
        return getBaseUrl() + "/v4/kssqgoogle" + filename;
    }

    public static String getRankingUrl() {
        String filename = "/top/man/index.html";
        if (!GenderManager.getInstance().isMale()) {
            filename = "/top/lady/index.html";
        }
        return getBaseUrl() + filename;
    }

    /**
     * The male path is built first and replaced when isMale is false; for category "all" and order
     * "hot" with a male reader the result is base + "/shudan/man/all/all/hot.html".
     */
    public static String getBookListUrl(String category, String order) {
        String filename = "/shudan/man/all/" + category + "/" + order + ".html";
        if (!GenderManager.getInstance().isMale()) {
            filename = "/shudan/lady/all/" + category + "/" + order + ".html";
        }
        return getBaseUrl() + filename;
    }

    public static String getBookDetailUrl(String id) {
        return getBaseUrl() + "/shudan/detail/" + id + ".html";
    }

    public static String getPersonalBookListUrl() {
        return getBaseUrl() + "/shudan/personallist/";
    }

    /**
     * The user list, account list and book list getters all return the same /UserListAction.aspx
     * address.
     */
    public static String getUserListUrl() {
        return getBaseUrl() + "/UserListAction.aspx";
    }

    public static String getUserAccountListUrl() {
        return getBaseUrl() + "/UserListAction.aspx";
    }

    public static String getUserBookListUrl() {
        return getBaseUrl() + "/UserListAction.aspx";
    }

    public static String getBookInfoUrl(String bookName) {
        return getBaseUrl() + "/info/" + bookName + ".html";
    }

    public static String getBookQueryUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    public static String getBookUpdateUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    /**
     * The directory address ends with a slash, and getBookChapterUrl appends address plus ".html"
     * to that same directory.
     */
    public static String getBookChapterDirUrl(String webType) {
        return getBaseUrl() + "/book/" + webType + "/";
    }

    public static String getBookChapterUrl(String webType, String address) {
        return getBaseUrl() + "/book/" + webType + "/" + address + ".html";
    }

    /**
     * Dots are removed from the whole path, parameters included, but not from the host. For
     * example, bookName "A.B", author "C" and webType "x.y" give "/UrlSource/AB/C/xy/index.html".
     * The "/index.html" suffix is added after the replace, so it keeps its dot.
     */
    public static String getApiSourceUrl(String bookName, String bookAuthor, String webType) {
        return  "https://api.content-service.example" + ("/UrlSource/" + bookName + "/" + bookAuthor + "/" + webType).replace(".","") + "/index.html";
    }

    public static String getCategoryPageUrl() {
        return getBaseUrl() + "/BookCategory.html";
    }

    /**
     * Here the caller passes gender in, instead of it coming from GenderManager.
     */
    public static String getCategoryListUrl(String gender, String category, String order) {
        return getBaseUrl() + "/Categories/" + gender + "/" + category + "/" + order + ".html";
    }

    public static String getBookSaveUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    public static String getFontListUrl() {
        return getBaseUrl() + "/v4/kssqgoogle/fontlist.html";
    }

    public static String getCategoryImageUrl(String category) {
        return getBaseUrl() + "/BookFiles/BookImages/Category/" + category + ".png";
    }

    public static String getBookDeleteUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    public static String getRegisterUrl() {
        return getBaseUrl() + "/register.aspx";
    }

    public static String getModifyUserUrl() {
        return getBaseUrl() + "/ModifyUser.aspx";
    }

    public static String getNewsIndexUrl() {
        return getBaseUrl() + "/news/index.html";
    }

    public static String getNewsUrl(String fileName) {
        return getBaseUrl() + "/news/" + fileName + ".html";
    }

    public static String getCopyrightUrl() {
        return getBaseUrl() + "/v4/kssqgoogle/copyright.html";
    }

    public static String getLoginUrl() {
        return getBaseUrl() + "/Login.aspx";
    }

    public static String getLogoutUrl() {
        return getBaseUrl() + "/Logout.aspx";
    }

    /**
     * page is converted with String.valueOf, so keyword "abc" and page 2 give base +
     * "/Search.aspx?isSearchPage=1&key=abc&page=2".
     */
    public static String getSearchUrl(String keyword, int page) {
        String filename = "/Search.aspx?isSearchPage=1&key=" + keyword + "&page=" + String.valueOf(page);
        return getBaseUrl() + filename;
    }

    public static String getSearchEngineUrl() {
        return getBaseUrl() + "/v4/kssqgoogle/SearchEngine.html";
    }

    public static String getHotBookUrl() {
        return getBaseUrl() + "/StaticFiles/HotBook1000.html";
    }

    /**
     * getBookshelfPageUrl returns this same /Bookshelf.aspx address.
     */
    public static String getBookshelfUrl() {
        return getBaseUrl() + "/Bookshelf.aspx";
    }

    public static String getBookRecommendUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    public static String getBookRankUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    public static String getRecommendUrl() {
        String filename = "/mantuijian.html";
        if (!GenderManager.getInstance().isMale()) {
            filename = "/ladytuijian.html";
        }
        return getBaseUrl() + "/v4/kssqgoogle" + filename;
    }

    public static String getWebInfoUrl() {
        return getBaseUrl() + "/v4/kssqgoogle/webinfo.html";
    }

    /**
     * The male and female more-top index pages are fixed paths and ignore GenderManager.
     */
    public static String getMaleMoreTopUrl() {
        return getBaseUrl() + "/top/man/more/index.html";
    }

    public static String getFemaleMoreTopUrl() {
        return getBaseUrl() + "/top/lady/more/index.html";
    }

    /**
     * "/top/" appears again after gender, so gender "man", category "all", rule "hot" and page "1"
     * give base + "/top/man/top/all/hot/1.html".
     */
    public static String getTopUrl(String gender, String category, String rule, String page) {
        return getBaseUrl() + "/top/" + gender + "/top/" + category + "/" + rule + "/" + page + ".html";
    }

    public static String getMaleTopMoreUrl(String category, String rule) {
        return getBaseUrl() + "/top/man/more/" + category + "/" + rule + ".html";
    }

    public static String getFemaleTopMoreUrl(String category, String rule) {
        return getBaseUrl() + "/top/lady/more/" + category + "/" + rule + ".html";
    }

    /**
     * Uses the Baidu on-site search host directly; pn and s are passed through as the p and s
     * query parameters.
     */
    public static String getBaiduSearchUrl(String wd, String pn, String s) {
        return "http://zhannei.baidu.com/cse/search?q=" + wd + "&p=" + pn + "&s=" + s;
    }

    public static String getBookCommentUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    public static String getBookStatusUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    public static String getBookshelfPageUrl() {
        return getBaseUrl() + "/Bookshelf.aspx";
    }

    public static String getReviewConfUrl() {
        return getBaseUrl() + "/v4/kssqgoogle/reviewconf.html";
    }

    /**
     * bookName is sent as the bookid query parameter of a fixed comments page.
     */
    public static String getDisqusUrl(String bookName) {
        return "http://www.comments-page.example/disqus.html?bookid=" + bookName;
    }

    /**
     * The Disqus thread is looked up by identifier, with "ident:" placed before bookName in the
     * thread parameter.
     */
    public static String getDisqusThreadDetailUrl(String bookName) {
        return "https://disqus.com/api/3.0/threads/details.json?forum=googleapp&thread=ident:" + bookName + "&api_key=YOUR_DISQUS_API_KEY";
    }

    /**
     * Asks Disqus for at most three threaded posts ordered by popularity; the empty cursor
     * requests the first page.
     */
    public static String getDisqusPostsUrl(String bookName) {
        return "https://disqus.com/api/3.0/threads/listPostsThreaded?limit=3&thread=" + bookName + "&forum=googleapp&order=popular&cursor=&api_key=YOUR_DISQUS_API_KEY";
    }

    public static String getVisitTrackUrl() {
        return "https://tj.content-service.example/apply/visit";
    }

    /**
     * The donation, pay-tips and text-sites pages share the /v4/kssqgoogle prefix on the base
     * address.
     */
    public static String getDonateUrl() {
        return getBaseUrl() + "/v4/kssqgoogle/dashang.html";
    }

    /**
     * The pay and pay-record getters return the same /UserPayAction.aspx address.
     */
    public static String getUserPayUrl() {
        return getBaseUrl() + "/UserPayAction.aspx";
    }

    public static String getUserPayRecordUrl() {
        return getBaseUrl() + "/UserPayAction.aspx";
    }

    public static String getBookReportUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    public static String getPayTipsUrl() {
        return getBaseUrl() + "/v4/kssqgoogle/paydstips.html";
    }

    public static String getTxtSitesUrl() {
        return getBaseUrl() + "/v4/kssqgoogle/txtsites.html";
    }
}
