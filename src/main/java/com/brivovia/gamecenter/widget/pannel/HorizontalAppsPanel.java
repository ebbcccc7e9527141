/*
 * Builds a horizontally scrolling row of game item views from a portal data item, and loads their
 * images only when they scroll into view. bindData must run first to store the item and its data
 * list. onPreload then, on the UI thread, fills the header from the item's title and brief and
 * calls initAPPList; onUpdate also calls initAPPList to rebuild the row. initAPPList frees the old
 * item images, creates one CategoryBestGameItemView per kept entry and measures the row. It then
 * gives the scroll view an average item width and two range callbacks that call loadImage on the
 * children in range.
 */
package com.brivovia.gamecenter.widget.pannel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.parcel.index.PortalDataGameTypeItem;
import com.brivovia.gamecenter.model.parcel.index.PortalDataItem;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AppHorizontalScrollLazyView;
import com.brivovia.gamecenter.widget.CategoryBestGameItemView;
import com.brivovia.gamecenter.widget.PanelHeaderView;
import com.brivovia.gamecenter.widget.common.ViewPanel;
import com.brivovia.gpndbooster.R;

import java.util.List;

/**
 * Main page app list view
 */
public class HorizontalAppsPanel extends ViewPanel {

    /**
     * Stays empty until onPreload finds a non-empty title, and is passed to each item view built
     * after that.
     */
    private String panelName = "";

    /**
     * Refers to the same list object as item.datas, set by bindData; initAPPList casts each entry
     * to PortalDataGameTypeItem.
     */
    private List<Object> mDatas;
    private PortalDataItem item;

    public HorizontalAppsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * Only stores references; nothing is rebuilt until onPreload or onUpdate runs initAPPList.
     */
    public void bindData(PortalDataItem item) {
        this.item = item;
        mDatas = item.datas;
    }

    private void setupViews() {
        //  inflate panel layout
        mInflater.inflate(R.layout.panel_horizontal_apps_view, this);
    }

