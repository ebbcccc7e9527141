/*
 * Collects free-text feedback and an optional email, and sends them to the server through Api off
 * the main thread. The submit button is enabled only while the content field has text, checked on
 * every edit of either field. Before sending, the email falls back to the device account when left
 * blank, is format-checked when non-empty, and network availability is checked. After the send
 * thread starts, a tip dialog appears whose OK button closes the activity.
 */
package com.brivovia.gamecenter;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.util.DialogUtil;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AutoCancleAlterDialog;
import com.brivovia.gpndbooster.R;

public class FeedbackActivity extends BaseFragmentActivity implements TextWatcher {
	private EditText contentInput;

	private EditText emailInput;

	private TextView contentHint,	emailHint;

	private Button submitBtn;

	private Api mApi;

	private AutoCancleAlterDialog mTipDialog;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentPage = "feedback";
		lastTab = "top";

		setContentView(R.layout.feedback_layout);
		setNoMenuActionbar();
		initView();

		mApi = new Api(this, BrivoViaApplication.getInstance().getCustomUA());
	}

	private void initView() {
		contentHint = (TextView) findViewById(R.id.feedback_content_hint);
		emailHint = (TextView) findViewById(R.id.feedback_email_hint);
		contentInput = (EditText) findViewById(R.id.feedback_content);
		emailInput = (EditText) findViewById(R.id.feedback_email);
		submitBtn = (Button) findViewById(R.id.feedback_submit_btn);

		contentInput.addTextChangedListener(this);
		emailInput.addTextChangedListener(this);

		// Below this SDK level no focus listeners are attached, so the hint views keep whatever
		// visibility the layout gives them.
		if (Build.VERSION.SDK_INT > 11) {
			contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The hint appears only when the field loses focus while empty; leaving a
					// non-empty field does not change the hint's visibility.
					if (!contentInput.isFocused()) {
						String content = contentInput.getText().toString();
						if (TextUtils.isEmpty(content)) {
							contentHint.setVisibility(View.VISIBLE);
						}
					} else
						contentHint.setVisibility(View.GONE);
				}
			});
			emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!emailInput.isFocused()) {
						String email = emailInput.getText().toString();
						if (TextUtils.isEmpty(email)) {
							emailHint.setVisibility(View.VISIBLE);
						}
					} else
						emailHint.setVisibility(View.GONE);
				}
			});
		}

		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitFeedback();
			}
		});
		// The button starts disabled; afterTextChanged enables it once the content field holds
		// text.
		submitBtn.setEnabled(false);
		submitBtn.setBackgroundResource(R.drawable.red_round_conner_bg_press);
	}

	@Override
	public void refreshData() {
	}

	@Override
	public void addChildMenuItem() {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		String content = contentInput.getText().toString();
		if (!TextUtils.isEmpty(content)) {
			submitBtn.setEnabled(true);
			submitBtn.setBackgroundResource(R.drawable.btn_red);
		} else {
			submitBtn.setEnabled(false);
			submitBtn.setBackgroundResource(R.drawable.red_round_conner_bg_press);
		}
	}

	/**
	 * 提交反馈到服务器
	 */
	private void submitFeedback() {
		String content = null;
		if (contentInput.getText() == null) {
			content = "";
		} else {
			// The text is trimmed first and then every "&" is removed, so " a&b " becomes "ab".
			content = contentInput.getText().toString().trim().replace("&", "");
		}
		Log.i("Content", content);
		if (!TextUtils.isEmpty(content)) {
			String email = null;

			// A blank email field falls back to the device account. If that is also empty or null,
			// the format check below is skipped and the empty value is sent.
			if (TextUtils.isEmpty(emailInput.getText().toString().trim())) {
				email = Util.getAndroidAccount(getApplicationContext());
			} else {
				email = emailInput.getText().toString().trim();
			}
			if (!TextUtils.isEmpty(email) && !Util.isLegalEmail(email)) {
				Toast.makeText(getApplicationContext(), getText(R.string.email_wrong), Toast.LENGTH_LONG)
						.show();
				return;
			}

			if (NetworkUtil.getNetworkState(this) == NetworkState.UNAVAILABLE) {
				Util.showToast(this, R.string.network_unavailable_notice_click);
				return;
			}

			// The try only covers creating and starting the thread; an exception thrown inside
			// run() is not caught here.
			try {
			    final String finalContent = content;
			    final String finalEmail = email;
			    new Thread(new Runnable() {			    	
					@Override
					public void run() {
						mApi.submitFeedback(getApplicationContext(), finalContent, 1, finalEmail);
					}
				}).start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The stat is recorded and the dialog shown right after the thread starts, without
			// waiting for the request's result.
			BrivoViaApplication.getInstance().addStat("btn_submit_fb", "", "", "");

			showTipDialog();
		}
	}
	
	/**
	 * 点击信息提交按钮后显示弹层
	 */
	private void showTipDialog(){
		// The click listener dismisses through this field, so it must hold the dialog created here
		// when OK is pressed.
		mTipDialog = null;
		mTipDialog = DialogUtil.createDialog(this, "",
			getResources().getString(R.string.feedback_tips),
			new String[]{"OK"}, 
			new AutoCancleAlterDialog.ItemClickListener() {
				
				@Override
				public void onItemClick(View view, int which) {
					mTipDialog.dismiss();
					mTipDialog = null;
					FeedbackActivity.this.finish();
				}
			});
	}
}
