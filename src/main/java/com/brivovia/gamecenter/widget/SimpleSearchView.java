package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gpndbooster.R;

import java.lang.reflect.Method;

/**
 * A search field with a clear button and a submit button that passes the
 * entered query to an {@link OnQueryTextListener}.
 */
public class SimpleSearchView extends LinearLayout implements View.OnClickListener,
		TextView.OnEditorActionListener, TextWatcher {



	private OnQueryTextListener mOnQueryTextListener;

	private ImageView mSearchCloseBtn;
	private EditText mSearchSrcText;
	private int mMaxWidth;

	/**
	 * Callbacks for changes to the query text.
	 */
	public interface OnQueryTextListener {

		/**
		 * type is 0 from the go button or keyboard action, 1 when the hint is submitted, and 2
		 * from setQuery with submit.
		 */
		void onQueryTextSubmit(String query, int type);

		void onTextAfterTextChanged();
	}

	public SimpleSearchView(Context context) {
		this(context, null);
	}

	public SimpleSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.simple_search_view,
				this, true);

		mSearchSrcText = (EditText) findViewById(R.id.search_src_text);
		mSearchSrcText.setOnEditorActionListener(this);
		mSearchSrcText.addTextChangedListener(this);

		mSearchCloseBtn = (ImageView) findViewById(R.id.search_close_btn);
		mSearchCloseBtn.setOnClickListener(this);

		findViewById(R.id.search_go_btn).setOnClickListener(this);
	}



	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryTextListener = listener;
	}

	public void setQuery(CharSequence query, boolean submit) {
		mSearchSrcText.setText(query);
		if (query != null) {
			// Puts the cursor after the new text.
			mSearchSrcText.setSelection(mSearchSrcText.length());
		}
		// If the query is not empty and submit is requested, submit the query
		if (submit && !TextUtils.isEmpty(query)) {
			// Submission reads the field, so the text has to be set first.
			onSubmitQuery(2);
		}
	}

	/**
	 * Submits the entered text, or the hint when the text is empty.
	 */
	private void onSubmitQuery(int type) {
		CharSequence query = mSearchSrcText.getText();
		// Text that is only whitespace counts as empty.
		if (query != null && TextUtils.getTrimmedLength(query) > 0) {
			if (mOnQueryTextListener != null) {
				mOnQueryTextListener.onQueryTextSubmit(query.toString(), type);
			}
		} else {
			// Falls back to the hint and always reports type 1, whatever type was passed in. A
			// hint is expected to be set whenever the field may be blank.
			query = mSearchSrcText.getHint();
			BrivoViaApplication.getInstance().addStat("btn_click_search_key`1``" + query);
			if (mOnQueryTextListener != null) {
				mOnQueryTextListener.onQueryTextSubmit(query.toString(), 1);
			}
		}
	}

	/**
	 * Returns the query string currently in the text field.
	 * 
	 * @return the query string
	 */
	public CharSequence getQuery() {
		return mSearchSrcText.getText();
	}

	/**
	 * Sets a hint to be shown to the user in the empty search text field.
	 * 
	 * @param resid
	 *            string resource of the hint
	 */
	public void setQueryHint(int resid) {
		mSearchSrcText.setHint(resid);
	}

	/**
	 * Sets a hint to be shown to the user in the empty search text field.
	 * 
	 * @param hint
	 *            A string hint to display in the input field.
	 */
	public void setQueryHint(CharSequence hint) {
		mSearchSrcText.setHint(hint);
	}

	public EditText getSearchSrcText() {
		return mSearchSrcText;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.search_close_btn) {
			onCloseClicked();
		} else if (id == R.id.search_go_btn) {
			onSubmitQuery(0);
			// This statistic is recorded after the submit callback has run.
			BrivoViaApplication.getInstance().addStat("btn_search", "search", "", mSearchSrcText.getText().toString());
		} 
	}

	/**
	 * Every editor action submits, whatever the action id. Returning true consumes the event.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		onSubmitQuery(0);
		return true;
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void afterTextChanged(Editable s) {

		// INVISIBLE rather than GONE keeps the button's space, so the field does not shift as text
		// appears.
		if (s.length() == 0) {
			mSearchCloseBtn.setVisibility(View.INVISIBLE);
		} else {
			mSearchCloseBtn.setVisibility(View.VISIBLE);
		}

		if (mOnQueryTextListener != null) {
			mOnQueryTextListener.onTextAfterTextChanged();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		switch (widthMode) {
		case MeasureSpec.AT_MOST:
			// mMaxWidth is 0 here, meaning no maximum, so the preferred-width branches apply.
			if (mMaxWidth > 0) {
				width = Math.min(mMaxWidth, widthSize);
			} else {
				width = Math.min(getPreferredWidth(), widthSize);
			}
			break;
		case MeasureSpec.EXACTLY:
			if (mMaxWidth > 0) {
				width = Math.min(mMaxWidth, widthSize);
			} else {
				width = widthSize;
			}
			break;
		case MeasureSpec.UNSPECIFIED:
			if (mMaxWidth > 0) {
				width = mMaxWidth;
			} else {
				width = getPreferredWidth();
			}
			break;
		default:
			width = widthSize;
		}

		super.onMeasure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				heightMeasureSpec);
	}

	/**
	 * Returns the preferred minimum width in pixels.
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	private int getPreferredWidth() {
		return getContext().getResources().getDimensionPixelSize(
				R.dimen.abs__search_view_preferred_width);
	}

	/**
	 * The field is cleared, then focused, then the keyboard is shown, in that order.
	 */
	public void onCloseClicked() {

		// Clear the query and show the IME
		mSearchSrcText.setText("");
		mSearchSrcText.requestFocus();
		setImeVisibility(true);
	}

	/**
	 * Shows or hides the IME.
	 * 
	 * @param visible
	 *            Whether the IME should be visible.
	 */
	private void setImeVisibility(final boolean visible) {
		if (visible) {
			// Posting defers showing the keyboard to a later pass of the message loop, after the
			// focus request. Hiding cancels a pending show first.
			post(mShowImeRunnable);
		} else {
			removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	/**
	 * Shows the IME.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				showSoftInputUnchecked(SimpleSearchView.this, imm, 0);
			}
		}
	};

	// calls the hidden showSoftInputUnchecked, falling back to showSoftInput
	private void showSoftInputUnchecked(View view, InputMethodManager im,
			int flags) {
		// Any failure, such as a missing or inaccessible method, falls back to the public
		// showSoftInput.
		try {
			Method method = im.getClass().getMethod(
					"showSoftInputUnchecked", int.class,
					ResultReceiver.class);
			method.setAccessible(true);
			method.invoke(im, flags, null);

		} catch (Exception e) {
			im.showSoftInput(view, flags);
		}
	}

	public EditText getmSearchSrcText() {
		return mSearchSrcText;
	}
}
