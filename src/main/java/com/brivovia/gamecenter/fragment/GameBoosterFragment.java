/*
 * Shows the user's booster games as ViewPager pages of twelve with a row of dot indicators, or a
 * "no game" text whose link opens GameBoosterManagerActivity when the list is empty. A receiver
 * registered in onCreate rebuilds the pages whenever a "gamebooster_changed" broadcast arrives,
 * and onDestroy unregisters it. A featured-details request for a fixed column fetches only its
 * name, which the bottom button uses as the title for stats and for opening that column's detail
 * screen.
 */
package com.brivovia.gamecenter.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brivovia.gamecenter.GameBoosterManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimplePagerAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.HyperlinkTextView;
import com.brivovia.gamecenter.widget.BrivoViaViewPager;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameBoosterFragment extends Fragment implements
		Api.OnGetFeatureDeatialsCallback {

	/**
	 * Column id of the bottom button's featured list: onCreateView requests it, and the callback
	 * matches responses against it.
	 */
	private final static String BUTTOM_COLMID = "featured-games.launch";

	private ProgressBar mProgressBar;
	private LinearLayout mPointLayout;
	private BrivoViaViewPager mViewPager;
	private int lastSelect;
	private HyperlinkTextView noAppText;
	private final int PAGE_SIZE = 12;
	private SimplePagerAdapter mAdapter;
	/**
	 * Null until the details response arrives; a click before then sends null in the stats and the
	 * map.
	 */
	private String buttomFeaturedTitle;

	private Api mApi;
	
	private String ACTION = "gamebooster_changed";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerMyReceiver();
        mApi  = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetFeatureDeatialsCallback(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_booster_fragment, container,
				false);
		mViewPager = (BrivoViaViewPager) view.findViewById(R.id.viewpager);
		noAppText = (HyperlinkTextView) view.findViewById(R.id.nogame_text);
		String noAppTextStr = noAppText.getText().toString();
		// The link covers the text from the first "add" to the end.
		noAppText
				.setHyperlinkText(noAppTextStr, noAppTextStr.indexOf("add")
						, noAppTextStr.length())
				.setColor(getResources().getColor(R.color.dark_red))
				.showUnderline(false);
		noAppText
				.setOnHyperlinkClickListener(new HyperlinkTextView.OnHyperlinkClickListener() {

					@Override
					public void OnHyperlinkClick() {
						BrivoViaApplication.getInstance().addStat("btn_gb_add","","","tab");
						
						Intent i = new Intent(getActivity(),
								GameBoosterManagerActivity.class);
						// Started with FLAG_ACTIVITY_NEW_TASK.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				});

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Moves the red dot to the selected page.
				selectPoint(position);

			}
		});

		mPointLayout = (LinearLayout) view.findViewById(R.id.point_layout);
		view.findViewById(R.id.bottom_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BrivoViaApplication.getInstance().addStat("btn_collection","boost",
								buttomFeaturedTitle, "tab");
						BrivoViaApplication.getInstance().addStat("btn_boost_recom",
								buttomFeaturedTitle,
								"", "tab");

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("primary", buttomFeaturedTitle);

						Util.openFeaturedDetail(getActivity(), BUTTOM_COLMID,
								map);
					}
				});

		// Pages are built at once from the helper's stored list; the network request below affects
		// only the button title.
		loadContent();
		
		// Page 0 and size 0 are sent because only the column name from the response is used.
		mApi.getFeatureDetails(getActivity(), 0, 0, BUTTOM_COLMID,"");

		return view;
	}

	
	private void resetPointLayout(int lenth) {
		if (!isAdded() || getActivity() == null) {
			return;
		}
		if (mPointLayout == null) {
			return;
		}
		mPointLayout.removeAllViews();
		// Reset to 0 to match dot 0, which is drawn red below.
		lastSelect = 0;
		int pointSize = getResources().getDimensionPixelSize(
				R.dimen.banner_point);
		for (int i = 0; i < lenth; i++) {
			ImageView image = new ImageView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					pointSize, pointSize);
			// setBackground exists only from API 16 (Jelly Bean); older versions use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				if (i == 0) {
					image.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.point_red));
				} else {
					image.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.point_gray));
				}
			} else {
				if (i == 0) {
					image.setBackground(getResources().getDrawable(
							R.drawable.point_red));
				} else {
					image.setBackground(getResources().getDrawable(
							R.drawable.point_gray));
				}
			}

			// Each dot except the last gets a right margin equal to the dot size, so the gaps
			// match the dots.
			if (i < lenth - 1) {
				params.setMargins(0, 0, pointSize, 0);
			}
			image.setLayoutParams(params);
			mPointLayout.addView(image);
		}
	}

	private void selectPoint(int current) {
		if (!isAdded()) {
			return;
		}
		if (mPointLayout == null) {
			return;
		}
		// Only the previously selected dot and the new one are repainted; this relies on
		// lastSelect being a valid child index.
		mPointLayout.getChildAt(lastSelect).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.point_gray));
		mPointLayout.getChildAt(current).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.point_red));
		lastSelect = current;
	}

	private void loadContent() {
		BrivoViaApplication instance = BrivoViaApplication.getInstance();
		List<GameBoosterAPP> mAppLists = instance.getGameBoosterHelper()
				.getGameBoosterAppList();
		setupViews(mAppLists);
	}

	private void setupViews(List<GameBoosterAPP> appList) {
		// The progress bar is hidden before the attachment check, so it also disappears when setup
		// is skipped.
		mProgressBar.setVisibility(View.GONE);
		if (!isAdded() || getActivity() == null) {
			return;
		}
		ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
		if (appList != null && appList.size() > 0) {
			int total = 0;
			// Ceiling division: 25 apps give 25 / 12 = 2 with remainder 1, so 3 pages holding
			// items 0–11, 12–23 and 24.
			if (appList.size() % PAGE_SIZE == 0) {
				total = appList.size() / PAGE_SIZE;
			} else {
				total = appList.size() / PAGE_SIZE + 1;
			}

			for (int i = 0; i < total; i++) {
				List<GameBoosterAPP> list;
				if (i == total - 1) {
					list = appList.subList(i * PAGE_SIZE, appList.size());
				} else {
					list = appList.subList(i * PAGE_SIZE, (i * PAGE_SIZE)
							+ PAGE_SIZE);
				}
				ArrayList<GameBoosterAPP> tempList = new ArrayList<GameBoosterAPP>();
				// Copied into a new ArrayList because putParcelableArrayList needs an ArrayList,
				// and subList is only a view of appList.
				tempList.addAll(list);
				GameBoosterChildFragment fragment = new GameBoosterChildFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("appinfolist", tempList);
				fragment.setArguments(bundle);

				mFragmentList.add(fragment);
			}
			// The adapter is created once; later reloads replace its fragments instead.
			if (mAdapter == null) {
				mAdapter = new SimplePagerAdapter(getChildFragmentManager(),
						mFragmentList);
				mViewPager.setAdapter(mAdapter);
			} else {
				mAdapter.setFragments(mFragmentList);
			}
			// One dot per page, rebuilt on every reload.
			resetPointLayout(total);

			noAppText.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
		} else {
			// A null or empty list shows the text and hides the pager.
			noAppText.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.GONE);
		}
	}
	private void registerMyReceiver(){
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(ACTION);
		getActivity().registerReceiver(mReceiver, localIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		if (mApi != null) {
			mApi.unregisterOnGetFeatureDeatialsCallback(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}
	

	@Override
	public void onGetFeatureDeatials(int code, List<App> list, int page,
			int totalCount, String ver, String img, String desc, String name,
			String colmid) {
		// Responses for other columns are ignored; only this column's name is kept.
		if (colmid.equals(BUTTOM_COLMID)) {
			buttomFeaturedTitle = name;
		}
	}
	
	private MyReceiver mReceiver = new MyReceiver();
	
	private class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "gamebooster_changed" action triggers a rebuild from the helper's current
			// list.
			if(intent.getAction().equals(ACTION)){
				loadContent();
			}
		}
	}
}
