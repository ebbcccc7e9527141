/*
 * Shows two swipeable pages, other players' games at index 0 and hot games at index 1, with a pair
 * of radio buttons kept in step with the pager. Checking or unchecking the other-playing button
 * moves the pager and logs usage stats through the application singleton. A swipe sets the
 * buttons' checked states, which sends control back through that same listener.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.brivovia.gamecenter.adapter.SimplePagerAdapter;
import com.brivovia.gamecenter.fragment.HotGamesFragment;
import com.brivovia.gamecenter.fragment.OtherPlayingFragment;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.BrivoViaViewPager;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;

public class HotAndOthersPlayingGamesActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener{
	
	private BrivoViaViewPager mViewPager;
	private RadioButton btnOtherPlaying, btnHotGame;
	private SimplePagerAdapter mAdapter;
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildBackClick();
		// These tab fields come from the base activity; lastTab starts as "op" because the pager
		// opens on page 0, so the first logged tab change records the other-playing tab as the one
		// left.
		currentPage = "hotgames";
		lastTab = "op";

		// The layout must be set before init, which looks up the pager and buttons in it.
		setContentView(R.layout.hot_other_layout);
		
		init();
		initListener();
		
	}

	private void init(){
		mViewPager = (BrivoViaViewPager) findViewById(R.id.view_pager);
		btnOtherPlaying = (RadioButton) findViewById(R.id.btnOtherPlaying);
		btnHotGame = (RadioButton) findViewById(R.id.btnHotGame);
		setBackActionBar();
		
		mFragments.add(new OtherPlayingFragment());
		mFragments.add(new HotGamesFragment());
		
		mAdapter = new SimplePagerAdapter(getSupportFragmentManager(), mFragments);		
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setOnPageChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// The fragment list is emptied before the base class finishes tearing down.
		mFragments.clear();
		super.onDestroy();
	}
	
	private void initListener(){
		btnOtherPlaying.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only this button has a listener, so any uncheck of it is taken as choosing page
				// 1 with tab code "hg".
				if (isChecked) {
					currentTab = "op";
					mViewPager.setCurrentItem(0);
				} else {
					mViewPager.setCurrentItem(1);
					currentTab = "hg";
				}
				
				// Each change logs the new tab with the previous one. lastTab is updated only
				// after logging, so the next change reports this tab as the one left.
				BrivoViaApplication.getInstance().addStat("btn_tab",currentTab ,"",lastTab);
				BrivoViaApplication.getInstance().addStat("btn_collection", "boostrecom_"+currentTab,"","");
				BrivoViaApplication.getInstance().addStatOnlyAction("btn_boost_"+currentTab);
				lastTab = currentTab;
				
			}
		});
	}
	
	@Override
	public void refreshData() {
	     
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		// Position 0 maps to other-playing and any other position to hot games. Setting the
		// checked state fires the listener above, which sets the pager to the page already shown
		// and logs the stats, so swipes are recorded as tab changes too.
		if (position == 0) {
			btnOtherPlaying.setChecked(true);
			btnHotGame.setChecked(false);
		} else {
			btnOtherPlaying.setChecked(false);
			btnHotGame.setChecked(true);
		}
	}
	
	@Override
	protected void onBackClick() {
		super.onBackClick();
		Util.openMainActivity(this, "booster");
		finish();
	}
	
	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
	}
}
