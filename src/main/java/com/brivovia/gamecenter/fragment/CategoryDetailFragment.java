/*
 * Tab host for one category's detail screen, with a top tab and a new tab that each show a
 * ChildCategoryDetailFragment. It copies the category key and the statistics from its own
 * arguments into each child. On every tab change it records the host activity's current tab and
 * logs a tab statistic.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gpndbooster.R;

public class CategoryDetailFragment extends BaseTabFragment {

	public static final String TYPE_TOP = "top";
	public static final String TYPE_NEW = "new";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((BaseFragmentActivity) getActivity()).lastTab = TYPE_TOP;
		setContentView(R.layout.category_detail_fragment);
	}

	@Override
	public void addChildFragment(int[] viewIds) {
		
		// Child i is bound to viewIds[i], so the layout needs at least two tabs, and getArguments
		// must not be null.
		String[] channels = new String[] { TYPE_TOP, TYPE_NEW };
		for (int i = 0; i < channels.length; i++) {
			Bundle bundle = new Bundle();
			bundle.putString("type", channels[i]);
			bundle.putString("catekey", getArguments().getString("catekey"));
			bundle.putSerializable("statistics", getArguments().getSerializable("statistics"));
			mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getActivity(),
					viewIds[i], ChildCategoryDetailFragment.class, bundle));
		}
	}

	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		super.onCheckedChanged(group, checkedId);
		
		// Ids other than the two radio buttons fall back to top.
		String toTab = TYPE_TOP;
		if (checkedId == R.id.radio_top) {
			toTab = TYPE_TOP;
		} else if (checkedId == R.id.radio_new) {
			toTab = TYPE_NEW;
		}
		
		BaseFragmentActivity fragment = (BaseFragmentActivity) getActivity();
		fragment.currentTab = toTab;
		
		// The statistic uses the previous lastTab, so it has to be sent before lastTab is
		// overwritten.
		BrivoViaApplication.getInstance().addStat("btn_tab", fragment.currentPage, "",
				((BaseFragmentActivity) getActivity()).lastTab);
		((BaseFragmentActivity) getActivity()).lastTab = toTab;
	}

	@Override
	public void refreshData() {
		if(mCurrentFragment != null){
			mCurrentFragment.refreshData();
		}
	}
}
