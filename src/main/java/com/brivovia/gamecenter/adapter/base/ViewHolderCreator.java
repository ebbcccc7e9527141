package com.brivovia.gamecenter.adapter.base;

/**
 * Makes a new holder for each row view that ListViewDataAdapter creates.
 */
public interface ViewHolderCreator<T> {

	ViewHolderBase<T> createViewHolder();
}
