/*
 * Hosts a FeaturedDetailsFragment under the back-style action bar and handles back itself:
 * setChildBackClick stops the base onBackClick from finishing, so this override records the
 * statistic, opens the main activity with the "popup" label when isMainActivityStart is false, and
 * then finishes.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;

import com.brivovia.gamecenter.fragment.FeaturedDetailsFragment;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

public class FeatureDetailsActivity extends BaseFragmentActivity {
	private FeaturedDetailsFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        currentPage = "featureddetail";
        setChildBackClick();
		setContentView(R.layout.feature_details);
		setBackActionBar();
		fragment = new FeaturedDetailsFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
		
	}
	@Override
	public void refreshData() {
		if (fragment != null) {
			fragment.refreshData();
		}
	}
	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
	}
	@Override
	protected void onBackClick() {
		super.onBackClick();
		if (!BrivoViaApplication.getInstance().isMainActivityStart) {
    		Util.openMainActivity(this , "popup");
    	}
		finish();
	}
}
