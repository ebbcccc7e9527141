/*
 * Runs a search screen where typing asks the Api for suggestion tips and submitting shows results
 * in a SearchFragment. Each state is shown by toggling visibility among the keyword view, tip
 * window, progress bar and fragment container. Text changes go through onTextAfterTextChanged to
 * submitSearchTips, and the registered tips callback later fills the tip window. A submit from the
 * search box, a keyword click or an intent extra always ends in submitSearch. mInitKeyword holds
 * the latest key and is shared with getKeyWord and refreshData, and the Api is created in onCreate
 * and released in onDestroy.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.fragment.SearchFragment;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.SearchHotkeys;
import com.brivovia.gamecenter.model.SearchSmarttips;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.SearchKeywordView;
import com.brivovia.gamecenter.widget.SearchTipWindow;
import com.brivovia.gamecenter.widget.SimpleSearchView;
import com.brivovia.gpndbooster.R;

import java.net.URLEncoder;

public class SearchActivity extends BaseFragmentActivity implements
		SimpleSearchView.OnQueryTextListener, SearchKeywordView.KeywordViewClickListener {

	public static final String TAG = "SearchActivity";
	/**
	 * Latest key used for tips or search: after a tip request it holds the trimmed, URL-encoded
	 * text, and after a search it holds the raw text.
	 */
	private String mInitKeyword;
	private ProgressBar mProgressBar;
	private SearchFragment mSearchFragment;
	private SearchKeywordView keyword_view;
	private SearchTipWindow smarttips_view;
	private FrameLayout fragment_container;
	private SearchHotkeys keywordObj;
	private Api mApi;
	/**
	 * Cleared only while keywordClick sets the query, so text changes raised during that call skip
	 * the tip request.
	 */
	private boolean shouldGetTips = true;
	/**
	 * Times in milliseconds of the last accepted tip request and the last accepted submit; 0 means
	 * none yet, and both drive the 500 ms throttles.
	 */
	private long getTipTime = 0;
	private long submitTime = 0;
	/**
	 * Source type passed in by onQueryTextSubmit; in submitSearch only type 0 logs the keyword
	 * stat.
	 */
	private int inputType = 0;
	private String mVer;
	private SimpleSearchView mSearchView;
	private OnSearchChangedListener mListener;
	/**
	 * Category id reported by getCatId; a search resets it to 0 only when a listener is set.
	 */
	private int mCatId;

	public interface OnSearchChangedListener {
		void onSearchChanged(String key, int current_catId);
	}

	public void setOnSearchChangedListener(
			OnSearchChangedListener onSearchChangedListener) {
		mListener = onSearchChangedListener;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the tips callback, which touches this activity's views, so it is no longer
		// registered with the Api once the activity is destroyed.
		if (mApi != null) {
			mApi.unregisterOnGetSearchTipsCallbacks(mOnSearchTipsCallback);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPage="search";
		lastTab="top";
		setContentView(R.layout.search_layout);
		setSearchActionBar();
		mInitKeyword = getIntent().getStringExtra("keyword");
		mSearchView = (SimpleSearchView) findViewById(R.id.search_actionbar_edit);
		mSearchView.setQueryHint("Search");
		mSearchView.setOnQueryTextListener(this);
		keyword_view = (SearchKeywordView) findViewById(R.id.keyword_view);
		keyword_view.setViewClickListener(this);
		smarttips_view = (SearchTipWindow) findViewById(R.id.smarttips_view);
		smarttips_view.setListener(this);
		// The tip window, progress bar and result container start hidden, leaving the keyword view
		// visible unless initData hides it.
		smarttips_view.setVisibility(View.GONE);
		getBaseActionBar().findViewById(R.id.search_actionbar_back_img)
				.setOnClickListener(this);
		mProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		mProgressBar.setVisibility(View.GONE);
		fragment_container = (FrameLayout) findViewById(R.id.fragment_container);
		fragment_container.setVisibility(View.GONE);
		mApi = new Api(this, BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetSearchTipsCallback(mOnSearchTipsCallback);

		// The fragment is attached at once inside the hidden container, so submitSearch normally
		// only reveals it and re-adds it only when it is detached.
		mSearchFragment = new SearchFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mSearchFragment)
				.commitAllowingStateLoss();

		initData();
	}

	private void initData() {

		// Hot keywords come from preferences; when none are stored the keyword view is hidden,
		// otherwise a random hint replaces the "Search" hint, and the history list is filled in
		// both cases.
		keywordObj = (SearchHotkeys) Prefs.getObject(this,
				"pre_key_search_hotkeys");
		if (keywordObj != null) {
			keyword_view.initKeyword(keywordObj.getShowKeys());
			mSearchView.setQueryHint(keywordObj.getRandomHint());
		} else {
			keyword_view.setVisibility(View.GONE);
		}
		keyword_view.setHistoryList();

	}

	@Override
	public void onAttachedToWindow() {
		// Both extras can start a search; if both are present, two searches run and the fast
		// search text ends up in the box and in mInitKeyword.
		if (!TextUtils.isEmpty(mInitKeyword)) {
			mSearchView.getmSearchSrcText().setText(mInitKeyword);
			submitSearch(mInitKeyword);
		}
		if (getIntent() != null
				&& !TextUtils.isEmpty(getIntent().getStringExtra("fastSearchText"))) {
			mSearchView.getmSearchSrcText().setText(
					getIntent().getStringExtra("fastSearchText"));
			submitSearch(getIntent().getStringExtra("fastSearchText"));
		}

		super.onAttachedToWindow();
	}

	private void submitSearchTips(String key) {
		try {
			// Trims and URL-encodes as UTF-8 before the request, so "car race" becomes "car+race";
			// any exception is printed and swallowed.
			key = URLEncoder.encode(key.trim(), "utf-8");
			mInitKeyword = key;
			mApi.getSearchTips(key, mVer);		
			keyword_view.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			// Shows the progress bar and tip window and hides the results; the callback hides the
			// progress bar again only on success.
			fragment_container.setVisibility(View.GONE);
			smarttips_view.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitSearch(String key) {
		try {
			// Saves the key to history and refreshes the history list before switching the views
			// to the results container.
			Prefs.putSearchHistory(this, key);
			keyword_view.setHistoryList();
			if (inputType == 0) {
				// 根据key搜索
				BrivoViaApplication.getInstance().addStat("btn_search_key``"
						+ key + "`");
			}
			Util.hideKeyboard(this);
			mInitKeyword = key;
			fragment_container.setVisibility(View.VISIBLE);
			smarttips_view.setVisibility(View.GONE);
			keyword_view.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);

			if (mListener != null) {
				// The listener always receives category 0 for a new key.
				mListener.onSearchChanged(mInitKeyword, 0);
				mCatId = 0;
			}

			// Adds the fragment back only when it is detached and the activity isn't finishing;
			// commitAllowingStateLoss lets this run even after state has been saved.
			if (!isFinishing() && !mSearchFragment.isAdded()) {
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container, mSearchFragment)
						.commitAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.search_actionbar_back_img:
			Util.hideKeyboard(this);
			finish();
			// The stat page name is the current page, with "." and the tab appended when a tab is
			// set.
			String curPage = currentPage;
			if (!TextUtils.isEmpty(currentTab)) {
				curPage += "." + currentTab;
			}
			BrivoViaApplication.getInstance().addStat(
					"btn_backforword", curPage, "", "");
			break;
		}
	}

	@Override
	public void onQueryTextSubmit(String key, int type) {
		// The keyword view is hidden and the progress bar shown even for blank input, which then
		// starts no search.
		keyword_view.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		inputType = type;
		if (TextUtils.getTrimmedLength(key) > 0) {
			long currentTime = System.currentTimeMillis();
			// A submit within 500 ms of the last submit is ignored.
			if (submitTime == 0 || currentTime - submitTime > 500) {
				submitTime = currentTime;
				submitSearch(key);
			}
		}
	}

	private Api.OnGetSearchTipsCallback mOnSearchTipsCallback = new Api.OnGetSearchTipsCallback() {

		@Override
		public void onGetSearchResult(int errorCode, SearchSmarttips result) {

			// Only a successful, non-null result updates the window; otherwise the views stay as
			// submitSearchTips left them.
			if (errorCode == Api.SUCCESS_DATA && result != null) {
				showTipWindow(result);
				mProgressBar.setVisibility(View.GONE);
				// Returns focus to the search box so typing can continue once the tips appear.
				mSearchView.getSearchSrcText().requestFocus();
			}
		}
	};

	@Override
	public void onTextAfterTextChanged() {
		if (shouldGetTips) {
			String key = mSearchView.getQuery().toString();
			if (TextUtils.getTrimmedLength(key) > 0) {
				long currentTime = System.currentTimeMillis();
				// At most one tip request per 500 ms: changes at t=1000 and t=1400 give one
				// request, and a change at t=1600 gives another.
				if (getTipTime == 0 || currentTime - getTipTime > 500) {
					getTipTime = currentTime;
					submitSearchTips(key);
				}
			} else {
				// Blank text returns to the keyword view and hides the tips, the progress bar and
				// the results.
				smarttips_view.setVisibility(View.GONE);
				keyword_view.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				fragment_container.setVisibility(View.GONE);
			}
		}
	}

	public void showTipWindow(SearchSmarttips result) {
		smarttips_view.setData(result);
	}

	public String getKeyWord() {
		// Never returns null: a null key is replaced by "" and stored.
		if (mInitKeyword == null)
			mInitKeyword = "";
		return mInitKeyword;
	}

	public int getInputType() {
		return inputType;
	}

	public int getCatId() {
		return mCatId;
	}

	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
	}

	@Override
	public void keywordClick(String key) {
		// Tip requests are turned off around setQuery and turned back on afterwards, so a keyword
		// click does not also fetch tips.
		shouldGetTips = false;
		mSearchView.setQuery(key, true);
		shouldGetTips = true;
	}

	@Override
	public void refreshData() {
		// With no keyword and an attached fragment, the fragment refreshes itself; otherwise the
		// stored keyword is searched again, which also re-adds the fragment if needed.
		if (TextUtils.isEmpty(mInitKeyword) && mSearchFragment.isAdded()) {
			mSearchFragment.refreshData();
		} else {
			submitSearch(mInitKeyword);
		}
	}

}
