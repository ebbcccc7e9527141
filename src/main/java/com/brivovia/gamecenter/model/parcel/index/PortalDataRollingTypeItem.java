/*
 * Parses one rolling-panel game from JSON and carries it through a Parcel. parse reads name,
 * gameId and iconurl, and turns an icon path that starts with "/" into a full address by putting
 * IndexPageData.imgDomain in front of it. writeToParcel and the Parcel constructor must keep the
 * same order: name, id, icon.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One game of the rolling "others are playing" panel.
 */
public class PortalDataRollingTypeItem implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public String appName;
	public int gameId;
	public String iconurl;

	/**
	 * Returns null for a null object. Missing strings become "" and a missing gameId becomes 0.
	 */
	public static PortalDataRollingTypeItem parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		PortalDataRollingTypeItem entity = new PortalDataRollingTypeItem();
		// The JSON key is "name", although the field is appName.
		entity.appName = jsonObject.optString("name");
		entity.gameId = jsonObject.optInt("gameId");
		entity.iconurl = jsonObject.optString("iconurl");
		// 给相对路径加上域名地址
		if (entity.iconurl.startsWith("/")) {
			entity.iconurl = IndexPageData.imgDomain + entity.iconurl;
		}

		return entity;
	}

	public PortalDataRollingTypeItem() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 顺序需要一致
		dest.writeString(this.appName);
		dest.writeInt(this.gameId);
		dest.writeString(this.iconurl);
	}

	public static final Parcelable.Creator<PortalDataRollingTypeItem> CREATOR = new Parcelable.Creator<PortalDataRollingTypeItem>() {
		public PortalDataRollingTypeItem createFromParcel(Parcel source) {
			return new PortalDataRollingTypeItem(source);
		}

		public PortalDataRollingTypeItem[] newArray(int size) {
			return new PortalDataRollingTypeItem[size];
		}
	};

	private PortalDataRollingTypeItem(Parcel in) {
		// 顺序需要一致
		this.appName = in.readString();
		this.gameId = in.readInt();
		this.iconurl = in.readString();
	}
}
