/*
 * Tab host for three ranking lists, New, Top and Weekly, each a ChildRankFragment that gets its
 * type through a "type" argument. One merged request made in onCreate returns all three lists at
 * once. The callback caches the lists with their versions, code and page, and loadCurrentChildData
 * pushes the matching list into whichever child is shown. The response and a tab switch can come
 * in either order, so both onGetRankMergeAppList and onCheckedChanged call loadCurrentChildData,
 * which does nothing until the data has arrived.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;

public class RankFragment extends BaseTabFragment implements Api.OnGetRankMergeAppListCallback {

    /**
     * These strings are passed as each child's "type" argument and are later compared with the
     * child's mType to pick its list.
     */
    public final String TYPE_NEW = "New";
    public final String TYPE_TOP = "Top";
    public final String TYPE_WEEKLY = "Weekly";

    /**
     * Empty placeholders until onGetRankMergeAppList replaces them with the response lists.
     */
    public List<App> newApplist = new ArrayList<App>();
    public List<App> topApplist = new ArrayList<App>();
    public List<App> weeklyApplist = new ArrayList<App>();
    public String newVer;
    public String topVer;
    public String weeklyVer;
    /**
     * Becomes true when the merged response arrives; until then loadCurrentChildData is a no-op.
     */
    public boolean isLoadData;
    public int code;
    public int page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank_fragment_view);
        check(1);
        loadData();
    }

    @Override
    public void addChildFragment(int[] viewId) {
        // types[i] is paired with viewId[i], so viewId must list the tab containers in the same
        // New, Top, Weekly order.
        String[] types = new String[] {
                TYPE_NEW, TYPE_TOP, TYPE_WEEKLY
        };
        for (int i = 0; i < types.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("type", types[i]);
            mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getActivity(), viewId[i],
                    ChildRankFragment.class, bundle));
        }
    }

    private void loadData() {
        // A local client with this fragment registered as callback before the request is sent.
        Api mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
        mApi.setOnGetRankMergeAppListCallback(this);
        mApi.getRankMergeApplist(getActivity());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        super.onCheckedChanged(group, checkedId);
        if (getActivity() != null) {
            String tab = "";
            MainActivity activity = (MainActivity) getActivity();
            // Maps the checked radio id to a tab name; any other id leaves tab empty and gives
            // "rank.".
            if (checkedId == R.id.radio_new) {
                tab = "new";
            } else if (checkedId == R.id.radio_top) {
                tab = "top";
            } else if (checkedId == R.id.radio_weekly) {
                tab = "weekly";
            }
            activity.currentTab = "rank." + tab;

            // Logs the switch with the previous tab, then the collection stat. lastTab is updated
            // afterwards so the next switch reports this tab as the previous one.
            BrivoViaApplication.getInstance().addStat(
                    "btn_tab", activity.currentTab, "", activity.lastTab);
            BrivoViaApplication.getInstance().addStat(
                    "btn_collection", "rank", "", tab);
            activity.lastTab = activity.currentTab;

            loadCurrentChildData();
        }
    }

    private void loadCurrentChildData() {
        // Acts only after the response and only on an attached ChildRankFragment. The same code
        // and page go to every type.
        if (isLoadData && mCurrentFragment != null &&
                mCurrentFragment instanceof ChildRankFragment) {
            ChildRankFragment fragment = (ChildRankFragment) mCurrentFragment;
            if (fragment.isAdded()) {
                String type = fragment.mType;
                // A type matching none of the three constants loads nothing.
                if (type.equals(TYPE_NEW)) {
                    fragment.loadFirstData(code, newApplist, page, newVer);
                } else if (type.equals(TYPE_TOP)) {
                    fragment.loadFirstData(code, topApplist, page, topVer);
                } else if (type.equals(TYPE_WEEKLY)) {
                    fragment.loadFirstData(code, weeklyApplist, page, weeklyVer);
                }
            }
        }
    }

    @Override
    public void refreshData() {
        LogUtils.i("refreshData");
        if (mCurrentFragment != null) {
            // Only the visible child refreshes; the cached merged lists are left as they are.
            mCurrentFragment.refreshData();
        }
    }

    @Override
    public void onGetRankMergeAppList(int code, int page, List<App> newApplist,
            List<App> topApplist, List<App> weeklyApplist,
            String newVer, String topVer, String weeklyVer) {
        // Everything is cached first so that tabs selected later can be filled from these fields
        // without a new request.
        isLoadData = true;
        this.newApplist = newApplist;
        this.topApplist = topApplist;
        this.weeklyApplist = weeklyApplist;
        this.newVer = newVer;
        this.topVer = topVer;
        this.weeklyVer = weeklyVer;
        this.code = code;
        this.page = page;
        loadCurrentChildData();
    }
}
