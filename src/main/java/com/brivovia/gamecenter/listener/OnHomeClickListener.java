package com.brivovia.gamecenter.listener;

/**
 * Told when the action-bar home logo is tapped, so the current page can scroll back to its top.
 */
public interface OnHomeClickListener {

	void onHomeClick();
}
