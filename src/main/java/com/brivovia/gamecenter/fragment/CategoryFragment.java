/*
 * Tab host for the main category screen, hosted by MainActivity. Each tab gets one
 * ChildCategoryFragment that receives its tab index as an int type, and tab changes are recorded
 * on the activity and logged as a statistic.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gpndbooster.R;

public class CategoryFragment extends BaseTabFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_fragment_view);
    }

    @Override
    public void addChildFragment(int[] viewIds) {
        for (int i = 0; i < viewIds.length; i++) {
            Bundle bundle = new Bundle();
            // The type argument is the tab position, so the child behind the second tab gets 1.
            bundle.putInt("type", i);
            mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getActivity(), viewIds[i], ChildCategoryFragment.class,
                    bundle));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        super.onCheckedChanged(group, checkedId);

        MainActivity fragment = (MainActivity) getActivity();

        // An unmatched id leaves currentTab as it was before the statistic is sent.
        if (checkedId == R.id.radio_category) {
            fragment.currentTab = "category.cg";
        } else if (checkedId == R.id.radio_mustplay) {
            fragment.currentTab = "category.mp";
        }
        // The statistic pairs the new tab with the previous lastTab, which is then moved forward.
        BrivoViaApplication.getInstance().addStat("btn_tab", fragment.currentTab, "",
                fragment.lastTab);
        fragment.lastTab = fragment.currentTab;
    }

    @Override
    public void refreshData() {
        LogUtils.i("refreshData");
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshData();
        }
    }

}
