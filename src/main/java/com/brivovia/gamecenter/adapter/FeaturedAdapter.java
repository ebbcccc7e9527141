/*
 * Adapter over its own list of Featured. mItemLayoutId chooses the row layout, and isHot chooses
 * which views are looked up and bound. Each row keeps a ViewHolder in its tag. Icons load by URL,
 * with bg_lg_s as the default in hot mode and app_icon_default otherwise.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.gamecenter.adapter.base.ListAdapterBase;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Featured;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Featured collection rows. "Hot" rows show the collection's large image and name; "All" rows show
 * the image as an icon with name, description and game count.
 */
public class FeaturedAdapter extends ListAdapterBase<Featured> {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The layout needs featured_icon and featured_name, plus featured_description and
	 * featured_gamecount when isHot is false, or the setText calls on them throw.
	 */
	private int mItemLayoutId;
	/**
	 * Set once in the constructor, so every row of one adapter uses the same mode.
	 */
	private boolean isHot;

	public FeaturedAdapter(Context context, int itemLayoutId, boolean isHot) {
		super(new ArrayList<Featured>());
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mItemLayoutId = itemLayoutId;
		this.isHot = isHot;
	}

	/**
	 * Copies the items: the caller may pass a subList view of its own list.
	 */
	public void setList(List<Featured> list, boolean clearFirst) {
		// With clearFirst false the items are appended, e.g. 5 rows plus a list of 3 gives 8 rows.
		if (clearFirst) {
			mList.clear();
		}
		mList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mItemLayoutId, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.featured_icon);
			holder.name = (TextView) convertView.findViewById(R.id.featured_name);
			// In hot mode description and gameCount stay null and are never used.
			if (!isHot) {
				holder.description = (TextView) convertView.findViewById(R.id.featured_description);
				holder.gameCount = (TextView) convertView.findViewById(R.id.featured_gamecount);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Featured featured = mList.get(position);
		holder.name.setText(featured.getName());
		VolleyImageLoaderUitl.getInstance(mContext).loadForBitmapForListView(holder.icon,
				featured.getImageUrl(), isHot ? R.drawable.bg_lg_s : R.drawable.app_icon_default);
		if (!isHot) {
			holder.description.setText(featured.getDescription());
			// A count of 12 shows "12 " followed by the games string.
			holder.gameCount.setText(featured.getGamecnt() + " " + mContext.getString(R.string.games));
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView description;
		TextView gameCount;
	}
}
