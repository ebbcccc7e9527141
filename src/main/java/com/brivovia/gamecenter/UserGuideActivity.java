package com.brivovia.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the home-screen shortcuts of older versions. The guide now lives in MainActivity, so
 * this only passes the launch on to it.
 */
public class UserGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fromAppShortCut", getIntent().getBooleanExtra("fromAppShortCut", false));
		startActivity(intent);
		finish();
	}
}
