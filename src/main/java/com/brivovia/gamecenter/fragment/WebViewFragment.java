package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

/**
 * Shows the "url" argument in a WebView with JavaScript on. Links stay in the view, except market
 * links, which go to the store. A page that failed to load is loaded again by refreshIfNeeded.
 */
public class WebViewFragment extends BaseFragment {

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private String mUrl;
	private boolean mLoadFailed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_view_fragment, container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mWebView = (WebView) view.findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("market://")) {
					Util.openMarketUrl(getActivity(), url, null);
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mLoadFailed = true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		if (mUrl == null && getArguments() != null) {
			mUrl = getArguments().getString("url");
		}
		if (!TextUtils.isEmpty(mUrl)) {
			mWebView.loadUrl(mUrl);
		}
		return view;
	}

	/**
	 * Loads the page again only when the last load failed; before the view exists it does
	 * nothing, so the first start loads once.
	 */
	public void refreshIfNeeded() {
		if (mWebView != null && mLoadFailed) {
			mLoadFailed = false;
			mWebView.reload();
		}
	}

	/**
	 * Shows url; the page currently shown is loaded again only when force is set.
	 */
	public void loadUrl(String url, boolean force) {
		if (TextUtils.isEmpty(url) || (!force && url.equals(mUrl))) {
			return;
		}
		mUrl = url;
		if (mWebView != null) {
			mLoadFailed = false;
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void freshDataSetOnNetWorkAvailavle() {
		refreshIfNeeded();
	}

	@Override
	public void refreshData() {
		if (mWebView != null) {
			mLoadFailed = false;
			mWebView.reload();
		}
	}

	@Override
	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
}
