/*
 * Lists the games others are playing, as answered by mApi's other-playing request. The answers
 * come back through the callback registered in onCreate, which runs before onCreateView makes the
 * first request, and the callback is removed in onDestroy. Reaching the last row, pull-to-refresh
 * and refreshData all call getListData; the two refresh paths first zero mCurrentPage and empty
 * mVer. The callback drops installed games, hands the rows and their page to the adapter, and
 * keeps the page, total and sync token for the next request.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;

import java.util.List;

/**
 * "What others are playing" page of the booster recommendations. The request names no page; the
 * answer's page decides: page 1 replaces the rows, and a page already shown brings nothing new and
 * ends the footer.
 */
public class OtherPlayingFragment extends PullToRefreshListviewFragment {

    private SimpleAppListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi.registerOnOtherPlayingCallback(onGetOtherPlayingCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        mAdapter = new SimpleAppListAdapter(getActivity());
        // "primary" names this page in the click statistics; onItemClick later adds "value" to the
        // same map before sending it.
        mStatisticsMap.put("primary", "boostrecom_op");
        mAdapter.setStatisticsMap(mStatisticsMap);
        mListView.setAdapter(mAdapter);
        getListData();
        return mRootView;
    }

    @Override
    public void onListViewLastItemVisible() {
        getListData();
    }

    @Override
    public void onRefresh() {
        // With mCurrentPage at 0, any answered page counts as new: after page 3 was shown, a
        // refresh answered with page 1 passes 1 > 0 and is taken. mVer goes out empty.
        mCurrentPage = 0;
        mVer = "";
        getListData();
    }

    @Override
    public void refreshData() {
        mCurrentPage = 0;
        mVer = "";
        getListData();
        setLoadingViewVisible(View.VISIBLE);
    }

    @Override
    public void getListData() {
        super.getListData();
        // No request is made once the fragment is detached, since the call needs its activity.
        if (isAdded() && getActivity() != null) {
            mApi.getOtherPlayingList(getActivity(), false, 0, PAGE_SIZE, mVer);
        }
    }

    private Api.OnGetOtherPlayingCallback onGetOtherPlayingCallback = new Api.OnGetOtherPlayingCallback() {

        @Override
        public void OnGetOtherPlayingList(int errorCode, List<App> apps, int page, int total, String sync) {
            // For example, with page 2 shown, a second answer for page 2 is nothing new and
            // reports 0 rows. The count passed on is taken before installed games are removed
            // below.
            boolean nothingNew = apps == null || page <= mCurrentPage;
            onLoadSuccess(nothingNew ? 0 : apps.size());
            if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
                setNoNetworkVisible(View.VISIBLE);
            }
            if (errorCode == Api.SUCCESS_DATA && !nothingNew) {
                // Installed games are left out, as on the hot games tab.
                for (int i = apps.size() - 1; i >= 0; i--) {
                    if (Util.isAppInstalled(getActivity(), apps.get(i).getAppId())) {
                        apps.remove(i);
                    }
                }
                mAdapter.setAppList(apps, page);
                // This is raised only after the rows are set; a later answer for this page is then
                // refused by the check above.
                mCurrentPage = page;
                mTotalCount = total;
                // An empty token keeps the previous one for the next request.
                if (!TextUtils.isEmpty(sync)) {
                    mVer = sync;
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header rows: with one header, tapping position 3 opens adapter item
        // 2. Taps outside the adapter's range do nothing.
        int pos = position - mListView.getHeaderViewsCount();
        if (pos >= 0 && pos < mAdapter.getCount()) {
            App app = mAdapter.getItem(pos);
            mStatisticsMap.put("value", String.valueOf(app.getGameId()));
            Intent intent = Util.creatAppDetailIntent(getActivity(), app.getGameId(), mStatisticsMap);
            // Same page as the hot games tab: back returns there instead of opening the main screen.
            intent.putExtra("from", "hotgames");
            startActivity(intent);
            BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            // Answers that arrive after destruction no longer reach this fragment.
            mApi.unregisterOtherPlayingCallbacks(onGetOtherPlayingCallback);
            onGetOtherPlayingCallback = null;
            mApi.setNullable(null);
            mApi = null;
        }
    }

}
