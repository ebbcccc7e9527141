/*
 * Shows a dialog with one add-to-desktop button: a caller registers an ItemClickListener, and a
 * tap on that button passes the clicked view to the listener and then closes the dialog.
 */
package com.brivovia.gamecenter.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.brivovia.gpndbooster.R;

public class AddToDesktopAlterDialog extends Dialog implements View.OnClickListener {

	
	ItemClickListener mItemClickLis = null;
	
	public AddToDesktopAlterDialog(Context context) {
		super(context, R.style.AutoCancleAlterStyle);
		init();
	}
	
	
	/**
	 * The content view has to be set first, because findViewById only finds the button once the
	 * layout is inflated.
	 */
	private void init() {
		setContentView(R.layout.add_to_desktop_dialog_layout);
		findViewById(R.id.addToDeskTopBtn).setOnClickListener(this);
		
	}
	

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.addToDeskTopBtn:
			mItemClickLis.onItemClick(v);
			dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * Set this before the button can be tapped, because onClick calls the listener without a null
	 * check.
	 */
	public void setItemClickListener(ItemClickListener listener) {
		mItemClickLis = listener;
	}

	
	public static interface ItemClickListener {

		void onItemClick(View v);
	}
	
}
