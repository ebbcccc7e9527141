package com.brivovia.gamecenter.listener;

import android.view.View;

/**
 * Told when a button inside an expandable list row is tapped. v is the button, so v.getId() tells
 * which one.
 */
public interface OnItemButtonClickListener {

	void OnItemButtonClick(View v, int groupPosition, int childPosition);
}
