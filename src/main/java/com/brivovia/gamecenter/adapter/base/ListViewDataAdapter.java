package com.brivovia.gamecenter.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list the caller edits through getDataList(). Rows come from holders made by the
 * ViewHolderCreator; a recycled row keeps its holder in its tag.
 */
public class ListViewDataAdapter<T> extends ListAdapterBase<T> {

	private ViewHolderCreator<T> mViewHolderCreator;

	public ListViewDataAdapter(ViewHolderCreator<T> viewHolderCreator) {
		super(new ArrayList<T>());
		mViewHolderCreator = viewHolderCreator;
	}

	public List<T> getDataList() {
		return mList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderBase<T> holder;
		if (convertView == null) {
			holder = mViewHolderCreator.createViewHolder();
			convertView = holder.createView(LayoutInflater.from(parent.getContext()));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderBase<T>) convertView.getTag();
		}
		holder.showData(position, getItem(position));
		return convertView;
	}
}
