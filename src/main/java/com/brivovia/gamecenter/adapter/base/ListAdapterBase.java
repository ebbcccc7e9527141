package com.brivovia.gamecenter.adapter.base;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list: a row per item, its position as its id. Subclasses make the rows.
 */
public abstract class ListAdapterBase<T> extends BaseAdapter {

	protected List<T> mList;

	protected ListAdapterBase(List<T> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
