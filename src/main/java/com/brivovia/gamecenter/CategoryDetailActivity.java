/*
 * Shows one category's details: after the base shell is set up, it adds a CategoryDetailFragment
 * whose arguments carry the category key and statistics from the launching intent, and it adds the
 * game center menu item.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;

import com.brivovia.gamecenter.fragment.CategoryDetailFragment;
import com.brivovia.gpndbooster.R;

public class CategoryDetailActivity extends BaseFragmentActivity {
	private CategoryDetailFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPage = "categorydetail";
		setContentView(R.layout.category_detail_layout);
		setBackActionBar();        
        fragment = new CategoryDetailFragment();
        Bundle bundle = new Bundle();
        // The intent's "catkey" extra is passed on to the fragment under the key "catekey".
        bundle.putString("catekey", getIntent().getStringExtra("catkey"));
        bundle.putSerializable("statistics", getIntent().getSerializableExtra("statistics"));
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.category_detail_root, fragment).commitAllowingStateLoss();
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
}
