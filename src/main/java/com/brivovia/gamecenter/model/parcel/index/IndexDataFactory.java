/*
 * Maps a section type string to the parser for that section and returns the result as a
 * Parcelable, or null.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class IndexDataFactory {
	public static final String DATA_TYPE_BANNER = "banner";
	public static final String DATA_TYPE_DAILY3 = "daily";
	public static final String DATA_TYPE_PORTAL = "portal";

	public static Parcelable parseEntity(String type, JSONObject jsonObject) {
		// 检查数据合法性
		if (TextUtils.isEmpty(type) || jsonObject == null) {
			return null;
		}

		Parcelable obj = null;
		// Matching ignores case, so "Banner" works too; any other type yields null, which
		// IndexPageData skips.
		if (type.equalsIgnoreCase(DATA_TYPE_BANNER)) {
			obj = BannerData.parse(jsonObject);
		} else if (type.equalsIgnoreCase(DATA_TYPE_DAILY3)) {
			obj = Daily3Data.parse(jsonObject);
		} else if (type.equalsIgnoreCase(DATA_TYPE_PORTAL)) {
			obj = PortalData.parse(jsonObject);
		}

		return obj;
	}
}
