package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.gamecenter.adapter.base.ListAdapterBase;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gpndbooster.R;

import java.util.List;

/**
 * One page of the booster grid: a cell per app with its icon and label. Cells match the list one
 * to one, so the fragment indexes the list by click position.
 */
public class GameBoosterAdapter extends ListAdapterBase<AppInfo> {

	private Context mContext;

	public GameBoosterAdapter(Context context, List<AppInfo> appList) {
		super(appList);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.game_booster_grid_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppInfo appInfo = getItem(position);
		holder.name.setText(appInfo.getAppName());
		AppIconLoader.getInstance(mContext).displayImage(appInfo.getPackageName(), holder.icon);
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
