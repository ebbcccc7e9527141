/*
 * Base fragment for paged XListView screens. onCreateView inflates the layout (a default unless a
 * subclass set mLayoutId first), wires the list's item-click and pull/load-more listeners, and
 * shows either the loading view or the no-network view. Subclasses call getListData when a request
 * starts and onLoadSuccess when one finishes. onLoadMore hands off to the abstract
 * onListViewLastItemVisible after a short delay. The full loading view only covers the first load,
 * and the footer is added or removed according to the size of the latest page.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.widget.XListView;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;

public abstract class PullToRefreshListviewFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

    /**
     * Number of items subclasses ask for per page request.
     */
    protected static final int PAGE_SIZE = 10;
    protected XListView mListView;
    protected View mFooterView;
    protected String mVer;
    protected int mCurrentPage;
    protected int mTotalCount;
    /**
     * Cleared by the first onLoadSuccess, so that getListData stops showing the full-screen
     * loading view for later pages.
     */
    private boolean isFirstLoad = true;
    protected Api mApi;
    protected int mLayoutId;
    protected String mType = "";
    protected HashMap<String, String> mStatisticsMap = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Client shared by subclasses; a subclass may replace it in its own onCreate.
        mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Zero means no subclass chose a layout, because a subclass sets mLayoutId in onCreate,
        // which runs before this.
        if (mLayoutId == 0) {
            mLayoutId = R.layout.pull_listview_layout;
        }
        mRootView = inflater.inflate(mLayoutId, container, false);
        initNoNetworkView(mRootView);
        mListView = (XListView) mRootView.findViewById(R.id.pull_listview);
        // Inflated with the list as parent only to get layout params; it is not attached here, and
        // onLoadSuccess adds it once a page has items.
        mFooterView = inflater.inflate(R.layout.app_list_loading_view_horizontal, mListView, false);
        mListView.setOnItemClickListener(this);
        mListView.setXListViewListener(this);
        // setOverScrollMode exists only from GINGERBREAD on, so older platforms skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
            setLoadingViewVisible(View.GONE);
            setNoNetworkVisible(View.VISIBLE);
        } else {
            setLoadingViewVisible(View.VISIBLE);
        }
        return mRootView;
    }

    @Override
    public void onHomeClick() {
        super.onHomeClick();
        // Tapping home scrolls the list back to its first row.
        mListView.setSelection(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public abstract void onListViewLastItemVisible();

    @Override
    public void onLoadMore() {
        // Waits 200 ms on the UI thread before the subclass fetches the next page.
        TaskExecutor.scheduleTaskOnUiThread(200L, new Runnable() {
            @Override
            public void run() {
                onListViewLastItemVisible();
            }
        });
    }

    protected void onLoadSuccess(int listSize) {
        isFirstLoad = false;
        mListView.isLoading = false;
        mListView.stopRefresh();
        setLoadingViewVisible(View.GONE);
        // An empty page removes the footer. A non-empty page adds it only when no footer is
        // present, so it is never added twice. Example: a first page of 10 finds 0 footers and
        // adds one; the next page of 10 sees 1 and leaves it; an empty page removes it.
        if (listSize == 0) {
            mListView.removeFooterView(mFooterView);
        } else if (listSize > 0 && mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mFooterView);
        }
    }

    public void getListData() {
        mListView.isLoading = true;
        if (isFirstLoad) {
            setLoadingViewVisible(View.VISIBLE);
        }
    }
}
