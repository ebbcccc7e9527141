package com.brivovia.gamecenter.adapter.base;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Holds the views of one row: createView inflates them once, showData binds an item on every
 * getView.
 */
public abstract class ViewHolderBase<T> {

	public abstract View createView(LayoutInflater inflater);

	public abstract void showData(int position, T data);
}
