/*
 * Shows featured entries two per page in a view pager, with an indicator that follows the selected
 * page. bindData stores the item and pads an odd-sized list of more than two entries with a copy
 * of its first entry. It then works out the page count and passes it to the indicator. onPreload,
 * on the UI thread, or onUpdate then calls initFeatureView. initFeatureView frees the previous
 * pages' images, inflates one page view per pair of entries, loads each image, wires each click to
 * the featured detail screen and installs a new adapter over the page list.
 */
package com.brivovia.gamecenter.widget.pannel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimpleViewPagerAdapter;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.parcel.index.PortalDataFeactureTypeItem;
import com.brivovia.gamecenter.model.parcel.index.PortalDataItem;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.BrivoViaViewPager;
import com.brivovia.gamecenter.widget.ViewPagerIndicatorLayout;
import com.brivovia.gamecenter.widget.common.ViewPanel;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Main page horizontal featured view
 *
 */
public class HorizontalFeaturedsPanel2 extends ViewPanel {

    private BrivoViaViewPager pager;
    private ViewPagerIndicatorLayout indicatorLayout;
    /**
     * Holds the page views given to the pager adapter; releaseAllResource frees their images and
     * empties the list before each rebuild.
     */
    private List<View> viewList = new ArrayList<View>();
    private List<Object> mDatas;
    private PortalDataItem panelData;
    /**
     * The number of pager pages, at least 1; bindData sets it and initFeatureView reads it.
     */
    private int page;

    public HorizontalFeaturedsPanel2(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        //  inflate panel layout
        mInflater.inflate(R.layout.panel_horizontal_featureds_view2, this);
        pager = (BrivoViaViewPager) findViewById(R.id.feature_viewpager);
        indicatorLayout = (ViewPagerIndicatorLayout) findViewById(R.id.feature_indicator_layout);

        int width = getResources().getDisplayMetrics().widthPixels;
        // The pager is one third of the screen width tall, so a 1080 px wide screen gives 360 px.
        int height = width / 3;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        pager.setLayoutParams(layoutParams);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Only a page selection moves the indicator; scroll offsets and scroll state
                // changes are ignored.
                indicatorLayout.selectPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    public void bindData(PortalDataItem item) {
        panelData = item;
        int size = item.datas.size();
        mDatas = item.datas;
        // mDatas is the same list as item.datas, so the copy of the first entry is appended to the
        // caller's list. With 5 entries it grows to 6, giving three full pairs; a single entry or
        // any even count is left as it is.
        if (size % 2 == 1 && size > 2) {
            mDatas.add(item.datas.get(0));
        }

        // Counts the possibly padded list: 6 entries give ceil(6 / 2f) = 3 pages and 1 entry gives
        // ceil(0.5) = 1. The check below raises 0 to 1.
        page = (int) Math.ceil(panelData.datas.size() / 2f);
        if (page == 0) {
            page = 1;
        }

        indicatorLayout.setPageSize(page);
    }

    @Override
    public void onPreload(int position) {
        setDataLoadState(PRELOAD_STATE_LOAD_SUCCESS, true);
        // The tag is "features." plus the title, or just "features." when the title is null or
        // empty.
        addLoadingState("features." + (TextUtils.isEmpty(panelData.title) ? "" : panelData.title));
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                initFeatureView();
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
        initFeatureView();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onShow() {

    }


    /**
     * Frees the drawables of both image views on every page that has them, then empties the list
     * so initFeatureView can refill it.
     */
    public void releaseAllResource() {
        if (viewList != null) {
            for (int i = 0; i < viewList.size(); i++) {
                View view = viewList.get(i);
                if (view != null) {
                    ImageView imageView1 = (ImageView) view.findViewById(R.id.feature_item_image1);
                    if (imageView1 != null) {
                        Util.releaseImageDrawable(imageView1);
                    }
                    ImageView imageView2 = (ImageView) view.findViewById(R.id.feature_item_image2);
                    if (imageView2 != null) {
                        Util.releaseImageDrawable(imageView2);
                    }
                }

            }
            viewList.clear();
        }
    }

    public void initFeatureView() {
        releaseAllResource();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < page; i++) {
            final View view = inflater.inflate(R.layout.main_page_feature_view_item, null);

            // Page i shows entries i * 2 and i * 2 + 1, so page 2 shows entries 4 and 5.
            final PortalDataFeactureTypeItem data1 = (PortalDataFeactureTypeItem) mDatas.get(i * 2);
            final ImageView imageView1 = (ImageView) view.findViewById(R.id.feature_item_image1);
            // The first image is loaded through a callback so that both success and error hide the
            // feature_layout_background layer. A load error or a missing bitmap shows bg_lg_s
            // instead, and any exception inside either callback is swallowed.
            VolleyImageLoaderUitl.getInstance(getContext()).loadImageForCallback(data1.imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        view.findViewById(R.id.feature_layout_background).setVisibility(View.GONE);
                        imageView1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lg_s));
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    try {
                        view.findViewById(R.id.feature_layout_background).setVisibility(View.GONE);
                        if (response.getBitmap() != null) {
                            imageView1.setImageBitmap(response.getBitmap());
                        } else {
                            imageView1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lg_s));
                        }
                    } catch (Exception e) {
                    }
                }
            });
            imageView1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click writes the secondary key into the shared mStatisticsMap before it
                    // records the stat and opens the detail by id, so the last clicked entry's
                    // name stays in the map.
                    mStatisticsMap.put("secondary", "features." + data1.name);
                    BrivoViaApplication.getInstance().addStat("btn_collection", mStatisticsMap);
                    Util.openFeaturedDetail(getContext(), "" + data1.id, mStatisticsMap);
                }
            });
            // On a last page with no second entry, such as a one-entry list, the page keeps only
            // its first image and the loop ends; the second image view gets no data and no click
            // listener.
            if (i == page - 1 && i * 2 + 1 >= mDatas.size()) {
                viewList.add(view);
                break;
            }
            final PortalDataFeactureTypeItem data2 = (PortalDataFeactureTypeItem) mDatas.get(i * 2 + 1);
            final ImageView imageView2 = (ImageView) view.findViewById(R.id.feature_item_image2);
            imageView2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStatisticsMap.put("secondary", "features." + data2.name);
                    BrivoViaApplication.getInstance().addStat("btn_collection", mStatisticsMap);
                    Util.openFeaturedDetail(getContext(), "" + data2.id, mStatisticsMap);
                }
            });
            // The second image uses the plain load call with bg_lg_s as its fallback, so only the
            // first image's callback hides the background layer.
            VolleyImageLoaderUitl.getInstance(getContext()).load(imageView2, data2.imageUrl, R.drawable.bg_lg_s);
            viewList.add(view);
        }


        // Each rebuild installs a new adapter over the rebuilt page list.
        pager.setAdapter(new SimpleViewPagerAdapter(viewList));
    }

}
