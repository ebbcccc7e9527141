/*
 * Confirm/cancel dialog whose button labels come from a string array: entry 0 labels confirm,
 * entry 1 labels cancel, and missing entries hide the matching buttons. A tap on a button reports
 * index 0 (confirm) or 1 (cancel) to the optional ItemClickListener and then closes the dialog.
 * setTitle, setNoTitle, setMsg and addMorePadding change the inflated layout after construction.
 */
package com.brivovia.gamecenter.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivovia.gpndbooster.R;

public class AutoCancleAlterDialog extends Dialog implements View.OnClickListener {

	
	ItemClickListener mItemClickLis = null;
	
	public AutoCancleAlterDialog(Context context, String[] btnTxts) {
		super(context, R.style.AutoCancleAlterStyle);
		init(btnTxts);
	}
	
	
	private void init(String[] txts) {
		setContentView(R.layout.auto_cacle_alter_dialog);

		TextView tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);

		// Example: {"OK"} shows only confirm and hides the divider and cancel. A null or empty
		// array hides both buttons.
		if (txts != null && txts.length > 0) {
			tv_confirm.setText(txts[0]);

			if (txts.length > 1) {
				tv_cancel.setText(txts[1]);
			} else {
				findViewById(R.id.imgV_line).setVisibility(View.GONE);
				tv_cancel.setVisibility(View.GONE);
			}

		} else {
			tv_confirm.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
		}

		tv_confirm.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		// The content area is clickable but matches no case in onClick. Taps on it are consumed
		// there and never reach onTouchEvent, which would close the dialog.
		findViewById(R.id.layout_content).setOnClickListener(this);

		
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A Dialog only gets touches that no view consumed, such as those outside the clickable
		// content, so those touches close it.
		dismiss();
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tv_cancel:
			if (mItemClickLis != null) {
				mItemClickLis.onItemClick(v, 1);
			}

			dismiss();
			break;

		case R.id.tv_confirm:
			if (mItemClickLis != null) {
				mItemClickLis.onItemClick(v, 0);
			}

			dismiss();
			break;
		default:
			break;
		}

	}

	public void setItemClickListener(ItemClickListener listener) {
		mItemClickLis = listener;
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView tv_titile = (TextView) findViewById(R.id.tv_titile);
		tv_titile.setText(title);
	}

	public void setNoTitle() {
		findViewById(R.id.layout_title).setVisibility(View.GONE);
		findViewById(R.id.layout_title_line).setVisibility(View.GONE);
	}

	public void setMsg(CharSequence msg) {
		TextView tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_msg.setText(msg);
	}
	
	public void addMorePadding(int left, int top, int right, int bottom) {
		findViewById(R.id.tv_msg).setPadding(left, top, right, bottom);
	}

	/**
	 * Unlike init, a null or empty array leaves both buttons as they are. A cancel button hidden
	 * earlier is not shown again here.
	 */
	public void setButtonTxt(String[] btnTxts) {
		TextView tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);

		if (btnTxts != null && btnTxts.length > 0) {
			tv_confirm.setText(btnTxts[0]);

			if (btnTxts.length > 1) {
				tv_cancel.setText(btnTxts[1]);

			} else {
				findViewById(R.id.imgV_line).setVisibility(View.GONE);

				tv_cancel.setVisibility(View.GONE);

			}
		}

	}

	public static interface ItemClickListener {

		void onItemClick(View v, int index);
	}
}
