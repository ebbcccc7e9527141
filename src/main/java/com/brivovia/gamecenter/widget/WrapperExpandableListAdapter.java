/*
 * Forwards each BaseExpandableListAdapter call it overrides to one wrapped adapter and keeps no
 * state of its own. Because observers are stored by the wrapped adapter, data changes must be
 * announced there; notifyDataSetChanged called on the wrapper itself reaches no observer.
 */
package com.brivovia.gamecenter.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * The adapter a FloatingGroupExpandableListView takes: it hands every call to the wrapped
 * adapter, observers included, so the wrapped adapter's notifyDataSetChanged reaches the list.
 */
public class WrapperExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Never checked for null; a null here fails at the first forwarded call.
	 */
	private final BaseExpandableListAdapter mAdapter;

	public WrapperExpandableListAdapter(BaseExpandableListAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter.registerDataSetObserver(observer);
	}

	/**
	 * Must go the same way as register: DataSetObservable throws IllegalStateException for an
	 * observer it never registered.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getGroupCount() {
		return mAdapter.getGroupCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mAdapter.getChildrenCount(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mAdapter.getGroup(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mAdapter.getChild(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return mAdapter.getGroupId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return mAdapter.getChildId(groupPosition, childPosition);
	}

	/**
	 * Matches getGroupId and getChildId, which also come from the wrapped adapter, so the ids the
	 * list compares are the ones this promises to be stable.
	 */
	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		return mAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		return mAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return mAdapter.isChildSelectable(groupPosition, childPosition);
	}

	/**
	 * Type counts and types are forwarded together, so every type a view is filed under lies
	 * within the count the list sized its recycler for.
	 */
	@Override
	public int getGroupTypeCount() {
		return mAdapter.getGroupTypeCount();
	}

	@Override
	public int getGroupType(int groupPosition) {
		return mAdapter.getGroupType(groupPosition);
	}

	@Override
	public int getChildTypeCount() {
		return mAdapter.getChildTypeCount();
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return mAdapter.getChildType(groupPosition, childPosition);
	}
}
