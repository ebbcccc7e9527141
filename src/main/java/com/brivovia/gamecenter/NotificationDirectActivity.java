/*
 * Opens a game detail page from a notification and then closes itself. The gameid extra holds
 * comma-separated ids: a single id goes to Util.openAppDetail, while with two or more the network
 * state picks one, and that detail intent is tagged as push-service traffic carrying the caller's
 * from_gcm value.
 */
package com.brivovia.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.util.Util;

import java.util.HashMap;

/**
 * 通知直接打开详情页 根据网络状态启动详情页
 */
public class NotificationDirectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// Statistics map from the launching intent, passed on to the detail page.
			HashMap<String, String> map = (HashMap<String, String>) intent.getSerializableExtra("statistics");
			try {
				String gameidstr = intent.getStringExtra("gameid");
				if (!TextUtils.isEmpty(gameidstr)) {
					String[] gameids = gameidstr.split(",");
					if (gameids.length == 1) {
						int gameid = Integer.parseInt(gameids[0]);
						Util.openAppDetail(this, gameid, map);
					} else if (gameids.length > 1) {
						NetworkState mNetworkState = NetworkUtil.getNetworkState(getApplicationContext());
						// On 2G the first id is used and on any other state the second; ids past
						// the second are never read. Example: "12,34" opens 12 on 2G and 34
						// otherwise.
						if (mNetworkState == NetworkState.NET_2G) {
							int gameid1 = Integer.parseInt(gameids[0]);
							Intent intent1 = Util.creatAppDetailIntent(this, gameid1, map);
							intent1.putExtra("from_gcm", intent.getIntExtra("from_gcm", 0));
							intent1.putExtra("from_push_service", true);
							startActivity(intent1);
						} else {
							int gameid1 = Integer.parseInt(gameids[1]);
							Intent intent1 = Util.creatAppDetailIntent(this, gameid1, map);
							intent1.putExtra("from_gcm", intent.getIntExtra("from_gcm", 0));
							intent1.putExtra("from_push_service", true);
							startActivity(intent1);
						}
					}
				}
			} catch (Exception e) {
				// A non-numeric id makes parseInt throw; the trace is printed and no detail page
				// is opened.
				e.printStackTrace();
			}

		}
		// finish runs in every case, so this activity never stays on screen.
		finish();
	}

}
