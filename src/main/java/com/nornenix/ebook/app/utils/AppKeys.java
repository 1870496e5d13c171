package com.nornenix.ebook.app.utils;

/**
 * Names of the EventBus events (ValueHolder names and values) and of the placeholder ids that
 * mark ad rows in book lists. Each value is unique; where one event is posted under one name and
 * read under another, both names hold the same value.
 */
public class AppKeys {
    public static final String refreshNewsNotificationKey = "REFRESH_NEWS_NOTIFICATION_KEY";
    public static final String refreshLoadNewsKey = "REFRESH_LOAD_NEWS_KEY";
    public static final String shelfListNativeClickKey = "SHELF_LIST_NATIVE_CLICK_KEY";
    public static final String smartScanLocalFilesKey = "SMART_SCAN_LOCAL_FILES_KEY";
    public static final String mainRefreshThemeKey = "MAIN_REFRESH_THEME_KEY";
    public static final String mainDrawalayoutOpenOrClose = "MAIN_DRAWERLAYOUT_OPEN_OR_CLOSE";
    public static final String refreshDownloadTxtKey = "REFRESH_DOWNLOAD_TXT_KEY";
    public static final String refreshDownloadTxtListKey = "REFRESH_DOWNLOAD_TXT_LIST_KEY";
    public static final String refreshDownloadTxtProgressKey = "REFRESH_DOWNLOAD_TXT_PROGRESS_KEY";
    public static final String REFRESH_SCREEN_KEY = "REFRESH_SCREEN_KEY";

    /* ChapterCache posts the import progress that BookReadActivity shows */
    public static final String IMPORT_PROGRESS_KEY = "IMPORT_PROGRESS_KEY";
    public static final String sendImportMessageAction = IMPORT_PROGRESS_KEY;

    /* values of the BOOKREAD_IMMERSION_READ event */
    public static final String IMMERSION_READ = "IMMERSION_READ";
    public static final String FULL_SCREEN = "FULL_SCREEN";
    public static final String bookSwitchImmersion = IMMERSION_READ;
    public static final String bookSwitchFullscreen = FULL_SCREEN;

    /* ids of the ad placeholders put into book lists */
    public static final String headerListNativeKey = "HEADER_LIST_NATIVE_KEY";
    public static final String headerCoverNativeKey = "HEADER_COVER_NATIVE_KEY";
    public static final String bookDetailNativeAd1 = "BOOK_DETAIL_NATIVE_AD_1";
    public static final String bookDetailNativeAd2 = "BOOK_DETAIL_NATIVE_AD_2";
    public static final String bookDetailNativeAd3 = "BOOK_DETAIL_NATIVE_AD_3";
    public static final String binfo_id_last_1 = "BINFO_ID_LAST_1";
    public static final String binfo_id_last_2 = "BINFO_ID_LAST_2";
    public static final String binfo_id_last_3 = "BINFO_ID_LAST_3";
}
