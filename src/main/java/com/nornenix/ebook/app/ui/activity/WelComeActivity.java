/*
 * Runs the splash screen. Once the ad configuration loads, it shows one of three things: a
 * first-run gender picker, a randomly chosen splash or express ad, or nothing before moving on to
 * MainActivity. Every route to the main screen goes through jumpToMain, which reposts one shared
 * jumpRunnable, so the last requested delay wins and the jumped flag lets the switch happen only
 * once. The adLoaded and adClicked flags link the ad callbacks to the 5-second timeout and to the
 * return from an ad click. A file opened through the intent is matched or saved as a local
 * CollectBook off the main thread and handed to ChapterCache, which the jump then asks to open the
 * reader.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.ChapterCache;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.UriUtils;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdSplashView;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WelComeActivity extends AppCompatActivity implements View.OnClickListener {

    private NativeExpressAdView expressAdView;
    private RelativeLayout adLayout;
    private AdSplashView splashView;
    private boolean jumped; // 标记是否已经跳转到主页
    private boolean adLoaded;//标记广告是否已加载
    private boolean adClicked;//标记广告是否已点击
    private long splashTime;//开屏广告等待时间
    /**
     * One handler carries both the 5-second timeout and every jumpRunnable post. onDestroy clears
     * all of them so nothing fires after the activity is gone.
     */
    private Handler handler = new Handler();
    /**
     * Filled by the post in initAdLayout once the layout has its size. showExpressAd computes it
     * itself only if it is still null.
     */
    private AdSize adSize;
    private TextView maleText;
    private TextView femaleText;
    private ImageView maleImage;
    private ImageView femaleImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Turns night mode off for this screen when the app setting is on. It runs before
            // super.onCreate and setContentView so the splash layout is inflated in day mode.
            if (AppContext.getInstance().loadNightMode()) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wel_come);
        try {
            // When the launch only brings an already running task to the front, the splash closes
            // at once without running the ad flow or handling files.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initAdLayout();
        startAdFlow();
        handleOpenedFile();
    }

    /**
     * 开始广告流程
     */
    private void startAdFlow() {
        AdConfigManager.getInstance().loadConfig(this, new AdConfigManager.AdConfigListener() {
            @Override
            public void onConfigLoaded(boolean success) {
                try {
                    // On the first launch the flag is false, so the gender picker is shown instead
                    // of any ad. The flag is stored as true right away, before a choice is made.
                    // The jump then waits for the start-read button.
                    boolean genderSelect = SpUtils.getInstance().getBoolean("SP_SELECT_GENDER_KEY", false);
                    if (!genderSelect) {
                        showGenderSelect();
                        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed config load, or a config that does not show the opening ad, goes
                // through jumpIfAdFailed and a 500 ms delayed jump.
                if (success) {
                    if (AdConfigManager.getInstance().isOpenConfigShown()) {
                        showSplashAd();
                    } else {
                        jumpIfAdFailed();
                    }
                } else {
                    jumpIfAdFailed();
                }
            }
        });
    }


    /**
     * 设置开屏广告
     */
    private void showSplashAd() {
        JSONObject openConfig = AdConfigManager.getInstance().getOpenConfig();
        if (openConfig != null) {
            List<AdItem> adLists = AdConfigManager.getInstance().parseAdListSkipGleins(openConfig);
            if (adLists != null && adLists.size() > 0) {
                splashTime = AdConfigManager.getInstance().getIntervalMillis(openConfig);
                // Picks one entry uniformly. With three items, nextInt(3) returns 0, 1 or 2.
                AdItem adItem = adLists.get(new Random().nextInt(adLists.size()));
                if (adItem != null) {
                    String adType = adItem.getType();
                    String unitId = adItem.getUnitId();
                    // A "swl" item is shown as an AdSplashView using the configured countdown. Any
                    // other type is handed to showExpressAd with its unit id.
                    if ("swl".equals(adType)) {
                        splashView = new AdSplashView(this, adItem, splashTime);
                        splashView.setCountDownTime(splashTime);
                        splashView.setAdViewListener(splashListener);
                        splashView.loadAd();
                    } else {
                        showExpressAd(adLayout, unitId);
                    }
                    return;
                }
            }
        }
        // Reached when there is no open config, no items, or a null item. All of these lead to the
        // delayed jump.
        jumpIfAdFailed();
    }

    /**
     * 展示广告
     */
    private void showExpressAd(RelativeLayout parentLayout, String unitId) {
        try {
            expressAdView = new NativeExpressAdView(this);
            if (adSize == null) {
                // Converts the layout's pixel size by an xdpi-based divisor. With xdpi 480 the
                // divisor is 4, so a 1080-pixel-wide layout gives a width of 270.
                float density = getResources().getDisplayMetrics().xdpi / 120;
                final int width = (int) (parentLayout.getWidth() / density);
                final int height = (int) (parentLayout.getHeight() / density);
                adSize = new AdSize(width, height);
            }
            expressAdView.setAdSize(adSize);
            expressAdView.setAdUnitId(unitId);
            expressAdView.setAdListener(gmsAdListener);
            AdRequest adRequest =
                    new AdRequest.Builder().build();
            expressAdView.loadAd(adRequest);
            // Type 0 centres the ad in adLayout.
            RelativeLayout.LayoutParams layoutParams = createAdLayoutParams(0);
            parentLayout.addView(expressAdView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if building the ad threw, so the screen always moves on within 5 seconds
        // unless an ad reports loaded.
        scheduleJumpTimeout();
    }

    /**
     * 延迟跳转到主页
     */
    private void scheduleJumpTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A load that succeeds before 5 seconds sets adLoaded, and the timeout then does
                // nothing. The skip countdown or a dismissal drives the jump instead.
                if (!adLoaded) {
                    jumpToMain(0);
                }
            }
        }, 5000);
    }

    /**
     * Type 0 centres the view. Type 1 pins it to the right with 10 dp margins on every side, and
     * to the top by RelativeLayout's default. Any other value leaves plain wrap-content
     * parameters.
     */
    private RelativeLayout.LayoutParams createAdLayoutParams(int type) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (type == 0) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else if (type == 1) {
            int margins = DensityUtils.dp2px(10);
            layoutParams.setMargins(margins, margins, margins, margins);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return layoutParams;
    }


    /**
     * Both ad listeners call showSkipProgress on success. This flag keeps the countdown view from
     * being added twice.
     */
    private boolean progressShown = false;

    private void showSkipProgress() {
        if (progressShown) return;
        progressShown = true;
        BqProgressbar skipProgress = new BqProgressbar(this);
        skipProgress.setOutLineColor(0);
        skipProgress.setInCircleColor(Color.parseColor("#AAC6C6C6"));
        skipProgress.setProgressColor(getResources().getColor(R.color.app_normal_color));
        skipProgress.setProgressLineWidth(DensityUtils.dp2px(1.5f));
        skipProgress.setText(ResourceUtils.getString(this,R.string.tips_skip_txt));
        skipProgress.setTextColor(Color.WHITE);
        skipProgress.setTextSize(12);
        // The countdown runs for the same splashTime as the splash ad. When it finishes it jumps
        // with no delay.
        skipProgress.setTimeMillis(splashTime);
        skipProgress.reStart();
        skipProgress.setFinishProgressListener(new OnFinishProgressListener() {
            @Override
            public void onFinish() {
                jumpToMain(0);
            }
        });
        RelativeLayout.LayoutParams layoutParams = createAdLayoutParams(1);
        adLayout.addView(skipProgress, layoutParams);
    }

    private void jumpIfAdFailed() {
        // Once an ad has loaded, failures and missing-ad paths no longer start a jump. The ad's
        // own countdown or dismissal decides.
        if (!adLoaded) {
            jumpToMain(500);
        }
    }

    private void initAdLayout() {
        adLayout = findViewById(R.id.welcome_ad_layout);
        // Posted so the size is read after layout, when getWidth and getHeight are no longer zero.
        adLayout.post(new Runnable() {
            @Override
            public void run() {
                float density = getResources().getDisplayMetrics().xdpi / 120;
                int adWidth = (int) (adLayout.getWidth() / density);
                int adHeight = (int) (adLayout.getHeight() / density);
                adSize = new AdSize(adWidth, adHeight);
            }
        });
    }

    /**
     * 跳转到主页
     */
    private void jumpToMain(long delay) {
        // Cancels any pending jump before posting, so only the most recent delay applies. For
        // example, a zero-delay jump requested during a pending 500 ms one replaces it.
        handler.removeCallbacks(jumpRunnable);
        handler.postDelayed(jumpRunnable, delay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // jumpRunnable refuses to run while adClicked is true. The flag is therefore cleared when
        // the user returns from the clicked ad, and then the jump is requested.
        if (adClicked) {
            adClicked = false;
            jumpToMain(0);
        }
        if (expressAdView != null) {
            expressAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (expressAdView != null) {
            expressAdView.pause();
        }
    }

    /**
     * 处理直接运行文件
     */
    private void handleOpenedFile() {
        try {
            Intent intent = getIntent();
            // Only launches that carry a data URI, such as opening a book file from another app,
            // go further. A URI that UriUtils cannot turn into a local path is ignored.
            if (intent != null && intent.getData() != null) {
                final Uri uri = intent.getData();
                String localPath = UriUtils.getPath(this, uri);
                if (TextUtils.isEmpty(localPath)) return;
                final String localBookPath = localPath;
                ThreadTaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Local books keep their file path in the icon field (see
                            // createBookFromFile), so a saved fileType 1 book with the same path
                            // is reused instead of being imported again.
                            List<CollectBook> allFiles = DataSupport.findAll(CollectBook.class);
                            if (allFiles != null && allFiles.size() > 0) {
                                for (CollectBook book : allFiles) {
                                    int fileType = book.getFileType();
                                    if (fileType == 1) {
                                        String icon = book.getIcon();
                                        if (icon.equals(localBookPath)) {
                                            ChapterCache.getInstance().setCollectBook(book);
                                            return;
                                        }
                                    }
                                }
                            }
                            // No match, including an empty table, creates and saves a new local
                            // book for the path. Either way ChapterCache gets the book that
                            // openReader uses at the jump.
                            CollectBook collectBook = createBookFromFile(new File(localBookPath));
                            ChapterCache.getInstance().setCollectBook(collectBook);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CollectBook createBookFromFile(File bookFile) {
        CollectBook collBook = new CollectBook();
        // The id comes from the path's hashCode, so importing the same path again produces the
        // same collectId.
        collBook.setCollectId(String.valueOf(bookFile.getPath().hashCode()));
        String name = bookFile.getName();
        try {
            // For "novel.txt", end is 5 and the name becomes "novel". A name with no dot gives -1,
            // and substring throws. The exception is caught, so the full file name is kept.
            int end = name.lastIndexOf(".");
            name = name.substring(0, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        collBook.setName(name);
        collBook.setReadChapterId("");
        collBook.setReadChapterName("");
        collBook.setReadPage(1);
        // The absolute path goes into icon. handleOpenedFile relies on this field to find the book
        // again.
        collBook.setIcon(bookFile.getAbsolutePath());
        collBook.setLastCapterName("");
        collBook.setLastCapterId("");
        collBook.setFirstChapterId("0");
        collBook.setLastUpdateTime(DateUtils.getCurrentTime());
        collBook.setSaveTime(String.valueOf(System.currentTimeMillis()));
        collBook.setNew(false);
        collBook.setAuthor("");
        collBook.setStickTime("");
        collBook.setDesc("");
        // Marks the book with a fixed type string, and fileType 1 below flags it as a local file.
        collBook.setBookType("\u672c\u5730\u5bfc\u5165");
        collBook.setLoginName("");
        collBook.setFileType(1);
        try {
            // IS_ADDBOOK_TO_SHELF is set only if the save succeeds. The unsaved book is still
            // returned when saving throws.
            collBook.save();
            SpUtils.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collBook;
    }

    /**
     * Back does nothing on the splash screen, so it can only be left through jumpToMain.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (expressAdView != null) {
            expressAdView.destroy();
        }
        if (splashView != null) {
            splashView.destroy();
        }
        // Passing null removes every pending callback and message, including jumpRunnable and the
        // 5-second timeout.
        handler.removeCallbacksAndMessages(null);
    }


    private Runnable jumpRunnable = new Runnable() {
        @Override
        public void run() {
            // Blocks a jump while an ad click is pending, and lets the switch happen only once
            // even when several paths post it.
            if (!adClicked && !jumped) {
                jumped = true;
                startActivity(new Intent(WelComeActivity.this, MainActivity.class));
                // Opens the book that handleOpenedFile placed in ChapterCache, if any, on top of
                // MainActivity.
                ChapterCache.getInstance().openReader(WelComeActivity.this);
                finish();
            }
        }
    };


    @Override
    public Resources getResources() {
        // On every call the resources are updated with a default Configuration. Settings such as
        // font scale therefore come from the defaults rather than from the device while this
        // screen reads resources.
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }


    /**
     * 选择性别
     */

    private void showGenderSelect(){
        try {
            // A ViewStub can be inflated only once. A second call throws, and the exception is
            // caught and printed.
            View view = ((ViewStub)findViewById(R.id.welcome_select_gender)).inflate();
            if (view != null){
                maleText = view.findViewById(R.id.cb_choose_men);
                femaleText = view.findViewById(R.id.cb_choose_women);
                maleImage = view.findViewById(R.id.cb_choose_men_image);
                femaleImage = view.findViewById(R.id.cb_choose_women_image);
                // Male is selected initially, so pressing start without a choice saves male.
                maleImage.setSelected(true);
                maleText.setSelected(true);
                maleText.setOnClickListener(this);
                femaleText.setOnClickListener(this);
                findViewById(R.id.cb_choose_men_layout).setOnClickListener(this);
                findViewById(R.id.cb_choose_women_layout).setOnClickListener(this);
                findViewById(R.id.view_start_read_bt).setOnClickListener(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId){
            // Each option responds to both its text and its surrounding layout, and choosing one
            // deselects the other.
            case R.id.cb_choose_men:
            case R.id.cb_choose_men_layout:
                maleText.setSelected(true);
                maleImage.setSelected(true);
                femaleText.setSelected(false);
                femaleImage.setSelected(false);
                break;
            case R.id.cb_choose_women_layout:
            case R.id.cb_choose_women:
                femaleText.setSelected(true);
                femaleImage.setSelected(true);
                maleText.setSelected(false);
                maleImage.setSelected(false);
                break;
            case R.id.view_start_read_bt:
                // Saves true when male is selected and false otherwise, then goes to the main
                // screen with no delay.
                GenderManager.getInstance().saveGender(maleText.isSelected());
                jumpToMain(0);
                break;
        }
    }

    private AdListener gmsAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            jumpToMain(0);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Marks the ad as loaded so the timeout and failure paths stop jumping, then starts
            // the skip countdown.
            adLoaded = true;
            showSkipProgress();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // On a failed load the jump is immediate, not the 500 ms jumpIfAdFailed delay.
            adLoaded = false;
            jumpToMain(0);
        }
    };

    private OnSplashAdListener splashListener = new OnSplashAdListener() {
        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdDismissed() {
            jumpToMain(0);
        }

        @Override
        public void onAdClick() {
            // Blocks jumpRunnable until onResume clears the flag after the user comes back.
            adClicked = true;
        }

        @Override
        public void onSuccess(String adInstance) {
            if (splashView != null) {
                // The splash view is added to the layout only after it reports success, so a
                // failing splash never appears.
                adLayout.addView(splashView);
            }
            adLoaded = true;
            showSkipProgress();
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            adLoaded = false;
            // adLoaded is cleared first, so jumpIfAdFailed always posts the 500 ms jump here.
            jumpIfAdFailed();
        }
    };

}
