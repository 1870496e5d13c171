/*
 * Builds the book store home screen: a pull-to-refresh scroll view holding an image banner, an
 * optional top ad, a paged strip of recommended books, a sectioned book grid and a trailing list
 * of ad rows. The presenter is created in initAdapters and started by the auto refresh; it answers
 * through the BookAdView callbacks onBooksLoaded, showAds and onLoadFailed. onBooksLoaded sorts
 * the incoming books into sections on ThreadTaskExecutor, then posts the adapter and pager changes
 * through mainHandler. dataLoaded and the refresh layout's state together decide isReadyToRefresh.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBannerController;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.adapter.BookAdAdapter;
import com.nornenix.ebook.app.adapter.BookStoreAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.BannerImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.presenter.HomePresenter;
import com.nornenix.ebook.app.view.BookAdView;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.PageIndicatorView;
import com.nornenix.ebook.app.widget.WrapContentHeightViewPager;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * 书城->首页
 *
 */

public class BookCityFragment2 extends BaseFragment implements
		BookAdView {
	
	/**
	 * Extra list item with category type 6, added after the hot section while non-null; it is
	 * created only when the in-list ad is enabled and set to null once that ad is closed.
	 */
	private Book placeholderBook;
	/**
	 * Cleared when a refresh begins and set again after the books are shown or the load fails.
	 */
	private boolean dataLoaded;
	
	private ScrollView scrollView;
	private RecyclerView bookRecycler;
	private LoadingView loadingView;
	private PtrClassicFrameLayout refreshLayout;
	private HomePresenter presenter;

	private BookStoreAdapter bookAdapter;
	/**
	 * Static handler shared by every instance; all adapter, pager and text changes made after
	 * background sorting are posted through it.
	 */
	private static Handler mainHandler = new Handler();

	/**
	 * banner
	 */
	private Banner bannerView;
	private PageIndicatorView bannerIndicator;
	private RelativeLayout bannerLayout;

	/**
	 * Kept from the last showAds call; banner click positions index straight into this list.
	 */
	private List<AdItem> adItems;
	
	private AdBannerController adManager;
	private View adView;

	private WrapContentHeightViewPager pageViewPager;
	private PageIndicatorView pageIndicator;
	private TextView titleText;
	private PagerAdapter pagerAdapter;
	/**
	 * Listener attached to pageViewPager by the last setupPager run, kept so the next run can
	 * detach it.
	 */
	private PageChangeListener pageChangeListener;

	private RecyclerView adListRecycler;
	private BookAdAdapter adListAdapter;
	
	/**
	 * Only inflates the layout; view lookups wait for onActivityCreated, where getView() is
	 * available.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_book_city_main, container, false);
	}
	
	/**
	 * initViews must run before initAdapters, because initAdapters sets the adapter on
	 * bookRecycler and starts the refresh on refreshLayout, both found in initViews.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		initAdapters();
		loadAd();
		loadAdList();
	}

	
    /**
     * Finds every view, sets up the grid, banner, loading view, pull handler and tab buttons, and
     * creates the in-list ad placeholder when that ad is enabled.
     */
    @SuppressWarnings("unchecked")
	private void initViews() {
		//init refresh layout
    	refreshLayout = (PtrClassicFrameLayout) getView().findViewById(R.id.fragment_book_city_main_layout);
		// Disabling pull on horizontal moves keeps sideways swipes on the banner and the pager
		// from starting a refresh.
		refreshLayout.setLastUpdateTimeRelateObject(this);
		refreshLayout.disableWhenHorizontalMove(true);
		
		scrollView = (ScrollView) getView().findViewById(R.id.fragment_book_city_main_scrollview);
		
		//init recyclerView
		bookRecycler = (RecyclerView) getView().findViewById(R.id.fragment_city_main_recyclerview);
		// Three-column grid; the span lookup below lets most rows take the full width.
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
		
		// Items of category type 2 take one span each, so three of them share a row; every other
		// type spans all 3 columns and sits alone as a header or large card.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return bookAdapter.getItem(position).getCategoryType() != 2 ? layoutManager.getSpanCount() : 1;
			}
		});
		layoutManager.setSmoothScrollbarEnabled(true);
		layoutManager.setAutoMeasureEnabled(true);

		bookRecycler.setLayoutManager(layoutManager);
		bookRecycler.setHasFixedSize(true);
		// The grid sits inside the ScrollView, so nested scrolling is off and the outer scroll
		// view does the scrolling.
		bookRecycler.setNestedScrollingEnabled(false);
		
		//init Banner
		bannerIndicator = (PageIndicatorView) getView().findViewById(R.id.fragment_city_banner_indicator);
		bannerLayout = (RelativeLayout) getView().findViewById(R.id.fragment_city_banner_layout);
		bannerView = (Banner) getView().findViewById(R.id.fragment_city_banner);
		bannerView.setBannerStyle(5);
		bannerView.setIndicatorGravity(7);
		bannerView.isAutoPlay(true);
		bannerView.setDelayTime(5000);
		// The banner position indexes adItems; the item type picks the action and the target is a
		// link, a book id or a list id. Any other type does nothing, and errors such as a stale
		// position are caught and printed.
		bannerView.setOnBannerListener(new OnBannerListener() {
			@Override
			public void OnBannerClick(int position) {
				try {
					AdItem adItem = adItems.get(position);
					if(null != adItem){
						String contentType = adItem.getType();
						
						if("ad".equals(contentType)){
							ResourceUtils.openLink(getActivity(), adItem.getTarget());
						}else if("book".equals(contentType)){
							// The detail screen gets a Book that only carries the id from the ad
							// target.
							Book book = new Book();
							book.setId(adItem.getTarget());
							
							Intent intent = new Intent(getActivity(), BookDetailActivity.class);
							intent.putExtra("book", book);
							AppLauncher.getInstance().startActivity(getActivity(), intent);
						}else if("booklist".equals(contentType)){
							Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
							BookElement bookElement = new BookElement();
							bookElement.setListId(adItem.getTarget());
							intent.putExtra("bookElement",bookElement);
							
							AppLauncher.getInstance().startActivity(getActivity(), intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		adView = getView().findViewById(R.id.adview_layout);

		pageIndicator = (PageIndicatorView) getView().findViewById(R.id.fragment_city_main_page_indicator);
		pageViewPager = (WrapContentHeightViewPager) getView().findViewById(R.id.fragment_city_main_page_viewPager);
		titleText = (TextView) getView().findViewById(R.id.item_simple_book_title_title_txt);

    	// The pager's view-more button shares the tab listener, whose switch maps it to the
    	// recommend ranking.
    	getView().findViewById(R.id.item_simple_book_view_more).setOnClickListener(tabClickListener);
		
		loadingView = (LoadingView) getView().findViewById(R.id.view_loadingview);
		// Retry from the failed state: shows loading again and repeats the home and ad requests
		// plus both ad setups; loadAdList does nothing when its adapter already has rows.
		loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
			@Override
			public void onReload() {
				try {
					loadingView.setType(LoadingView.LoadingState.loading);
					presenter.loadHome();
					presenter.loadAds();
					
					loadAd();
					
					loadAdList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		refreshLayout.setPtrHandler(new PtrHandler() {
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pull is allowed only when scrollView, not the content view passed in, can no
				// longer scroll up, so the gesture starts only at the top of the page.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
			}
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Cleared first so isReadyToRefresh reports false until the new data is shown or
				// the load fails.
				dataLoaded = false;

				// autoRefresh can reach this handler before the presenter exists, hence the null
				// check.
				if (presenter != null) {
					presenter.loadHome();
					presenter.loadAds();
				}
			}
		});
		
		//Tab
		getView().findViewById(R.id.item_book_city_tab_recommend_txt).setOnClickListener(tabClickListener);
		getView().findViewById(R.id.item_book_city_tab_collect_txt).setOnClickListener(tabClickListener);
		getView().findViewById(R.id.item_book_city_tab_grade_txt).setOnClickListener(tabClickListener);
		getView().findViewById(R.id.item_book_city_tab_hot_txt).setOnClickListener(tabClickListener);
		getView().findViewById(R.id.item_book_city_tab_over_txt).setOnClickListener(tabClickListener);
		
		// placeholder item for the in-list ad
		if(AdConfigManager.getInstance().isHomeBanner2Shown()){
			placeholderBook = new Book();
			placeholderBook.setCategoryType(6);
		}
		
		adListRecycler = (RecyclerView) getView().findViewById(R.id.book_detail_native_recyclerView);
		adListRecycler.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
		adListRecycler.setHasFixedSize(true);
		adListRecycler.setNestedScrollingEnabled(false);
	}
	
	/**
	 * Opens the weekly ranking screen: the title and rank type come from the clicked view id, and
	 * the gender comes from GenderManager ("man" or "lady"). An unknown id keeps the defaults, the
	 * recommend text with type "commend".
	 */
	private SafeClickListener tabClickListener = new SafeClickListener() {
		
		@Override
		protected void onSafeClick(View view) {
			String ranktitle = ResourceUtils.getString(getActivity(), R.string.book_recommend_txt);
			String rankgender = "man";
			if(!GenderManager.getInstance().isMale()){
				rankgender = "lady";
			}
			String ranktype = "commend";
			
			switch (view.getId()) {
			case R.id.item_book_city_tab_recommend_txt:
				ranktitle = ResourceUtils.getString(getActivity(), R.string.rank_category_recommend);
				ranktype = "commend";
				break;
			case R.id.item_simple_book_view_more:
				ranktitle = ResourceUtils.getString(getActivity(), R.string.rank_category_recommend);
				ranktype = "commend";
				break;
			case R.id.item_book_city_tab_collect_txt:
				ranktitle = ResourceUtils.getString(getActivity(), R.string.rank_category_collect);
				ranktype = "collect";
				break;
			case R.id.item_book_city_tab_grade_txt:
				ranktitle = ResourceUtils.getString(getActivity(), R.string.rank_category_grade);
				ranktype = "vote";
				break;
			case R.id.item_book_city_tab_hot_txt:
				ranktitle = ResourceUtils.getString(getActivity(), R.string.rank_category_hot);
				ranktype = "hot";
				break;
			case R.id.item_book_city_tab_over_txt:
				ranktitle = ResourceUtils.getString(getActivity(), R.string.rank_category_finish);
				ranktype = "over";
				break;
			default:
				break;
			}
			
			AppHelper.openRankListWeek(getActivity(),ranktitle, rankgender, ranktype);
		}
	};
	
	/**
	 * The presenter is created before startRefresh because the pull handler triggered by the auto
	 * refresh calls it.
	 */
	private void initAdapters() {
		bookAdapter = new BookStoreAdapter(getContext());
		bookRecycler.setAdapter(bookAdapter);
		
		presenter = new HomePresenter(this);
		startRefresh();
		
		bindAdapterListeners();
	}
	
	/**
	 * True only after a load has finished, with success or failure, and while no refresh is
	 * running.
	 */
	public boolean isReadyToRefresh() {
		return dataLoaded && !refreshLayout.isRefreshing();
	}
	
	public void startRefresh() {
		refreshLayout.autoRefresh();
	}
	
	/**
	 * Adds three click handlers to the grid adapter: section "view more" buttons, the in-list ad
	 * close button and plain item clicks.
	 */
	private void bindAdapterListeners() {
		// The section is found by comparing the clicked item's name with the section title
		// strings; titles that match none of the four do nothing.
		bookAdapter.setViewClickListener(R.id.item_simple_book_view_more, new LoadMoreAdapter.ViewClickListener() {
			@Override
			public void onViewClick(View view, View rowView, Integer position) {

				try {
					Book book = bookAdapter.getItem(position);
					String blockbusterRecommendedTxt = ResourceUtils.getString(getActivity(), R.string.blockbuster_recommended_txt);
					String hotNewBookTxt = ResourceUtils.getString(getActivity(), R.string.hot_new_book_txt);
					String popularSerialTxt = ResourceUtils.getString(getActivity(), R.string.popular_serial_txt);
					String finishGoodBookTxt = ResourceUtils.getString(getActivity(), R.string.finish_good_book_txt);
					
					String bookTitle = book.getName();

					if(blockbusterRecommendedTxt.equals(bookTitle)){

						if(null != tabClickListener) {
                            // The row view's id is set to a tab id so the shared switch in
                            // tabClickListener picks that tab's title and rank type.
                            rowView.setId(R.id.item_book_city_tab_recommend_txt);
                            tabClickListener.onClick(rowView);
                        }
					}else if(hotNewBookTxt.equals(bookTitle)){

						// The new-books section has no tab of its own, so its ranking is opened
						// here with type "new".
						String hottitle = ResourceUtils.getString(getActivity(), R.string.rank_category_new);
						String hotgender = "man";
						if(!GenderManager.getInstance().isMale()){
							hotgender = "lady";
						}
						String hottype = "new";
						AppHelper.openRankListWeek(getActivity(), hottitle, hotgender, hottype);

					}else if(popularSerialTxt.equals(bookTitle)){

						if(null != tabClickListener) {
                            rowView.setId(R.id.item_book_city_tab_hot_txt);
                            tabClickListener.onClick(rowView);
                        }
					}else if(finishGoodBookTxt.equals(bookTitle)){

						if(null != tabClickListener) {
                            rowView.setId(R.id.item_book_city_tab_over_txt);
                            tabClickListener.onClick(rowView);
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
		// Closing the in-list ad turns it off in the config, removes the placeholder from the grid
		// and clears the field so later loads leave it out, then releases the adapter's ads.
		bookAdapter.setViewClickListener(R.id.adview_close_bt, new LoadMoreAdapter.ViewClickListener() {
			@Override
			public void onViewClick(View view, View rowView, Integer position) {
				try {
					AdConfigManager.getInstance().homeBanner2Disabled=true;
					bookAdapter.getData().remove(placeholderBook);
					bookAdapter.notifyDataSetChanged();
					placeholderBook = null;
					bookAdapter.releaseAds();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		bookAdapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
			
			@Override
			public void onItemClick(View itemView, int position) {
				try {
					Book book = bookAdapter.getItem(position);
					// Category type 1 items are section title rows, so clicks on them and on
					// missing items are ignored.
					if(book == null || book.getCategoryType() == 1){
						return;
					}
					
					Intent intent = new Intent(getActivity(), BookDetailActivity.class);
					intent.putExtra("book", book);
					
					AppLauncher.getInstance().startActivity(getActivity(), intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}

	/**
	 * Shows the top ad only when it is enabled and has a config; the controller is made once and
	 * reused, and the view is sized to the configured pixel height and shown only when init
	 * reports success.
	 */
	private void loadAd() {
		if (AdConfigManager.getInstance().isHomeBannerShown()) {
			JSONObject data = AdConfigManager.getInstance().getHomeBannerConfig();
			if( null!= data){
				if (adManager == null) {
					adManager = new AdBannerController();
		        }
		        if (adManager.init(adView, getActivity(), data, adCallback)) {
		        	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getBannerHeightPx());
		        	adView.setLayoutParams(layoutParams);
		        	adView.setVisibility(View.VISIBLE);
		        }
			}
		}
	}
	
	/**
	 * On close source 41 the top ad is hidden, turned off in the config and its controller
	 * destroyed; any other source is ignored.
	 */
	private AdConfigManager.InsertAdCloseListener adCallback = new AdConfigManager.InsertAdCloseListener() {

		@Override
		public void onInsertAdClosed(int adLoadSource) {
			switch (adLoadSource) {
			case 41:
				adView.setVisibility(View.GONE);
				AdConfigManager.getInstance().homeBannerDisabled=true;
				if(adManager!=null){
					adManager.destroy();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onEventCallback(ValueHolder vh) {
		// 加载失败
	}

	/**
	 * Returns the host activity, which the presenter and the adapters use as their context.
	 */
	@Override
	public Context getContext() {
		return getActivity();
	}
	
	/**
	 * Books arrive in one flat list; the executor task groups them by category title, assigns
	 * display types, builds the grid order and posts the result to the UI.
	 */
	@Override
	public void onBooksLoaded(final List<Book> books) {
		ThreadTaskExecutor.getInstance().execute(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				List<Book> recommandBooks = new ArrayList<>(); 
				List<Book> collectBooks = new ArrayList<>();
				List<Book> cityBooks = new ArrayList<>();
				List<Book> hotBooks = new ArrayList<>();
				List<Book> endBooks = new ArrayList<>();
				
				// last book of the book-list category
				Book singleBook = null;

				for (Book book : books) {
					String bookTitle = book.getCategoryTitle();
					// The title strings are read again for every book; each book goes to the first
					// section whose title equals its category title, and books matching none are
					// dropped.
					String blockbusterRecommendedTxt = ResourceUtils.getString(getActivity(), R.string.blockbuster_recommended_txt);
					String hotNewBookTxt = ResourceUtils.getString(getActivity(), R.string.hot_new_book_txt);
					String cityBookTxt = ResourceUtils.getString(getActivity(), R.string.category_tab_city_book_txt);
					String popularSerialTxt = ResourceUtils.getString(getActivity(), R.string.popular_serial_txt);
					String bookListCityTxt = ResourceUtils.getString(getActivity(), R.string.booklist_city_book_txt);
					String finishGoodBookTxt = ResourceUtils.getString(getActivity(), R.string.finish_good_book_txt);

					if(blockbusterRecommendedTxt.equals(bookTitle)){
						recommandBooks.add(book);
					}else if(hotNewBookTxt.equals(bookTitle)){

						// Each check runs before the add, so a section stops one item past its
						// limit: up to 6 new books, 5 city books, 8 hot books and 7 finished
						// books.
						if(collectBooks.size() > 5){
							continue;
						}
						collectBooks.add(book);
					}else if(cityBookTxt.equals(bookTitle)){

						if(cityBooks.size() > 4){
							continue;
						}
						cityBooks.add(book);
					}else if(popularSerialTxt.equals(bookTitle)){

						if(hotBooks.size() > 7){
							continue;
						}
						hotBooks.add(book);
					}else if(bookListCityTxt.equals(bookTitle)){
						// Only the last book with the book-list title is kept, as the header book
						// for that section.
						singleBook = book;
					}else if(finishGoodBookTxt.equals(bookTitle)){

						if(endBooks.size() > 6){
							continue;
						}
						endBooks.add(book);
					}
				}
				
				// The recommended list goes to the paged strip rather than the grid; setupPager
				// takes its first item out as the strip title.
				setupPager(recommandBooks);

				int index = 0;
				// Display types by position in the new-books section: the 1st gets type 1, the 2nd
				// and 3rd get type 3, the rest get type 2. With 6 books that gives 1,3,3,2,2,2, so
				// the last three share one row of the grid.
				for (Book book : collectBooks) {
					index++;
					if(index == 1 ){
						book.setCategoryType(1);
					}else if( index == 2 || index == 3 ){
						book.setCategoryType(3);
					}else{
						book.setCategoryType(2);
					}
				}
				
				Book bookListCityHeader = null;
				// The city books are handed to the adapter separately; the grid only holds a type
				// 4 marker item for them, added when there is at least one.
				if(cityBooks.size() > 0){
					
					bookListCityHeader = new Book();
					bookListCityHeader.setCategoryType(4);
				}
				
				index = 0;
				// Hot section types: the 1st gets type 1, the 2nd gets type 3, the rest get type
				// 2; with 8 books the six type 2 items fill two 3-column rows.
				for (Book book : hotBooks) {
					index++;
					if(index == 1 ){
						book.setCategoryType(1);
					}else if( index == 2){
						book.setCategoryType(3);
					}else{
						book.setCategoryType(2);
					}
				}

				Book bookListHeader = null;
				// The single book-list book is handed to the adapter as its header book, with a
				// type 5 marker item in the grid.
				if(null != singleBook){

					bookListHeader = new Book();
					bookListHeader.setCategoryType(5);
				}
				
				index = 0;
				// Finished section: type 1 for the first book, type 2 for the rest.
				for (Book book : endBooks) {
					index++;
					if(index == 1 ){
						book.setCategoryType(1);
					}else{
						book.setCategoryType(2);
					}
				}
				// Grid order: new books, city marker, hot books, in-list ad placeholder, book-list
				// marker, finished books; markers appear only when their data exists.
				List<Book> tempBooks = new ArrayList<>();
				tempBooks.addAll(collectBooks);
				if(null != bookListCityHeader){
					tempBooks.add(bookListCityHeader);
				}
				tempBooks.addAll(hotBooks);
				if(null != placeholderBook){
					tempBooks.add(placeholderBook);
				}

				if(null != bookListHeader){
					tempBooks.add(bookListHeader);
				}
				tempBooks.addAll(endBooks);
	
				final List<Book> books = tempBooks;
				// Null means no city books, so the adapter keeps the city books it already has
				// rather than receiving an empty list.
				final List<Book> newCityBooks = cityBooks.size() > 0 ? cityBooks : null;
				final Book newHeaderBook = singleBook;
				
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(null != newCityBooks){
								bookAdapter.setBooks(newCityBooks);
							}
							if(null != newHeaderBook){
								bookAdapter.setHeaderBook(newHeaderBook);
							}
							// The whole grid is replaced on each load, so a refresh never appends
							// to earlier results.
							bookAdapter.clear();
							bookAdapter.addAll(books);
							bookAdapter.notifyDataSetChanged();
							
							showSuccess();
							// Set only after the grid is filled, so isReadyToRefresh stays false
							// until the new data is visible.
							dataLoaded = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}


	/**
	 * Builds the ad row list once: it is filled only while empty, so retries do not duplicate
	 * rows. Each enabled slot adds a Book carrying that slot's id, and the section is shown and
	 * bound only when at least one slot is enabled.
	 */
	private void loadAdList(){
		if(null == adListAdapter){
			adListAdapter = new BookAdAdapter(getActivity());
		}
		
		if(adListAdapter.getCount()==0){
			if(AdConfigManager.getInstance().isBinfoLast1Shown()){
				Book adBook1 = new Book();
				adBook1.setId(AppKeys.binfo_id_last_1);
				adListAdapter.add(adBook1);
			}
			if(AdConfigManager.getInstance().isBinfoLast2Shown()){
				Book adBook2 = new Book();
				adBook2.setId(AppKeys.binfo_id_last_2);
				adListAdapter.add(adBook2);
			}	
			if(AdConfigManager.getInstance().isBinfoLast3Shown()){
				Book adBook3 = new Book();
				adBook3.setId(AppKeys.binfo_id_last_3);
				adListAdapter.add(adBook3);
			}	

			if(adListAdapter.getCount() > 0){
				View adListLayout = getView().findViewById(R.id.book_detail_adlist_layout);
				adListLayout.setVisibility(View.VISIBLE);
				adListRecycler.setAdapter(adListAdapter);
			}
		}
	}
    
	/**
	 * Posted to the UI handler because it is called from the executor task; it removes the first
	 * book from the given list, so the caller's list is changed.
	 */
	private void setupPager(final  List<Book> tempBooks) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {

				try {
					// The first book only supplies the strip title; an empty list throws here, the
					// exception is caught and the pager keeps its old content.
					Book categoryBook = tempBooks.get(0);
					titleText.setText(categoryBook.getCategoryTitle());

					tempBooks.remove(0);

					//每页3个
					int pageNumber = 0;
					// Three books per page, rounded up: 7 books give 7 % 3 = 1, so 7 / 3 + 1 = 3
					// pages.
					int pageRemainder = tempBooks.size() % 3;
					pageNumber = tempBooks.size() / 3 + ( pageRemainder == 0 ? 0 : 1 );
					// The offscreen limit equals the page count so every page stays attached once
					// built.
					pageViewPager.setOffscreenPageLimit(pageNumber);
					pageIndicator.setPageCount(pageNumber);
					// The listener from the previous load is replaced by a new one.
					if (pageChangeListener != null) {
						// The old listener is detached so only one listener updates the indicator
						// after repeated loads.
						pageViewPager.removeOnPageChangeListener(pageChangeListener);
					}
					pageChangeListener = new PageChangeListener(pageIndicator);
					pageViewPager.addOnPageChangeListener(pageChangeListener);
					List<List<Book>> books = ResourceUtils.splitList(tempBooks, pageNumber);
					pagerAdapter = new BookPagerAdapter(books);
					pageViewPager.setAdapter(pagerAdapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Marks the load finished even on failure, so isReadyToRefresh can allow another attempt once
	 * the refresh completes.
	 */
	@Override
	public void onLoadFailed() {
		if (refreshLayout != null) {
			refreshLayout.refreshComplete();
		}
		if (loadingView != null) {
			loadingView.setType(LoadingView.LoadingState.failed);
		}
		dataLoaded = true;
	}
	
	@Override
	public void showLoading() {
		if (loadingView != null) {
			loadingView.setType(LoadingView.LoadingState.loading);
		}
	}

	@Override
	public void showEmpty() {
	}
	
	/**
	 * Ends the pull animation and hides the loading view; called from the posted grid update in
	 * onBooksLoaded.
	 */
	public void showSuccess() {
		if (refreshLayout != null) {
			refreshLayout.refreshComplete();
		}
		if (loadingView != null) {
			loadingView.setType(LoadingView.LoadingState.success);
		}

	}
	
	/**
	 * A null or empty list leaves the banner as it was; otherwise both banner views are made
	 * visible and the banner is rebuilt from the new items.
	 */
	@Override
	public void showAds(final List<AdItem> banners) {
		this.adItems = banners;
		if(adItems!=null && adItems.size()>0){
			if (bannerLayout.getVisibility() != View.VISIBLE) {
				bannerLayout.setVisibility(View.VISIBLE);
			}
			if (bannerView.getVisibility() != View.VISIBLE) {
				bannerView.setVisibility(View.VISIBLE);
			}
			//init banner
			this.initBanner();
		}
	}

	
	/**
	 * Feeds one image URL and one empty title per ad item, so the image and title lists keep the
	 * same length, then links the page indicator to the banner's page changes.
	 */
	private void initBanner(){
		try {
			List<String> titles = new ArrayList<String>();
			List<String> images = new ArrayList<String>();
			
			for (AdItem item: adItems) {
				titles.add("");
				images.add(item.getImageUrl());
			}
			//设置图片加载器
			bannerView.setImageLoader(new BannerImageLoader());
			bannerView.setImages(images);
			bannerView.setBannerTitles(titles);
			bannerView.start();
			
			bannerIndicator.setPageCount(images.size());
			bannerView.setOnPageChangeListener(new PageChangeListener(bannerIndicator));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves an indicator's selected dot to the selected page; used both for the banner and for the
	 * book pager.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		private PageIndicatorView indicator;
		
		public PageChangeListener(PageIndicatorView indicator) {
			this.indicator = indicator;
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			if (indicator != null) {
				indicator.setSelectedPage(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}
	
	/**
	 * Pager of fixed pages, each a 3-column grid for one slice of books; all page views are built
	 * in the constructor and instantiateItem only attaches the cached view.
	 */
	private class BookPagerAdapter extends PagerAdapter {

		private List<View> pageViews = new ArrayList<>();
		private List<List<Book>> pageBooks;

		public BookPagerAdapter(List<List<Book>> pageBooks) {
			this.pageBooks = pageBooks;
			int size = pageBooks.size();
			for (int i = 0; i < size; i++) {
				View viewPage = null;
				try {
					viewPage = View.inflate(getActivity(), R.layout.item_recyclerview_view, null);
					RecyclerView recyclerView = (RecyclerView) viewPage.findViewById(R.id.item_recyclerview);
					recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),3));
					recyclerView.setHasFixedSize(true);
					recyclerView.setNestedScrollingEnabled(false);

					final BookStoreAdapter adapter = new BookStoreAdapter(getActivity());
					adapter.addAll(pageBooks.get(i));
					recyclerView.setAdapter(adapter);

					adapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {

						@Override
						public void onItemClick(View itemView, int position) {
							try {
								Book book = adapter.getItem(position);
								// As in the main grid, type 1 items and missing items do not open
								// the detail screen.
								if(book == null || book.getCategoryType() == 1){
									return;
								}

								Intent intent = new Intent(getActivity(), BookDetailActivity.class);
								intent.putExtra("book", book);

								AppLauncher.getInstance().startActivity(getActivity(), intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}catch (Exception e){
					e.printStackTrace();
				}
				pageViews.add(viewPage);
			}
		}

		/**
		 * One page per slice passed in, matching the number of views built in the constructor.
		 */
		@Override
		public int getCount() {
			return pageBooks.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pageViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in pageViews and is attached again when the page
			// comes back.
			container.removeView((View) object);
		}
	}
	
	/**
	 * Banner auto play and the ad controller follow the fragment's visible lifetime: resumed here
	 * and paused in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setBannerAutoPlay(true);
		if(null != adManager){
			adManager.onResume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		setBannerAutoPlay(false);
		if(null != adManager){
			adManager.onPause();
		}
	}

	/**
	 * Does nothing until initViews has found the banner view.
	 */
	public void setBannerAutoPlay(boolean autoPlay){
		if (null != bannerView) {
            if (autoPlay) {
            	bannerView.startAutoPlay();
            } else {
            	bannerView.stopAutoPlay();
            }
        }
	}
	
	/**
	 * Releases the top ad controller when the fragment is destroyed; the close callback may
	 * already have destroyed it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(null != adManager){
			adManager.destroy();
		}
	}
}
