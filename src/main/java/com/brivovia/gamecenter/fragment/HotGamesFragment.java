/*
 * Shows a paged list of hot games that the user does not yet have installed. onCreate registers a
 * callback with mApi, and getListData then requests page mCurrentPage + 1 with a page size of 10
 * and the sync tag mVer. The callback drops installed apps, passes the rest to the adapter, and
 * saves the page, total and tag for the next request. Refresh resets the paging state, a tap opens
 * the game's detail screen with statistics, and onDestroy unregisters the callback.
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

public class HotGamesFragment extends PullToRefreshListviewFragment {

    private SimpleAppListAdapter mAdapter;
    private int                  pageSize    = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is registered before onCreateView sends the first request, so that
        // request's reply has a listener; onDestroy unregisters it.
        mApi.registerOnHotGamesCallback(onGetHotGamesCallback);
        pageSize = getPageSizeByScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        mAdapter = new SimpleAppListAdapter(getActivity());
        mStatisticsMap.put("primary", "boostrecom_hg");
        mAdapter.setStatisticsMap(mStatisticsMap);
        mListView.setAdapter(mAdapter);
        // The first load starts only after the adapter is attached, so the callback's setAppList
        // has a list to fill.
        getListData();
        return mRootView;
    }

    @Override
    public void onListViewLastItemVisible() {
        getListData();
    }

    @Override
    public void onRefresh() {
        // Setting the page to 0 makes getListData ask for page 1, and clearing mVer means no
        // earlier sync tag is sent.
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
        // Pages are 1-based: once page 3 has arrived, mCurrentPage is 3 and the next request asks
        // for page 4.
        int page = mCurrentPage + 1;
        // The request needs an activity, so nothing is sent while the fragment is detached.
        if (isAdded() && getActivity() != null) {
            mApi.getHotGameList(getActivity(), page, pageSize, mVer);
        }
    }

    // Fixed page size, independent of the screen
    private int getPageSizeByScreen() {
        return 10;
    }

    private Api.OnGetHotGamesCallback onGetHotGamesCallback = new Api.OnGetHotGamesCallback() {

        @Override
        public void OnGetHotGamesList(int errorCode, List<App> apps, int currentPage, int totalPage, String syncTagNew) {
            // This runs before the error check, with 0 when apps is null.
            onLoadSuccess((apps == null) ? 0 : apps.size());
            if(BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE){
                setNoNetworkVisible(View.VISIBLE);
            }
            // 0 means success; any other code leaves the list untouched
            if (errorCode == Api.SUCCESS_DATA && apps != null) {
                //过滤掉已经安装游戏
                 for (int i = 0 ; i < apps.size();i++) {
                     if(Util.isAppInstalled(getActivity() , apps.get(i).getAppId())){
                         apps.remove(i);
                         // Step back after a removal so the element that shifted into slot i is
                         // also checked; removing index 2 of 5 moves the old index 3 to 2.
                         i--;
                     }
                 }
                mAdapter.setAppList(apps, currentPage);
                mCurrentPage = currentPage;
                mTotalCount = totalPage;
                if (!TextUtils.isEmpty(syncTagNew)) {
                    mVer = syncTagNew;
                }
                // When filtering leaves page 1 short, the next page is fetched at once: 10
                // returned with 4 installed leaves 6, so page 2 is requested.
                if(currentPage == 1 && apps.size() < 10){
                    getListData();
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header rows, so subtract them to get the adapter index; taps
        // outside the adapter range do nothing.
        int pos = position - mListView.getHeaderViewsCount();
        if (pos >= 0 && pos < mAdapter.getCount()) {
            App app = mAdapter.getItem(pos);
            // The id is written into the shared map, so both the detail intent and the click stat
            // carry the game that was tapped.
            mStatisticsMap.put("value", String.valueOf(app.getGameId()));
            Intent intent = Util.creatAppDetailIntent(getActivity(), app.getGameId(), mStatisticsMap);
            intent.putExtra("from", "hotgames");
            startActivity(intent);
            BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            mApi.unregisterHotGamesCallbacks(onGetHotGamesCallback);
            onGetHotGamesCallback = null;
            mApi.setNullable(null);
            mApi = null;
        }
    }

}
