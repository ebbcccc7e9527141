/*
 * Parses the daily section response into a status, a version string and a list of Daily3AppInfo
 * entries, and moves it through a Parcel as a typed list.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Daily3Data implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;
	public Integer status;
	public String ver;
	/**
	 * Initialised here so apps is never null: parse keeps this empty list when "data" is absent or
	 * empty, and the Parcel constructor fills it in place.
	 */
	public List<Daily3AppInfo> apps = new ArrayList<Daily3AppInfo>();

	public static Daily3Data parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		Daily3Data entity = new Daily3Data();
		entity.status = jsonObject.optInt("status");
		entity.ver = jsonObject.optString("ver");

		JSONArray arrApps = jsonObject.optJSONArray("data");
		if (arrApps != null && arrApps.length() > 0) {
			int j = arrApps.length();

			entity.apps = new ArrayList<Daily3AppInfo>(j);

			for (int k = 0; k < j; k++) {
				Daily3AppInfo appInfo = Daily3AppInfo.parse(arrApps
						.optJSONObject(k));

				// Elements that are not JSON objects give null from optJSONObject, so
				// Daily3AppInfo.parse returns null and they are dropped; the list can end up
				// shorter than the array.
				if (appInfo != null) {
					entity.apps.add(appInfo);
				}
			}
		}

		return entity;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.status);
		dest.writeString(this.ver);
		dest.writeTypedList(apps);
	}

	private Daily3Data(Parcel in) {
		this.status = (Integer) in.readValue(Integer.class.getClassLoader());
		this.ver = in.readString();
		in.readTypedList(apps, Daily3AppInfo.CREATOR);
	}

	public Daily3Data() {
	}

	public static final Parcelable.Creator<Daily3Data> CREATOR = new Parcelable.Creator<Daily3Data>() {
		public Daily3Data createFromParcel(Parcel source) {
			return new Daily3Data(source);
		}

		public Daily3Data[] newArray(int size) {
			return new Daily3Data[size];
		}
	};
}
