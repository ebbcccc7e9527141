/*
 * Rows from game_booster_manager_item show each game's icon, loaded by package name, and its name.
 * The adapter is the click listener for every add button. Each bind stores the row's
 * GameBoosterAPP in the button's tag so that onClick knows which game was clicked. After the
 * helper call, onClick notifies so that the rows rebind with the current status.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.base.ListAdapterBase;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gpndbooster.R;

import java.util.List;

/**
 * Games taken out of the booster (status 2). The add button puts a game back; its row then shows
 * the added mark and the button no longer reacts.
 */
public class GameBoosterManagerAdapter extends ListAdapterBase<GameBoosterAPP> implements View.OnClickListener {

	private Context mContext;

	/**
	 * The list is kept by reference; ListAdapterBase reads it directly.
	 */
	public GameBoosterManagerAdapter(List<GameBoosterAPP> appList, Context context) {
		super(appList);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.game_booster_manager_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.add = (ImageView) convertView.findViewById(R.id.add_app);
			// Set once per inflated row; recycling only needs the tag updated.
			holder.add.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GameBoosterAPP app = getItem(position);
		holder.name.setText(app.getAppName());
		AppIconLoader.getInstance(mContext).displayImage(app.getPackageName(), holder.icon);
		// Status 1 means the game is in the booster again.
		boolean added = app.getStatus() == 1;
		holder.add.setImageResource(added ? R.drawable.btn_added : R.drawable.btn_add_selector);
		// onClick also checks the status, which covers a click that arrives before the row is
		// rebound.
		holder.add.setEnabled(!added);
		// Reset on every bind so a recycled button never refers to its previous game.
		holder.add.setTag(app);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		GameBoosterAPP app = (GameBoosterAPP) v.getTag();
		// The tag is set on every bind; the null check guards a click before any bind.
		if (app != null && app.getStatus() != 1) {
			BrivoViaApplication.getInstance().getGameBoosterHelper().addGameBoosterApp(app);
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView add;
	}
}
