/*
 * Shows one featured game as a panel. bindData stores the portal item; onPreload reads its first
 * entry as a single-game item, sets the load state, wires the click target and download button,
 * and then fills the icon, name, size, intro, download count, rating and badge on the UI thread.
 * onUpdate only redraws the icon, and a tap on the content view opens the game's detail screen
 * with the panel's statistics map. bindData must run before onPreload, onUpdate or a click, since
 * each of them reads the first entry of the stored item.
 */
package com.brivovia.gamecenter.widget.pannel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.parcel.index.PortalDataItem;
import com.brivovia.gamecenter.model.parcel.index.PortalDataSingleGameTypeItem;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.DownloadButton2;
import com.brivovia.gamecenter.widget.SmallRatingBar;
import com.brivovia.gamecenter.widget.common.ViewPanel;
import com.brivovia.gpndbooster.R;

public class SingleGamePanel1 extends ViewPanel {

    private TextView appName;
    private ImageView appIcon;
    private TextView description;
    private TextView downloadCount;
    private TextView appSize;
    private SmallRatingBar appLevel;
    private DownloadButton2 mDownloadButton;
    /**
     * Badge image that is visible only when the item's hasNpk equals 1 and gone otherwise.
     */
    private ImageView has9pk;

    /**
     * Item set by bindData. Its datas entry at index 0 is cast both to
     * PortalDataSingleGameTypeItem and to App, so that entry has to be of a type that is both.
     */
    private PortalDataItem mPortalDataItem;

    public SingleGamePanel1(Context context) {
        // Delegates to the two-argument constructor, so the layout is inflated once in either
        // case.
        this(context, null);
    }

    public SingleGamePanel1(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Only stores the item and tags statistics with secondary=singlegame; the views are filled
     * later by onPreload.
     */
    public void bindData(PortalDataItem portalDataItem) {
        mPortalDataItem = portalDataItem;
        mStatisticsMap.put("secondary", "singlegame");
    }

    private void init() {
        mInflater.inflate(R.layout.panel_single_app_view1, this);

        appIcon = (ImageView) findViewById(R.id.app_icon);
        appName = (TextView) findViewById(R.id.app_name);
        description = (TextView) findViewById(R.id.app_summary);
        downloadCount = (TextView) findViewById(R.id.app_download_count);
        appLevel = (SmallRatingBar) findViewById(R.id.app_rating);
        mDownloadButton = (DownloadButton2) findViewById(R.id.app_download);
        appSize = (TextView) findViewById(R.id.app_size);
        has9pk = (ImageView) findViewById(R.id.app_has_9pk);
    }

    @Override
    public void onPreload(int scrollY) {

        final PortalDataSingleGameTypeItem portalDataItem = (PortalDataSingleGameTypeItem) mPortalDataItem.datas.get(0);
        // A null first entry marks the panel as failed and leaves the views unfilled.
        if (portalDataItem == null) {
            setDataLoadState(PRELOAD_STATE_LOAD_FAILED, true);
            return;
        }

        setDataLoadState(PRELOAD_STATE_LOAD_SUCCESS, true);
        // The loading-state key joins a fixed prefix with the game name, e.g. "singlegame.Chess"
        // for a game named Chess.
        addLoadingState("singlegame." + portalDataItem.mAppName);

        // The whole content view is the click target that onClick handles.
        findViewById(R.id.content_view).setOnClickListener(this);

        // The game id is put into the statistics map before setStatisticsMap, so the map already
        // holds it when the download button receives it.
        mStatisticsMap.put("value", String.valueOf(((App) mPortalDataItem.datas.get(0)).mGameId));
        mDownloadButton.setApp((App) mPortalDataItem.datas.get(0));
        mDownloadButton.setStatisticsMap(mStatisticsMap);

        // View updates are posted to the UI thread, and the runnable reads the captured final
        // item.
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                BrivoViaApplication.getInstance().getHomeIndexDataHelper()
                        .displayImage(appIcon, portalDataItem.mIconUrl, 200, 200);
                appName.setText(portalDataItem.mAppName);
                // Util turns the raw package size and download count into display strings.
                appSize.setText(Util.getFileSizeStr(portalDataItem.mPackageSize));
                description.setText(portalDataItem.mIntro);
                downloadCount.setText(Util.getDownloadCountStr(portalDataItem.mDownloadCount));
                appLevel.setRating(portalDataItem.mLevel);

                if (portalDataItem.hasNpk == 1) {
                    has9pk.setVisibility(View.VISIBLE);
                } else {
                    has9pk.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * These lifecycle hooks do nothing, because all setup happens in onPreload.
     */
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
    public void onUpdate() {
        // Reloads only the icon; the text fields keep what onPreload set.
        final PortalDataSingleGameTypeItem portalDataItem = (PortalDataSingleGameTypeItem) mPortalDataItem.datas.get(0);

        if (portalDataItem != null) {
            BrivoViaApplication.getInstance().getHomeIndexDataHelper()
                    .displayImage(appIcon, portalDataItem.mIconUrl, 200, 200);
        }
    }


    @Override
    protected int getPanelPosition() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first. A tap on the content view then opens the detail page for the
        // first entry's game id and logs btn_click with the same map.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.content_view:
                int gameId = ((App) mPortalDataItem.datas.get(0)).mGameId;
                Util.openAppDetail(getContext(), gameId, mStatisticsMap);
                BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
                break;
        }
    }

}
