/*
 * Runs the app's main screen: four bottom tabs that swap fragments in one container, plus a left
 * drawer whose entries open other screens, sign the user out or flip day/night mode. onCreate
 * builds the views, restores or creates the fragments, runs first-launch work, labels the mode
 * entry and registers a receiver that onDestroy removes. Tab state lives in selectedIndex (wanted)
 * and shownIndex (visible), and every tab change goes through showSelectedTab. A mode switch
 * stores the shown tab and badge state in AppContext, sets isInitialized and restarts the
 * activity; the new instance reads those values back and clears isInitialized once its window
 * gains focus.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.cache.CacheDownloader;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.donate.pay.PayPresenterImpl;
import com.nornenix.ebook.app.receiver.HomeWatcherReceiver;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.fragment.BookCityFragment;
import com.nornenix.ebook.app.ui.fragment.BookShelfFragment;
import com.nornenix.ebook.app.ui.fragment.DiscoverFragment;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.NetworkToast;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.TipsDialog;

public class MainActivity extends NoBackBaseActivity {

	/**
	 * Static, so one handler serves every instance; the delayed tasks posted in initAdsAndStats
	 * stay queued even if this activity is recreated before they fire.
	 */
	private static Handler handler = new Handler();

	/**
	 * tabButtons and fragments are parallel arrays: index 0 shelf, 1 city, 2 list, 3 discover, so
	 * one index selects the same tab in both.
	 */
	private Button[] tabButtons;
	private Fragment[] fragments;
	private BookShelfFragment shelfFragment;
	private BookCityFragment cityFragment;
	private TopRankFragment listFragment;
	private DiscoverFragment discoverFragment;
	private DrawerLayout drawerLayout;

	private ImageView modeImage;
	private TextView modeText;
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * exits the app.
	 */
	private long lastBackPressTime;
	private ImageView toolbarNewsTagImage;
	private ImageView navigationNewsTagImage;
	private RelativeLayout headLayout;
	private LinearLayout navigationHeadLayout;
	private LinearLayout navigationLoginLayout;
	private ImageView navigationHeadImage;
	private TextView navigationNameText;
	private ImageView navigationTagImage;
	/**
	 * Tab requested; stays -1 until initFragments picks one from saved state or AppContext.
	 */
	private int selectedIndex = -1;
	/**
	 * Tab currently shown; -1 means nothing is shown yet, so showSelectedTab has nothing to hide
	 * or deselect.
	 */
	private int shownIndex = -1;

	private ImageView toolbarHeadImage;
	private HomeWatcherReceiver homeWatcherReceiver;
	private Runnable gradeDialogRunnable;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		beforeSetContentView();
		setContentView(R.layout.activity_main);
		// Until the ad config has been requested, the welcome screen is started and this activity
		// is finished, with the transition animation suppressed by (0, 0).
		if(!AdConfigManager.getInstance().requested) {
			startActivity(new Intent(this, WelComeActivity.class));
			overridePendingTransition(0, 0);
			finish();
			return;
		}
		// Order matters: showSelectedTab, called from initFragments, marks tabButtons, and
		// refreshModeView uses modeImage and modeText, so the views must be found first.
		initViews();
		initFragments(savedInstanceState);
		initAdsAndStats();
		refreshModeView();
		registerHomeWatcher();
	}

	/**
	 * Listens for screen on/off and ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when Home
	 * or recents is pressed; each instance registers once here and unregisters in onDestroy.
	 */
	private void registerHomeWatcher() {
		homeWatcherReceiver = new HomeWatcherReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeWatcherReceiver, intentFilter);
	}

	/**
	 * isInitialized is true only when this instance was started by the mode switch, so update
	 * check, news sync, grade dialog and billing run only on a normal launch.
	 */
	private void initAdsAndStats() {
		//初始化
		if (!AppContext.getInstance().isInitialized) {
			AppHelper.checkAppUpdate(this, false);
			AppHelper.checkUnreadNews();
			//自动同步新闻
			handler.postDelayed(new Runnable() {
				public void run() {
					AppHelper.syncNews(true);
				}
			}, 60000);

			// The grade dialog check runs 180000 ms (three minutes) after launch and shows only if
			// UserManager asks for it.
			gradeDialogRunnable = new Runnable() {
				@Override
				public void run() {
					if (AppHelper.shouldShowGradeDialog()) {
						AppHelper.showGradeDialog(MainActivity.this);
					}
				}
			};
			handler.postDelayed(gradeDialogRunnable, 180000);
			new PayPresenterImpl().startBilling(this);
		} else {
			// After a mode switch isDebugMode holds whether the drawer news badge was visible
			// before the restart, so the badge is put back.
			if (AppContext.getInstance().isDebugMode) {
				updateNewsTag(true);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing "type" extra defaults to 1001, the shelf tab; 1002 opens the city tab, 1003
		// the city tab on its category page, and any other value leaves selectedIndex as it was
		// and just reshows it.
		final int type = intent.getIntExtra("type", 1001);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (1001 == type) {
					selectedIndex = 0;
				} else if (1002 == type) {
					selectedIndex = 1;
				} else if (1003 == type) {
					selectedIndex = 1;
					if (cityFragment != null)
						cityFragment.showCategoryTab();
				}
				showSelectedTab();
			}
		});
	}

	@Override
	protected int getToolBarMenuView() {
		return 0;
	}

	private void initViews() {
		tabButtons = new Button[4];
		tabButtons[0] = findViewById(R.id.main_book_shelf_bt);
		tabButtons[1] = findViewById(R.id.main_book_city_bt);
		tabButtons[2] = findViewById(R.id.main_book_list_bt);
		tabButtons[3] = findViewById(R.id.main_book_discover_bt);
		// The fourth tab shows only when AppHelper2 is enabled; its title comes from AppHelper2,
		// and an icon value of "1" picks the discover icon while anything else picks the game
		// icon.
		if (AppHelper2.getInstance().isEnabled()) {
			tabButtons[3].setText(AppHelper2.getInstance().getTitle());
			if ("1".equals(AppHelper2.getInstance().getIconUrl())) {
				Drawable top = getResources().getDrawable(R.drawable.selector_main_tab_discover);
				// setCompoundDrawables draws nothing for a drawable without bounds, so they are
				// set to its minimum size first.
				top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
				tabButtons[3].setCompoundDrawables(null, top, null, null);
			} else {
				Drawable top = getResources().getDrawable(R.drawable.selector_main_tab_game);
				top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
				tabButtons[3].setCompoundDrawables(null, top, null, null);
			}
			tabButtons[3].setVisibility(View.VISIBLE);
		} else {
			tabButtons[3].setVisibility(View.GONE);
		}
		toolbarNewsTagImage = findViewById(R.id.main_toolbar_news_tag_image);
		navigationNewsTagImage = findViewById(R.id.function_navigation_news_tag_image);
		toolbarHeadImage = findViewById(R.id.main_toolbar_head_image);
		headLayout = findViewById(R.id.main_toolbar_head_layout);
		headLayout.setOnClickListener(clickListener);
		drawerLayout = findViewById(R.id.drawer_layout);
		// On the restart after a mode switch the drawer is reopened, since the switch was made
		// from inside it.
		if (AppContext.getInstance().isInitialized && !drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.openDrawer(Gravity.START);
		}
		initNavigationViews();
		refreshUserInfo();
	}

	private void initFragments(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			//重新获取保存的fragment
			FragmentManager fm = getSupportFragmentManager();
			// Fragments kept by the FragmentManager are found by class-name tags, the same tags
			// showSelectedTab adds them with, so a recreated activity reuses them instead of
			// stacking new copies.
			shelfFragment = (BookShelfFragment) fm.findFragmentByTag(BookShelfFragment.class.getName().toString());
			cityFragment = (BookCityFragment) fm.findFragmentByTag(BookCityFragment.class.getName().toString());
			listFragment = (TopRankFragment) fm.findFragmentByTag(TopRankFragment.class.getName().toString());
			discoverFragment = (DiscoverFragment) fm.findFragmentByTag(DiscoverFragment.class.getName().toString());
			// Restores the tab written under "index" by onSaveInstanceState.
			selectedIndex = savedInstanceState.getInt("index");
		}
		if (shelfFragment == null)
			shelfFragment = new BookShelfFragment();
		if (cityFragment == null)
			cityFragment = new BookCityFragment();
		if (listFragment == null)
			listFragment = new TopRankFragment();
		if (discoverFragment == null)
			discoverFragment = new DiscoverFragment();
		fragments = new Fragment[]{shelfFragment, cityFragment, listFragment, discoverFragment};
		// With no saved index the tab comes from retryCount, which the mode switch sets to
		// shownIndex; switching mode while on the list tab (2) reopens tab 2.
		if (selectedIndex == -1) {
			selectedIndex = AppContext.getInstance().retryCount;
		}
		showSelectedTab();
	}

	/**
	 * Finds the clicked button's position by id, so main_book_list_bt gives index 2; views that
	 * match no tab button are ignored.
	 */
	public void onTabClicked(View view) {
		for (int i = 0, l = tabButtons.length; i < l; i++) {
			if (view.getId() == tabButtons[i].getId()) {
				selectedIndex = i;
				showSelectedTab();
				break;
			}
		}
	}

	/**
	 * 显示已选中的tab页内容
	 */
	private void showSelectedTab() {
		// A transaction runs only when the tab changes; choosing the visible tab again only
		// reapplies the button selection.
		if (shownIndex != selectedIndex) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			// Hide rather than remove, so the previous fragment keeps its views and state.
			if (shownIndex >= 0)
				trans.hide(fragments[shownIndex]);
			// Each fragment is added the first time it is shown, tagged with its class name so
			// initFragments can find it after recreation.
			if (!fragments[selectedIndex].isAdded()) {
				trans.add(R.id.fragment_container, fragments[selectedIndex], fragments[selectedIndex].getClass().getName().toString());
			}
			// commitAllowingStateLoss does not throw when called after the state was saved, as can
			// happen when onNewIntent switches tabs.
			trans.show(fragments[selectedIndex]).commitAllowingStateLoss();
		}
		if (shownIndex >= 0) {
			tabButtons[shownIndex].setSelected(false);
		}
		tabButtons[selectedIndex].setSelected(true);
		// Recording the shown tab lets the next call hide and deselect it.
		shownIndex = selectedIndex;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//记录当前的fragment索引位置
		outState.putInt("index", selectedIndex);
	}

	/**
	 * 处理返回事件
	 */
	private void handleBack() {
		// Back is handled in priority order: close the open drawer, then leave the shelf's edit
		// mode, then the double-press exit.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (shelfFragment != null && shelfFragment.isEditMode()) {
			shelfFragment.setEditMode(false, -1);
		} else {
			// The first press, or any press more than 2000 ms after the last stamped one, only
			// shows the toast; presses at 0 and 1500 ms exit, presses at 0 and 2500 ms show the
			// toast twice.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				ToastUtils2.show(this, ResourceUtils.getString(this, R.string.main_logout_txt));
				lastBackPressTime = System.currentTimeMillis();
			} else {
				// On exit the downloader is released and the app service stopped before the whole
				// process is killed.
				super.onBackPressed();
				CacheDownloader.getInstance().release();
				AppLauncher.getInstance().stopAppService(this);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	@Override
	public void onBackPressed() {
		//处理返回事件
		handleBack();
	}

	/**
	 * One listener for the toolbar head and every drawer entry, dispatched by view id.
	 */
	private SafeClickListener clickListener = new SafeClickListener() {
		@Override
		protected void onSafeClick(View v) {
			switch (v.getId()) {
			case R.id.main_toolbar_head_layout://个人信息
				drawerLayout.openDrawer(Gravity.START);
				break;
			case R.id.function_navigation_user_info_layout:
				Intent intent_myaccount = new Intent(MainActivity.this, MyAccountActivity.class);
				// Tells the account screen whether the drawer news badge is currently showing.
				intent_myaccount.putExtra("isShowMessageTag", navigationNewsTagImage.getVisibility() == View.VISIBLE);
				AppLauncher.getInstance().startActivityForResult(MainActivity.this, intent_myaccount, 100);
				break;
			case R.id.main_left_dashang_bt://赞助
				Intent intent_dashang = new Intent(MainActivity.this, PayActivity.class);
				AppLauncher.getInstance().startActivity(MainActivity.this, intent_dashang);
				break;
			case R.id.function_navigation_logout://退出登录
				showTipsDialog(MainActivity.this, ResourceUtils.getString(MainActivity.this, R.string.main_is_logout_txt), new TipsDialog.OkListener() {
					@Override
					public void onOk() {
						UserManager.getInstance().logout(MainActivity.this);
					}
				});
				break;
			case R.id.function_navigation_login://登录
				Intent intentlogin = new Intent(MainActivity.this, LoginActivity.class);
				AppLauncher.getInstance().startActivity(MainActivity.this, intentlogin);
				break;
			case R.id.function_navigation_news://消息
				Intent intent_mymsg = new Intent(MainActivity.this, MyNewsActivity.class);
				AppLauncher.getInstance().startActivity(MainActivity.this, intent_mymsg);
				afterNavigationAction();
				break;
			case R.id.function_navigation_myfootprint://浏览足迹
				Intent intent_myfootprint = new Intent(MainActivity.this, MyFootprintActivity.class);
				AppLauncher.getInstance().startActivity(MainActivity.this, intent_myfootprint);
				afterNavigationAction();
				break;
			case R.id.function_navigation_mybooklist://我的书单
				// The book list needs a login; without one the login screen opens instead.
				if (!UserManager.getInstance().isLoggedIn()) {
					Intent intentlogin2 = new Intent(MainActivity.this, LoginActivity.class);
					AppLauncher.getInstance().startActivity(MainActivity.this, intentlogin2);
				} else {
					Intent intent_book_list = new Intent(MainActivity.this, MyBookListActivity.class);
					AppLauncher.getInstance().startActivity(MainActivity.this, intent_book_list);
					afterNavigationAction();
				}
				break;
			case R.id.function_navigation_cache_manager://手动下载
				Intent intent_switch = new Intent(MainActivity.this, DownloadManagerActivity.class);
				startActivity(intent_switch);
				afterNavigationAction();
				break;
			case R.id.function_navigation_evaluate://去评分
				AppHelper2.getInstance().showRatingPlatforms(MainActivity.this);
				afterNavigationAction();
				break;
			case R.id.function_navigation_share_friend://分享给朋友
				AppHelper2.getInstance().shareLink(MainActivity.this, null, 1);
				break;
			case R.id.function_navigation_feedback://意见反馈
				AppHelper.openBookDetail(MainActivity.this,
						ResourceUtils.getString(MainActivity.this, R.string.main_send_message_app_txt),
						"");
				afterNavigationAction();
				break;
			case R.id.function_navigation_set://设置
				Intent intent_set = new Intent(MainActivity.this, SetActivity.class);
				AppLauncher.getInstance().startActivity(MainActivity.this, intent_set);
				afterNavigationAction();
				break;
			case R.id.function_navigation_mode_layout://切换模式
				// State for the next instance: isInitialized marks the restart, retryCount keeps
				// the visible tab and isDebugMode keeps the news badge.
				AppContext.getInstance().isInitialized = true;
				AppContext.getInstance().retryCount = shownIndex;
				AppContext.getInstance().isDebugMode = navigationNewsTagImage.getVisibility() == View.VISIBLE;

				// The shelf fragment is told before the activity is finished and replaced.
				shelfFragment.beforeThemeChange();

				// Flips the mode: if night mode is on, day is set, and the new choice is stored
				// under SP_THEME_MODE_KEY.
				if (AppContext.getInstance().loadNightMode()) {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					SpUtils.getInstance().putBoolean("SP_THEME_MODE_KEY", false);
				} else {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					SpUtils.getInstance().putBoolean("SP_THEME_MODE_KEY", true);
				}
				// Finishes this instance without animation, starts a fresh MainActivity with an
				// alpha fade, then puts ChangeNightModeActivity on top of it.
				finish();
				overridePendingTransition(0, 0);
				startActivity(new Intent(MainActivity.this, MainActivity.class));
				overridePendingTransition(R.anim.activity_enteralpha, R.anim.activity_exitalpha);
				startActivity(new Intent(MainActivity.this, ChangeNightModeActivity.class));
				overridePendingTransition(0, 0);
				break;
			}
		}
	};

	@Override
	protected void onItemMenuSelected(MenuItem item) {

	}

	@Override
	protected void onEventCallback(ValueHolder event) {
		// Events are matched by name; a name with no branch is ignored.
		String action = event.getName();
		if ("main_headview_is_visible".equals(action)) {
			boolean visible = (Boolean) event.getValue();
			headLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		} else if ("login_action".equals(action)) {
			//刷新用户信息显示
			refreshUserInfo();
		} else if ("CONNECTION_CHANGE_KEY".equals(action)) {
			//是否连接网络
			if ((Boolean) event.getValue()) {
				// When the network comes back and a stored user is not logged in, that stored user
				// is logged in again.
				if (UserManager.getInstance().getUser() != null && !UserManager.getInstance().isLoggedIn()) {
					UserManager.getInstance().login(UserManager.getInstance().getUser());
				}
			} else {
				NetworkToast.show(this, ResourceUtils.getString(this, R.string.app_network_change_txt));
			}
		} else if (AppKeys.mainDrawalayoutOpenOrClose.equals(action)) {
			// A true value locks the drawer closed; false unlocks it.
			boolean shouldOpen = (Boolean) event.getValue();
			if (shouldOpen) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		} else if (AppKeys.mainRefreshThemeKey.equals(action)) {
			AppContext.getInstance().applyThemeMode(this);
			if (shelfFragment != null) {
				shelfFragment.refreshTheme();
			}
		} else if (AppKeys.refreshNewsNotificationKey.equals(action)) {
			// A null value is skipped, since unboxing null to boolean would throw
			// NullPointerException.
			if (event.getValue() == null) {
				return;
			}
			boolean hasNews = (boolean) event.getValue();
			updateNewsTag(hasNews);
		}
	}

	/**
	 * 显示新闻提示tag
	 */
	private void updateNewsTag(boolean hasNews) {
		// The toolbar badge is shared by news and personal messages, so on no news it is hidden
		// only when UserManager has no new message either; the drawer news badge follows news
		// alone.
		if (hasNews) {
			toolbarNewsTagImage.setVisibility(View.VISIBLE);
			navigationNewsTagImage.setVisibility(View.VISIBLE);
		} else {
			if (!UserManager.getInstance().hasNewMessage()) {
				toolbarNewsTagImage.setVisibility(View.GONE);
			}
			navigationNewsTagImage.setVisibility(View.GONE);

		}
	}

	/**
	 * 刷新用户信息
	 */
	private void refreshUserInfo() {
		// The logged-in branch shows the profile header with name and avatar; empty name or avatar
		// leave the current views unchanged.
		if (UserManager.getInstance().isLoggedIn()) {
			//已登录
			navigationHeadLayout.setVisibility(View.VISIBLE);
			navigationLoginLayout.setVisibility(View.GONE);
			User u = UserManager.getInstance().getUser();
			if (!TextUtils.isEmpty(u.getName())) {
				navigationNameText.setText(u.getName());
			}
			if (!TextUtils.isEmpty(u.getAvatar())) {
				BookImageLoader.displayCover(u.getAvatar(), navigationHeadImage);
				BookImageLoader.displayCover(u.getAvatar(), toolbarHeadImage);
			}
			// The toolbar head image is made to fill its parent once a user is shown.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			toolbarHeadImage.setLayoutParams(lp);
			// After a login the drawer is closed, except on the mode-switch restart, where it was
			// just opened on purpose.
			if (!AppContext.getInstance().isInitialized && drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			}
		} else {
			//未登录
			navigationHeadLayout.setVisibility(View.GONE);
			navigationLoginLayout.setVisibility(View.VISIBLE);
			// Logged out, the toolbar head shows the default image and the drawer shows the login
			// entry.
			toolbarHeadImage.setImageResource(R.drawable.user_top_left);
		}
		// The message badge is refreshed on every user-info update, since login state changes it.
		refreshNewsTag();
	}

	/**
	 * 刷新消息提醒
	 */
	private void refreshNewsTag() {
		// Mirrors updateNewsTag: the toolbar badge stays while either the news badge or a new
		// message is present, and the drawer message badge follows messages alone.
		if (UserManager.getInstance().hasNewMessage()) {
			toolbarNewsTagImage.setVisibility(View.VISIBLE);
			navigationTagImage.setVisibility(View.VISIBLE);
		} else {
			if (navigationNewsTagImage.getVisibility() != View.VISIBLE) {
				toolbarNewsTagImage.setVisibility(View.GONE);
			}
			navigationTagImage.setVisibility(View.GONE);

		}
	}

	//初始化导航部分
	private void initNavigationViews() {
		navigationHeadLayout = findViewById(R.id.function_navigation_head_layout);
		navigationLoginLayout = findViewById(R.id.function_navigation_login_layout);
		navigationHeadImage = findViewById(R.id.function_navigation_head_image);
		navigationNameText = findViewById(R.id.function_navigation_name_txt);
		navigationTagImage = findViewById(R.id.function_navigation_tag_image);
		modeImage = findViewById(R.id.function_navigation_mode_image);
		modeText = findViewById(R.id.function_navigation_mode_txt);
		TextView desTxt = findViewById(R.id.function_navigation_login);
		desTxt.setSelected(true);
		desTxt.setOnClickListener(clickListener);
		findViewById(R.id.function_navigation_user_info_layout).setOnClickListener(clickListener);
		findViewById(R.id.main_left_dashang_bt).setOnClickListener(clickListener);
		findViewById(R.id.function_navigation_logout).setOnClickListener(clickListener);
		//浏览足迹
		findViewById(R.id.function_navigation_myfootprint).setOnClickListener(clickListener);
		//我的书单
		findViewById(R.id.function_navigation_mybooklist).setOnClickListener(clickListener);
		//手动下载
		findViewById(R.id.function_navigation_cache_manager).setOnClickListener(clickListener);
		//分享给朋友
		findViewById(R.id.function_navigation_share_friend).setOnClickListener(clickListener);
		//意见反馈
		findViewById(R.id.function_navigation_feedback).setOnClickListener(clickListener);
		//消息
		findViewById(R.id.function_navigation_news).setOnClickListener(clickListener);
		//评分
		findViewById(R.id.function_navigation_evaluate).setOnClickListener(clickListener);
		//设置
		findViewById(R.id.function_navigation_set).setOnClickListener(clickListener);
		//切换模式
		findViewById(R.id.function_navigation_mode_layout).setOnClickListener(clickListener);
	}

	/**
	 * 刷新模式显示
	 */
	private void refreshModeView() {
		// The entry offers the opposite mode: in night mode it shows the day icon and text,
		// otherwise the night ones.
		if (AppContext.getInstance().loadNightMode()) {
			modeImage.setImageResource(R.drawable.turnday);
			modeText.setText(ResourceUtils.getString(this, R.string.app_model_day_txt));
		} else {
			modeImage.setImageResource(R.drawable.turnnight);
			modeText.setText(ResourceUtils.getString(this, R.string.app_model_night_txt));
		}
	}

	/**
	 * 点击后的操作
	 */
	private void afterNavigationAction() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Clearing the flag on first focus limits the restart handling to startup; later logins
		// close the drawer again and later launches run the first-launch work.
		if (hasFocus) {
			AppContext.getInstance().isInitialized = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(gradeDialogRunnable);
		// Matches the registration in registerHomeWatcher.
		if (homeWatcherReceiver != null) {
			unregisterReceiver(homeWatcherReceiver);
		}
	}


}
