/*
 * Shows one page of booster apps, taken from the "appinfolist" argument, in a grid. Tapping an app
 * starts the host's fast-start animation for that package and records an open-boost stat.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.GameBoosterAdapter;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;

public class GameBoosterChildFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_booster_child_fragment,
				container, false);
		GridView mGridView = (GridView) view.findViewById(R.id.game_booster_grid);
		// The same final list backs the adapter and the click handler, so a grid position indexes
		// it directly.
		final ArrayList<AppInfo> list = getArguments().getParcelableArrayList("appinfolist");
		mGridView.setAdapter(new GameBoosterAdapter(getActivity(), list));

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Precondition: the host must be an AppManagerActivity, because of the cast below.
				if(isAdded() && getActivity()!= null)
				{
					((AppManagerActivity)getActivity()).getAnimationController().showFastStartAnimation(list.get(position).getPackageName());
					 BrivoViaApplication.getInstance().addStat("btn_open_boost", list.get(position).getAppName(), "", "tab");
				}
			}
		});
		return view;
	}
}
