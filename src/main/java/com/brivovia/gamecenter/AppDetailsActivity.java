/*
 * Hosts AppDetailsFragment as the game detail screen and forwards refreshData and the menu setup
 * to it.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivovia.gamecenter.fragment.AppDetailsFragment;
import com.brivovia.gamecenter.fragment.BaseFragment;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

public class AppDetailsActivity extends BaseFragmentActivity {

    private BaseFragment fragment;
    private String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildBackClick();
        currentPage = "gamedetail";
        setContentView(R.layout.app_details);
        setBackActionBar();
        fragment = new AppDetailsFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.app_details_root, fragment).commitAllowingStateLoss();
    }

    @Override
    public void refreshData() {
        fragment.refreshData();
    }

    @Override
    public void addChildMenuItem() {
        addGameCenterMenu();
    }

    /**
     * With from left empty, back opens the main activity whenever it hasn't been started, then
     * finishes this screen.
     */
    @Override
    protected void onBackClick() {
        super.onBackClick();

        if (!BrivoViaApplication.getInstance().isMainActivityStart
                && (TextUtils.isEmpty(from) || !from.equals("hotgames"))) {
            Util.openMainActivity(this, "popup");
        }

        finish();
    }

}
