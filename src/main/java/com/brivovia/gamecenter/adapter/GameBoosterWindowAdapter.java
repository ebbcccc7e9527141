package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gpndbooster.R;

import java.util.List;

/**
 * Grid of the desktop booster window: one cell per booster game plus an add cell at the end. In
 * edit mode every game cell shows a delete badge that takes the game out of the booster.
 */
public class GameBoosterWindowAdapter extends BaseAdapter implements View.OnClickListener {

	private static final int TYPE_APP = 0;
	private static final int TYPE_ADD = 1;

	/**
	 * The helper's own list, which the activity also indexes by click position, so it is kept, not
	 * copied.
	 */
	private List<GameBoosterAPP> mAppList;
	private Context mContext;
	private boolean isEdit;

	public GameBoosterWindowAdapter(List<GameBoosterAPP> appList, Context context) {
		mAppList = appList;
		mContext = context;
	}

	public void setAppList(List<GameBoosterAPP> appList) {
		mAppList = appList;
	}

	public void setAppEdit(boolean edit) {
		if (isEdit != edit) {
			isEdit = edit;
			notifyDataSetChanged();
		}
	}

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * The games plus the add cell, which is always the last position.
	 */
	@Override
	public int getCount() {
		return mAppList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < mAppList.size() ? mAppList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < mAppList.size() ? TYPE_APP : TYPE_ADD;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.game_booster_window_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.delete = (ImageView) convertView.findViewById(R.id.app_delete);
			holder.delete.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (getItemViewType(position) == TYPE_ADD) {
			holder.icon.setImageResource(R.drawable.btn_window_app_add_selector);
			holder.name.setText("");
			holder.delete.setVisibility(View.GONE);
		} else {
			GameBoosterAPP app = mAppList.get(position);
			holder.name.setText(app.getAppName());
			AppIconLoader.getInstance(mContext).displayImage(app.getPackageName(), holder.icon);
			holder.delete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			holder.delete.setTag(app);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		GameBoosterAPP app = (GameBoosterAPP) v.getTag();
		if (app != null) {
			// The helper removes the game from the shared list at once; its broadcast refreshes
			// the window later.
			BrivoViaApplication.getInstance().getGameBoosterHelper().removeGameBoosterApp(app);
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView delete;
	}
}
