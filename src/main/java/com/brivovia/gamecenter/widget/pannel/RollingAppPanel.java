/*
 * Shows a row of recently played apps in a LoopViewPager that moves forward on its own every three
 * seconds while the panel is visible. bindData stores the item. onPreload, on the UI thread, fills
 * the header and builds one ViewItem per entry. It then sizes the pager from the first item's
 * measured height and installs an adapter that loads each item's icon when the item is
 * instantiated. The timer Handler and the startTimer flag are shared by onPreload, onPanelVisible
 * and onPanelInvisible, and the flag stops a start call from queuing a second advance chain.
 */
package com.brivovia.gamecenter.widget.pannel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.HotAndOthersPlayingGamesActivity;
import com.brivovia.gamecenter.adapter.SimpleViewPagerAdapter;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.parcel.index.PortalDataItem;
import com.brivovia.gamecenter.model.parcel.index.PortalDataRollingTypeItem;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.LoopViewPager;
import com.brivovia.gamecenter.widget.PanelHeaderView;
import com.brivovia.gamecenter.widget.RoundedImageView;
import com.brivovia.gamecenter.widget.common.ViewPanel;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RollingAppPanel extends ViewPanel {

    private LoopViewPager view;
    private PortalDataItem item;

    int position = 0;
    /**
     * True once an advance chain has been queued; onPanelInvisible clears it.
     */
    boolean startTimer = false;

    public RollingAppPanel(Context context) {
        super(context);
        mInflater.inflate(R.layout.other_playing_rolling_view, this);
        init();
    }

    private void init() {
        this.view = (LoopViewPager) findViewById(R.id.other_playing_rolling_view);
    }

    public void bindData(PortalDataItem item) {
        this.item = item;
    }

    @Override
    public void onPreload(int position) {
        setDataLoadState(PRELOAD_STATE_LOAD_SUCCESS, true);
        // The loading tag is always the fixed text "rolling", whatever the title.
        addLoadingState("rolling");
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                PanelHeaderView headerView = (PanelHeaderView) findViewById(R.id.head_layout);
                if (headerView != null) {
                    if (!TextUtils.isEmpty(item.title)) {
                        headerView.setTitle(item.title);
                    }
                    headerView.setDescription(item.brief);
                    headerView.setOnMoreClickListener(new PanelHeaderView.OnMoreClickListener() {
                        @Override
                        public void onMoreClick(View v) {
                            BrivoViaApplication.getInstance().addStat("btn_collection", "home", "", "rolling");
                            // "More" records a stat and opens HotAndOthersPlayingGamesActivity
                            // directly, without the statistics map.
                            getContext().startActivity(new Intent(getContext(), HotAndOthersPlayingGamesActivity.class));
                        }
                    });
                }
                ArrayList<ViewItem> viewList = new ArrayList<ViewItem>();
                int height = 0;
                boolean isMesused = false;
                for (int i = 0; i < item.datas.size(); i++) {
                    ViewItem viewItem = new ViewItem(getContext());
                    viewItem.bindData((PortalDataRollingTypeItem) item.datas.get(i));
                    // Only the first item is measured, with UNSPECIFIED specs, and its height is
                    // used for all the items.
                    if (!isMesused) {
                        viewItem.measure(0, 0);
                        height = viewItem.getMeasuredHeight();
                        isMesused = true;
                    }
                    viewList.add(viewItem);
                }
                // With no entries the height stays 0 and the pager keeps its layout height;
                // otherwise it gets the first item's height plus 20 px, so 96 becomes 116.
                if (height != 0) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, height + 20);
                    view.setLayoutParams(layoutParams);
                }

                RollingViewAdapter adapter = new RollingViewAdapter(viewList);
                view.setAdapter(adapter);
                // Skips the start when onPanelVisible has already queued a chain.
                if (!startTimer) {
                    timer.sendEmptyMessageDelayed(0, 3000);
                    startTimer = true;
                }
            }
        });
    }

    @Override
    public void onStopPreload(int postion) {

    }

    @Override
    protected int getPanelPosition() {
        return 0;
    }

    @Override
    public void onInit() {

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPanelVisible(int position) {
        // Starts the chain after 3000 ms unless onPreload or an earlier visibility call already
        // started one.
        if (!startTimer) {
            timer.sendEmptyMessageDelayed(0, 3000);
            startTimer = true;
        }
    }

    @Override
    public void onPanelInvisible(int position) {
        // Removing the pending what-0 messages stops the chain, and clearing the flag lets
        // onPanelVisible or onPreload start a new one.
        timer.removeMessages(0);
        startTimer = false;
    }

    /**
     * Each message moves the pager one page forward with animation and queues the next step. The
     * next step comes after 3000 ms, or after 10 ms once the new position reaches the entry count:
     * with 5 entries, moving to position 5 queues the next step after 10 ms. It reads view and
     * item, so both must already be set.
     */
    Handler timer = new Handler() {
        public void handleMessage(Message msg) {
            int position = view.getCurrentItem();
            position++;
            view.setCurrentItem(position, true);
            if (position >= item.datas.size()) {
                sendEmptyMessageDelayed(0, 10);
            } else {
                sendEmptyMessageDelayed(0, 3000);
            }
        }
    };

    private class RollingViewAdapter extends SimpleViewPagerAdapter {

        public RollingViewAdapter(List<ViewItem> mListViews) {
            super(mListViews);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Icons load only when the adapter instantiates an item, not when the item is bound.
            ViewItem item = (ViewItem) super.instantiateItem(container, position);
            item.loadImage();
            return item;
        }
    }

    /**
     * One row in the pager, holding an icon, the app name, a random "seconds ago" label and a
     * click that opens the app's detail.
     */
    public class ViewItem extends LinearLayout implements OnClickListener {

        public RoundedImageView appIcon;
        public TextView appName;
        public ImageView downLoadImg;
        public TextView time;
        public PortalDataRollingTypeItem data;

        public ViewItem(Context context) {
            super(context);
            mInflater.inflate(R.layout.main_page_other_playing_item, this);
            appIcon = (RoundedImageView) findViewById(R.id.otherPlayingIcon);
            appName = (TextView) findViewById(R.id.otherPlayingAppName);
            downLoadImg = (ImageView) findViewById(R.id.otherPlayingDownImage);
            time = (TextView) findViewById(R.id.otherPlayingTime);
        }

        public void bindData(PortalDataRollingTypeItem item) {
            data = item;
            // Appending "" turns a null app name into the text "null".
            appName.setText(item.appName + "");
            // The label is a random number from 1 to 4 followed by "'s ago", chosen once at bind
            // time.
            time.setText((new Random().nextInt(4) + 1) + "'s ago");
            this.setOnClickListener(this);
        }

        public void loadImage() {
            VolleyImageLoaderUitl.getInstance(getContext()).load(appIcon, data.iconurl);
        }

        @Override
        public void onClick(View v) {
            // Writes value and secondary into the panel's shared mStatisticsMap before it records
            // the stat and opens the detail for gameId.
            mStatisticsMap.put("value", String.valueOf(data.gameId));
            mStatisticsMap.put("secondary", "rolling");
            BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
            Util.openAppDetail(getContext(), data.gameId, mStatisticsMap);
        }
    }
}
