/*
 * Search results list shown inside SearchActivity. The fragment registers as the activity's
 * search-change listener and as the Api search callback. It requests pages for the activity's
 * keyword and category and renders them through SimpleAppListAdapter under a header that shows a
 * result count or a no-result message. Paging runs on mCurrentPage and mVer: each request asks for
 * mCurrentPage + 1, the callback stores the returned page and version, and a new search resets the
 * page to 0 with an empty version. Pull-to-refresh is disabled, so further pages come only from
 * load-more. Stats are logged for the first response to each reset search and for item clicks.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.SearchActivity;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.PanelHeaderView;
import com.brivovia.gamecenter.widget.SimpleAppListItemView;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends PullToRefreshListviewFragment implements Api.OnGetSearchListCallback,
        SearchActivity.OnSearchChangedListener {

    /**
     * Keyword of the current search. It is read from the activity in onCreateView, and
     * getSearchList overwrites it only with a non-empty keyword.
     */
    private String mKeyWord;
    private int    mCatId;
    private SearchHeaderView headerView;
    private LinearLayout search_result_show_view;
    private ProgressBar mProgressBar;
    private SimpleAppListAdapter mAdapter;

    /**
     * Armed by resetSearchList and cleared after logging, so only one result-shown stat is
     * recorded per new search.
     */
    private boolean shouldStat = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((SearchActivity) getActivity()).setOnSearchChangedListener(this);

        // Replaces the client built by the superclass so the search callback is registered on this
        // instance, which onDestroy unregisters.
        mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
        mApi.registerOnGetSearchListCallback(this);
        // Set before onCreateView so the base class inflates the search layout instead of its
        // default.
        mLayoutId = R.layout.search_fragment;
        mStatisticsMap.put("primary", "search");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);

        // Sent as the type parameter of every search request.
        mType = "top";

        headerView = new SearchHeaderView(getActivity());
        headerView.setOrientation(LinearLayout.VERTICAL);

        // Added before setAdapter, because ListView on platform versions before KitKat rejects
        // headers added after an adapter.
        mListView.addHeaderView(headerView);

        mAdapter = new SimpleAppListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        mListView.setPullRefreshEnable(false);

        if (getActivity() != null) {
            mKeyWord = ((SearchActivity) getActivity()).getKeyWord();
        }

        mStatisticsMap.put("secondary", mKeyWord);
        mAdapter.setStatisticsMap(mStatisticsMap);
        // First request asks for page mCurrentPage + 1, which is page 1 for a new fragment.
        getSearchList(mVer, mKeyWord, mCatId);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // hide the soft keyboard once the user starts dragging the list
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    // Hides the soft keyboard once the user starts dragging the list.
                    Util.hideKeyboard(getActivity());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }

        });

        search_result_show_view = (LinearLayout) mRootView.findViewById(R.id.search_result_show_view);
        return mRootView;
    }

    @Override
    public void onListViewLastItemVisible() {
        // Load-more asks for the page after mCurrentPage with the stored version, keyword and
        // category.
        getSearchList(mVer, mKeyWord, mCatId);
    }

    private void getSearchList(final String ver, final String keyWord, final int catId) {
        // Does nothing once onDestroy has cleared mApi or while the fragment is detached.
        if (mApi != null && isAdded() && (getActivity() != null)) {
            int page = mCurrentPage + 1;
            mApi.getSearchList(getActivity(), page, mType, ver, PAGE_SIZE, keyWord, catId);
            // The request uses keyWord as passed, but an empty keyWord does not replace the stored
            // keyword. catId is always stored.
            if (!TextUtils.isEmpty(keyWord)) {
                mKeyWord = keyWord;
            }
            mCatId = catId;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the list's current child views are visited; for each item view it releases the
        // bitmap and stops the animation.
        int count = mListView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mListView.getChildAt(i);
            if (view instanceof SimpleAppListItemView) {
                SimpleAppListItemView item = (SimpleAppListItemView) view;
                item.cleanBitmap();
                item.clearAnimation();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            // Unregisters the callback and drops the client; with mApi null, later getSearchList
            // calls do nothing.
            mApi.unregisterOnGetSearchListCallbacks(this);
            mApi.setNullable(null);
            mApi = null;
        }
    }

    @Override
    public void onGetSearchList(int code, boolean hasData, List<App> list, int page,
            int totalCount, String ver) {
        // A response arriving after the fragment has left its activity is ignored.
        if (getActivity() == null) {
            return;
        }

        // Runs for every code, so loading stops even on failure. A null list counts as size 0 and
        // removes the footer.
        onLoadSuccess(list == null ? 0 : list.size());
        search_result_show_view.setVisibility(View.VISIBLE);
        if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
            setNoNetworkVisible(View.VISIBLE);
        }
        if (code == Api.SUCCESS_DATA) {
            if (list != null) {
                if (!TextUtils.isEmpty(mKeyWord) && shouldStat) {
                    int inputType = ((SearchActivity) getActivity()).getInputType();
                    // Input type 0 is logged as 1 and any other type as 0, inside a
                    // backtick-separated stat string with the keyword.
                    int inputLog = inputType == 0 ? 1 : 0;
                    BrivoViaApplication.getInstance().addStat(
                            "00_search_show_reuslt`" + inputLog + "``" + mKeyWord);
                    shouldStat = false;
                }

                // hasData selects between the count title and the no-result message with its
                // fallback title.
                if (hasData) {
                    headerView.setResult(totalCount);
                } else {
                    headerView.setNoresult();
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("keyword", mKeyWord);
                mAdapter.setMap(map);
                mAdapter.setAppList(list, page);
                // A first page scrolls the list back to the top.
                if (page == 1) {
                    mListView.setSelection(0);
                }
                mProgressBar.setVisibility(View.GONE);
                // Storing the page makes the next request ask for page + 1. An empty version keeps
                // the previous one.
                mCurrentPage = page;
                mTotalCount = totalCount;
                if (!TextUtils.isEmpty(ver)) {
                    mVer = ver;
                }
                // A short first page triggers the next page at once. Example: 4 results on page 1
                // set mCurrentPage to 1, so getSearchList asks for page 2. The literal 10 matches
                // PAGE_SIZE.
                if (page == 1 && list.size() < 10) {
                    getSearchList(mVer, mKeyWord, mCatId);
                }
            }
        }
    }

    public void resetSearchList(String keyWord, int catId) {
        // Works only after onCreateView has set mProgressBar; before that, onCreateView's own
        // request covers the search. Page 0 and an empty version make the request ask for page 1
        // afresh.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mCurrentPage = 0;
            getSearchList("", keyWord, catId);
            shouldStat = true;
        }
    }

    @Override
    public void getListData() {
        super.getListData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded() && (getActivity() != null)) {
            String keyWord = ((SearchActivity) getActivity()).getKeyWord();
            int catId = ((SearchActivity) getActivity()).getCatId();
            // Starts a new search when the activity's keyword or category changed while this
            // fragment was not resumed.
            if (!mKeyWord.equals(keyWord) || mCatId != catId) {
                resetSearchList(keyWord, catId);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Turns the list position into an adapter index by subtracting the header views. Header
        // and footer clicks fall outside the range and are ignored.
        position -= mListView.getHeaderViewsCount();
        if (position >= 0 && position < mAdapter.getCount()) {
            App app = mAdapter.getItem(position);
            int gameId = app.getGameId();
            // The shared stat map is reused, with "value" overwritten by each clicked game id.
            mStatisticsMap.put("value", String.valueOf(gameId));
            Util.openAppDetail(getActivity(), gameId, mStatisticsMap);
            BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
        }
    }

    /**
     * Header row above the results: a title with the result count, or a fallback title with a
     * sorry message.
     */
    private class SearchHeaderView extends LinearLayout {

        private PanelHeaderView search_result_title;
        private LinearLayout    search_noresult_view;
        private TextView        search_result;

        public SearchHeaderView(Context context) {
            this(context, null);
        }

        public SearchHeaderView(Context context, AttributeSet attr) {
            super(context, attr);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.search_header_view, this, true);
            search_result_title = (PanelHeaderView) findViewById(R.id.search_result_title);
            search_noresult_view = (LinearLayout) findViewById(R.id.search_noresult_view);
            search_result = (TextView) findViewById(R.id.search_result);
        }

        public void setNoresult() {
            search_result_title.setTitle(getContext().getString(R.string.hot_game));
            search_noresult_view.setVisibility(View.VISIBLE);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(getContext().getString(R.string.sorry)).
                    append(",");
            // The keyword is coloured dark red inside "sorry," plus the keyword, a space and the
            // no-result text.
            SpannableString ss = new SpannableString(mKeyWord);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    getContext().getResources().getColor(R.color.dark_red));
            ss.setSpan(colorSpan, 0, mKeyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ss);
            sb.append(" ").append(getContext().getText(R.string.search_no_result));
            search_result.setText(sb);
        }

        public void setResult(int totalCount) {
            // The count is prepended to the results string, e.g. 25 followed by the results text.
            search_result_title.setTitle(totalCount + getContext().getString(R.string.results));
            search_noresult_view.setVisibility(View.GONE);
        }

    }

    @Override
    public void refreshData() {
        // Restarts at page 1 with an empty version and the same keyword and category. Unlike
        // resetSearchList, it neither shows the progress bar nor arms the stat.
        mCurrentPage = 0;
        mVer = "";
        getSearchList(mVer, mKeyWord, mCatId);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onSearchChanged(String keyWord, int catId) {
        // Hides the results area until the next response makes it visible again.
        search_result_show_view.setVisibility(View.GONE);
        resetSearchList(keyWord, catId);
    }

}