    public HorizontalAppsPanel(Context context) {
        this(context, null);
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
        initAPPList();
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onDestroy() {

    }


    /**
     * Casts every child to CategoryBestGameItemView, which holds here because initAPPList adds
     * only that view type to this layout.
     */
    private void relaseAppHorizontalLayout(LinearLayout appHorizontalLayout) {
        for (int i = 0; i < appHorizontalLayout.getChildCount(); i++) {
            CategoryBestGameItemView categoryBestGameItemView = (CategoryBestGameItemView) appHorizontalLayout.getChildAt(i);
            Util.releaseImageDrawable(categoryBestGameItemView.getImage());
        }
    }

    private void initAPPList() {
        final AppHorizontalScrollLazyView mAppHorizontalScrollView = (AppHorizontalScrollLazyView) findViewById(R.id.category_best_game_app_view);
        final LinearLayout appHorizontalLayout = (LinearLayout) findViewById(R.id.category_best_game_app_horizontal_layout);

        // Images are released while the old children are still attached; removeAllViews on the
        // next line makes them unreachable.
        relaseAppHorizontalLayout(appHorizontalLayout);
        appHorizontalLayout.removeAllViews();

        int mSetSize = 0;
        // Any exception thrown while building ends the loop, but the views already added stay and
        // the measuring below still runs.
        try {
            // Density converts the 11 dp side margins to pixels, so 11 * 2.0 gives 22 px; the 10
            // px top and bottom margins are not scaled.
            float scareTimes = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every item view added below shares this one LayoutParams instance.
            mLayoutParams.setMargins((int) (11 * scareTimes), 10, (int) (11 * scareTimes), 10);
            mSetSize = mDatas.size();

            for (int i = 0; i < mSetSize; i++) {
                PortalDataGameTypeItem info = (PortalDataGameTypeItem) mDatas.get(i);
                if (info.getDownloadUrl().startsWith("market://")) {
                    if (info.mAddressPlayValidity == 0) {
                        continue;
                    }
                }
                final CategoryBestGameItemView infoItemView;
                infoItemView = new CategoryBestGameItemView(getContext());
                infoItemView.setData(info, item.specialstyle, panelName);
                infoItemView.setLayoutParams(mLayoutParams);
                appHorizontalLayout.addView(infoItemView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        // Both measure specs are 0, which Android reads as UNSPECIFIED, so the row reports its
        // natural width and height.
        appHorizontalLayout.measure(0, 0);
        int height = appHorizontalLayout.getMeasuredHeight();
        // Average slot width, for example 600 px measured over 6 item views gives 100.
        int childCount = appHorizontalLayout.getChildCount();
        if (childCount == 0) {
            // No item view: an item width of 0 would make the lazy range end at Integer.MAX_VALUE.
            return;
        }
        // The measured width includes each child's side margins, so each slot is an item view plus
        // its left and right margins.
        mAppHorizontalScrollView.setItemWidth(appHorizontalLayout.getMeasuredWidth() / childCount);
        mAppHorizontalScrollView.setContainerWidth(width);
        // The callback treats start and end as 1-based positions, so start 1 and end 3 load
        // children 0 to 2; a position past the last child returns null and is skipped.
        mAppHorizontalScrollView.initVisibleItem(new AppHorizontalScrollLazyView.PrepareLoad() {
            @Override
            public void onLoad(int start, int end) {
                for (int i = start; i <= end; i++) {
                    CategoryBestGameItemView categoryBestGameItemView = (CategoryBestGameItemView) appHorizontalLayout.getChildAt(i - 1);
                    if (categoryBestGameItemView != null) {
                        categoryBestGameItemView.loadImage();
                    }
                }
            }
        });
        // Repeats the same loading whenever the scroll view reports a newly visible range while
        // the user scrolls.
        mAppHorizontalScrollView.setOnChildItemVisibleListener(new AppHorizontalScrollLazyView.ChildItemVisibleListener() {
            @Override
            public void onChildVisible(int start, int end) {
                for (int i = start; i <= end; i++) {
                    CategoryBestGameItemView categoryBestGameItemView = (CategoryBestGameItemView) appHorizontalLayout.getChildAt(i - 1);
                    if (categoryBestGameItemView != null) {
                        categoryBestGameItemView.loadImage();
                    }
                }
            }
        });
        // The scroll view gets the full screen width and the row's measured height; FrameLayout
        // params are used for its parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        mAppHorizontalScrollView.setLayoutParams(layoutParams);
    }

    @Override
    public void onPreload(int position) {
        // Success is reported at once, since the data was already supplied through bindData and
        // nothing is fetched here.
        setDataLoadState(PRELOAD_STATE_LOAD_SUCCESS, true);
        // The tag is "games." plus the title, or just "games." when the title is null or empty.
        addLoadingState("games." + (TextUtils.isEmpty(item.title) ? "" : item.title));
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                PanelHeaderView headerView = (PanelHeaderView) findViewById(R.id.head_layout);
                if (headerView != null) {
                    if (!TextUtils.isEmpty(item.title)) {
                        headerView.setTitle(item.title);
                        // panelName is set before initAPPList runs below, so the item views built
                        // in this pass receive the title.
                        panelName = item.title;
                    }
                    headerView.setDescription(item.brief);
                    headerView.setOnMoreClickListener(new PanelHeaderView.OnMoreClickListener() {
                        @Override
                        public void onMoreClick(View v) {
                            // The stat and the secondary key use the raw title, so a null title is
                            // concatenated as the text "null".
                            BrivoViaApplication.getInstance().addStat("btn_collection", "home", "", "games." + item.title);
                            mStatisticsMap.put("secondary", "games." + item.title + ".more");
                            // The featured detail opens only when the column id is non-empty; the
                            // stat above is recorded either way.
                            if (!TextUtils.isEmpty(item.columnid))
                                Util.openFeaturedDetail(getContext(), item.columnid, mStatisticsMap);
                        }
                    });
                }
                // Runs even when no header view is found, so the row is still built.
                initAPPList();
            }
        });
    }

    @Override
    public void onStopPreload(int position) {
    }
}
