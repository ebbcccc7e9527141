package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.gamecenter.adapter.base.ListAdapterBase;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.widget.SimpleAppListItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App list rows, each a SimpleAppListItemView. The adapter keeps its own copy of the apps, and
 * hands every row the same display map and statistics map.
 */
public class SimpleAppListAdapter extends ListAdapterBase<App> {

	private Context mContext;
	/**
	 * Never null: rows read keys from it without a null check.
	 */
	private Map<String, Object> mMap = new HashMap<String, Object>();
	/**
	 * The caller's own map, kept by reference since the caller changes it on clicks.
	 */
	private HashMap<String, String> mStatisticsMap;

	public SimpleAppListAdapter(Context context) {
		super(new ArrayList<App>());
		mContext = context;
	}

	public void setStatisticsMap(HashMap<String, String> statisticsMap) {
		mStatisticsMap = statisticsMap;
	}

	public void setMap(Map<String, Object> map) {
		mMap = map;
	}

	/**
	 * Page 1 replaces the rows, later pages are appended.
	 */
	public void setAppList(List<App> list, int page) {
		if (page == 1) {
			mList.clear();
		}
		setAppList(list);
	}

	/**
	 * Appends the apps.
	 */
	public void setAppList(List<App> list) {
		mList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleAppListItemView itemView;
		if (convertView instanceof SimpleAppListItemView) {
			itemView = (SimpleAppListItemView) convertView;
		} else {
			itemView = new SimpleAppListItemView(mContext);
		}
		itemView.setMap(mMap);
		itemView.setStatisticsMap(mStatisticsMap);
		itemView.setApp(getItem(position));
		return itemView;
	}
}
