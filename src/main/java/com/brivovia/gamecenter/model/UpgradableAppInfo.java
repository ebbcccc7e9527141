package com.brivovia.gamecenter.model;

import android.graphics.drawable.Drawable;

import com.brivovia.gamecenter.pojo.DownloadRecord;

/**
 * A newer version of an installed app, as /update.html offers it, together with what the device
 * has installed now.
 */
public class UpgradableAppInfo {
	/** The package name. */
	public String pkg;
	public String category_type;
	public String category_id;
	public String game_type;
	public int game_id;
	public String description;
	/** Bytes of the new APK. */
	public int size;
	public String version_name;
	public int version_code;
	public String signature;
	public String app_url;
	public String icon_url;

	/** The installed version. */
	public String old_version_name;
	public int old_version_code;
	public String label;
	public Drawable icon;

	/** The download of the new version, once there is one. */
	public DownloadRecord download_record;

	private boolean checked;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
