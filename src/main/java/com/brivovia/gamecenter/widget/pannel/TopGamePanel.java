/*
 * Shows a list of top games in a ListView and lets the user page in more. bindData stores the
 * portal item and a fresh list. onPreload checks the item, then on the UI thread sets the header,
 * filters and tags the entries, and builds the adapter; when the first batch reaches pageSize, it
 * also inflates a load-more footer and registers an Api callback. Tapping the footer requests the
 * next page. The callback parses the JSON reply, applies the same filter, appends the results,
 * advances the page, and hides the footer when a page comes back short or empty.
 * onDetachedFromWindow unregisters the callback and clears the list.
 */
package com.brivovia.gamecenter.widget.pannel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.parcel.index.PortalData;
import com.brivovia.gamecenter.model.parcel.index.PortalDataGameTypeItem;
import com.brivovia.gamecenter.model.parcel.index.PortalDataItem;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.PanelHeaderView;
import com.brivovia.gamecenter.widget.common.ViewPanel;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopGamePanel extends ViewPanel {

    private ListView mListView;

    private SimpleAppListAdapter mAdapter;

    private PortalDataItem mPortalDataItem;

    /**
     * Load-more footer inflated from a ViewStub; it stays null when the first batch was smaller
     * than pageSize.
     */
    private View mFooterView;

    /**
     * Apps the list shows; item clicks index into it by row position.
     */
    private List<App> mAppList;

    /**
     * Created only together with the footer, so page requests and the callback exist only when
     * paging is offered.
     */
    private Api mApi;

    /**
     * Version string from the latest reply that carried a non-empty ver, sent back with the next
     * page request; it is null before the first reply.
     */
    private String mVer;

    public TopGamePanel(Context context) {
        super(context);
        setupViews();
    }

    public TopGamePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * Both constructors call this to inflate the layout and attach the row click handler.
     */
    private void setupViews() {
        mInflater.inflate(R.layout.panel_top_games_view, this);
        mListView = (ListView) findViewById(R.id.lvDownloadedForHomePage);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against clicks that arrive before bindData has created the list.
                if (mAppList != null) {
                    int gameId = mAppList.get(position).mGameId;
                    mStatisticsMap.put("value", String.valueOf(gameId));
                    Util.openAppDetail(getContext(), gameId, mStatisticsMap);
                    BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
                }
            }
        });
    }

    public void bindData(PortalDataItem portalDataItem) {
        // A new list is made on each bind, so apps from an earlier bind are dropped.
        mAppList = new ArrayList<App>();

        mPortalDataItem = portalDataItem;
        mStatisticsMap.put("secondary", "applist");
    }

    @Override
    public void onPreload(int scrollY) {

        // A missing item or an empty datas list marks the load as failed, and no list is built.
        if (mPortalDataItem == null) {
            setDataLoadState(PRELOAD_STATE_LOAD_FAILED, true);
            return;
        }

        if (mPortalDataItem.datas == null || mPortalDataItem.datas.size() <= 0) {
            setDataLoadState(PRELOAD_STATE_LOAD_FAILED, true);
            return;
        }

        addLoadingState("applist");
        setDataLoadState(PRELOAD_STATE_LOAD_SUCCESS, true);

        // Clearing here keeps a repeated preload from adding the same entries twice.
        if (mAppList != null) {
            mAppList.clear();
        }

        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null title ends the runnable before the list is built, while an empty title
                // only skips the header.
                if (mPortalDataItem == null || mPortalDataItem.title == null) {
                    return;
                }
                if (!TextUtils.isEmpty(mPortalDataItem.title)) {
                    PanelHeaderView panelHeaderView = (PanelHeaderView) findViewById(R.id.head_layout);
                    panelHeaderView.setTitle(mPortalDataItem.title);
                    panelHeaderView.setDescription(mPortalDataItem.brief);
                }

                // Size is taken before filtering, so the footer check below also counts dropped
                // entries: with pageSize 10 and 10 entries, 2 of them dropped, the footer still
                // appears.
                int size = mPortalDataItem.datas.size();
                for (int i = 0; i < mPortalDataItem.datas.size(); i++) {
                    PortalDataGameTypeItem tempPortalDataItem = (PortalDataGameTypeItem) mPortalDataItem.datas
                            .get(i);
                    if (!tempPortalDataItem.getDownloadUrl().startsWith("market://")
                            || tempPortalDataItem.mAddressPlayValidity != 0) {
                        tempPortalDataItem.setType(1);
                        Map<String, Object> map1 = new HashMap<String, Object>();
                        map1.put("hot", tempPortalDataItem.hot);
                        map1.put("uploadTime", tempPortalDataItem.uploadTime);
                        tempPortalDataItem.setMap(map1);
                        mAppList.add(tempPortalDataItem);
                    }
                }

                mAdapter = new SimpleAppListAdapter(getContext());
                mAdapter.setStatisticsMap(mStatisticsMap);

                if (size >= mPortalDataItem.pageSize) {
                    // A ViewStub leaves the hierarchy once inflated, so a later preload finds null
                    // here and creates no second footer or Api.
                    ViewStub viewStub = (ViewStub) findViewById(R.id.footer_load_layout);
                    if (viewStub != null) {
                        mFooterView = viewStub.inflate();
                        if (mFooterView != null) {
                            mFooterView.findViewById(R.id.add_more_layout).setOnClickListener(TopGamePanel.this);
                            mApi = new Api(getContext(), BrivoViaApplication.getInstance().getCustomUA());
                            mApi.registerOnGetMainTopGamesListDataCallback(mCallback);
                        }
                    }
                }
                // The adapter map carries the shared PortalData span and labeltype values.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("span", PortalData.span);
                map.put("labeltype", PortalData.labeltype);
                mAdapter.setMap(map);
                mListView.setAdapter(mAdapter);
                mAdapter.setAppList(mAppList);
                // Runs after the adapter has its rows, since the height is derived from them.
                Util.setListViewHeightBasedOnChildren(mListView);
            }
        });
    }

    @Override
    public void onInit() {

    }

    @Override
    public void onShow() {
    }

    @Override
    public void onStopPreload(int scrollY) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    protected int getPanelPosition() {
        return 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // mApi exists only when the footer was inflated, so the callback is unregistered only in
        // that case; the list is cleared either way.
        if (mApi != null) {
            mApi.unregisterOnGetMainTopGamesListDataCallback(mCallback);
            mApi.setNullable(getContext());
        }

        if (mAppList != null) {
            mAppList.clear();
        }
    }

    @Override
    public void onUpdate() {
        // Refreshes rows only after onPreload has set the adapter.
        if (mListView.getAdapter() != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.add_more_layout:
                BrivoViaApplication.getInstance().addStatOnlyAction("btn_loadmore");
                String columnid = mPortalDataItem.columnid;
                if (mFooterView != null) {
                    // Shows the loading view in place of the load-more button until the callback
                    // swaps them back. It then requests page currentPage with the bound column id,
                    // page size and last known ver.
                    mFooterView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
                    mFooterView.findViewById(R.id.add_more_layout).setVisibility(View.GONE);
                }
                mApi.getMainTopGamesList(getContext(), columnid, currentPage, mPortalDataItem.pageSize, mVer);
                break;
        }
    }

    /**
     * Next page to request. It starts at 2, after the entries already bound, and grows by 1 after
     * each reply that yields kept apps.
     */
    private int currentPage = 2;

    private Api.OnGetMainTopGamesListDataCallback mCallback = new Api.OnGetMainTopGamesListDataCallback() {
        @Override
        public void onGetMainTopGamesListData(JSONObject response, int errorCode) {

            // Footer buttons are restored before the reply is checked, so even a null response
            // leaves the load-more button tappable.
            if (mFooterView != null) {
                mFooterView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
                mFooterView.findViewById(R.id.add_more_layout).setVisibility(View.VISIBLE);
            }

            int size;
            if (response != null) {
                JSONArray jsonArray = response.optJSONArray("data");
                String ver = response.optString("ver");
                if (!TextUtils.isEmpty(ver)) {
                    mVer = ver;
                }
                size = 0;
                List<App> appList = new ArrayList<App>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        PortalDataGameTypeItem portalDataGameTypeItem = PortalDataGameTypeItem
                                .parse(jsonArray.optJSONObject(i));
                        // Entries that fail to parse are skipped.
                        if (portalDataGameTypeItem == null) {
                            continue;
                        }

                        if (portalDataGameTypeItem.getDownloadUrl().startsWith("market://")
                                && portalDataGameTypeItem.mAddressPlayValidity == 0) {
                            continue;
                        }

                        portalDataGameTypeItem.setType(1);
                        Map<String, Object> map1 = new HashMap<String, Object>();
                        map1.put("hot", portalDataGameTypeItem.hot);
                        map1.put("uploadTime", portalDataGameTypeItem.uploadTime);
                        portalDataGameTypeItem.setMap(map1);
                        appList.add(portalDataGameTypeItem);
                    }
                }

                // A reply with no kept apps hides the footer and leaves currentPage unchanged.
                if (appList.size() == 0 && mFooterView != null) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    // Otherwise the new apps go to the adapter and are appended to mAppList, and
                    // currentPage advances, e.g. from 2 to 3.
                    mAdapter.setAppList(appList);
                    mAppList.addAll(appList);
                    currentPage = currentPage + 1;
                    Util.setListViewHeightBasedOnChildren(mListView);

                    // size counts raw JSON entries before filtering. With pageSize 10, a reply of
                    // 7 entries hides the footer, while 10 entries with 3 filtered out keep it
                    // visible.
                    if (size < mPortalDataItem.pageSize && mFooterView != null) {
                        mFooterView.setVisibility(View.GONE);
                    }
                }
            }
        }
    };
}
