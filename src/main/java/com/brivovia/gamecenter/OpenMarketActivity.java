/*
 * Handles a notification tap that carries a URL: it records a click stat, tries to open the URL
 * with Util.openMarketUrl, and falls back to the main activity when that fails and the main
 * activity is not running, then finishes.
 */
package com.brivovia.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivovia.gamecenter.util.Util;

/**
 * 打开通知中指定的链接
 */
public class OpenMarketActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrivoViaApplication.getInstance().setAppEntranceIfNone("popup");
        Intent intent = getIntent();
        // A fromgcm value other than 0 selects the gcm click action; 0 or a missing extra keeps
        // the msg action.
        int isGcm = intent.getIntExtra("fromgcm", 0);
        String action = "00_msg_click";
        if (isGcm == 0)
            action = "00_msg_click";
        else
            action = "00_gcm_click";
        int open_type = intent.getIntExtra("notifications_type", 0);
        int msgOrdcmId = intent.getIntExtra("notifications_id", 0);
        String screenOn = "";
        // screenOn stays empty unless the screen extra is true, in which case it is "1".
        if (intent.getBooleanExtra("screen", false))
            screenOn = "1";
        BrivoViaApplication.getInstance().addStat(action, String.valueOf(msgOrdcmId), String.valueOf(open_type), screenOn);
        String url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            boolean openSuccess = Util.openMarketUrl(this, url, null);
            // The fallback depends on MainActivity's isMainActivityStart, which is set in
            // createMainUI and cleared in onDestroy.
            if (openSuccess == false && !BrivoViaApplication.getInstance().isMainActivityStart)
                Util.openMainActivity(this, "popup");
        }
        finish();
    }

}
