/*
 * Shows a web page in a WebViewFragment, passing it the launching intent's url and breadcrumb
 * bundle as arguments. A launch from a push notification also marks that notification clicked in
 * the DAO and logs a click stat. onStart asks the fragment to refresh when needed, and onNewIntent
 * loads a new URL into the same fragment. Back opens the main activity first when it hasn't
 * started.
 */
package com.brivovia.gamecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivovia.gamecenter.fragment.WebViewFragment;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

public class WebViewActivity extends BaseFragmentActivity implements View.OnClickListener {

	private WebViewFragment mWebViewFrament;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		setChildBackClick();
		currentPage="web";
		mWebViewFrament = new WebViewFragment();
		String url = getIntent().getStringExtra("url");
		Bundle breadcrumb=getIntent().getBundleExtra("breadcrumb");
		Bundle mBundle = new Bundle();
		mBundle.putString("url", url);
		mBundle.putBundle("breadcrumb", breadcrumb);
		// Arguments are set before the fragment is added, so it has the url and breadcrumb when it
		// starts.
		mWebViewFrament.setArguments(mBundle);
		setBackActionBar();
		getSupportFragmentManager().beginTransaction()
			.add(R.id.webview_root_layout, mWebViewFrament)
			.commitAllowingStateLoss();
		boolean fromPushService = getIntent().getBooleanExtra("from_push_service", false);
		if (fromPushService) {
			int nid = getIntent().getIntExtra("notifications_id", 0);
			int ntype = getIntent().getIntExtra("notifications_type", 0);
			int fromgcm = getIntent().getIntExtra("from_gcm", 0);
			String addStat = "msg_click";
			// The stat name is "gcm_click" when from_gcm is 1 and "msg_click" otherwise; with nid
			// 7, type 2 and the screen extra set, the call is addStat("gcm_click", "7", "2", "1").
			if (fromgcm == 1) {
				addStat = "gcm_click";
			}
			BrivoViaApplication.getInstance().getBrivoViaDAO().updateNotificationsStatus(nid, NotificationsPushService.NOTIFICATIONS_STATUS_CLICKED);
			String lockScreenState = "";
			if (getIntent().getBooleanExtra("screen", false)) {
				lockScreenState = "1";
			}
			BrivoViaApplication.getInstance().addStat(addStat, String.valueOf(nid), String.valueOf(ntype), lockScreenState);
			BrivoViaApplication.getInstance().setAppEntranceIfNone("popup");
		}
		// With no network the no-network view is shown, but the fragment has still been added.
		if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
			showNoNetworkView();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		mWebViewFrament.refreshIfNeeded();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		// Loads the new intent's URL into the existing fragment instead of creating another one.
		mWebViewFrament.loadUrl(url, true);
	}


	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
	}

	@Override
	protected void onBackClick() {
		super.onBackClick();
		// Opens the main activity with entrance "popup" when it hasn't started, then finishes this
		// screen in either case.
		if (!BrivoViaApplication.getInstance().isMainActivityStart) {
			Util.openMainActivity(this, "popup");
		}
		finish();
	}

	@Override
	public void refreshData() {
		
	}
}
