package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One featured collection of a portal panel. Its id is the colmid of the featured detail page.
 */
public class PortalDataFeactureTypeItem implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String imageUrl;

	/**
	 * Returns null for a null object. Missing strings become "" and a missing id becomes 0.
	 */
	public static PortalDataFeactureTypeItem parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		PortalDataFeactureTypeItem entity = new PortalDataFeactureTypeItem();
		entity.id = jsonObject.optInt("id");
		entity.name = jsonObject.optString("name");
		entity.imageUrl = jsonObject.optString("imageUrl");
		// 给相对路径加上域名地址
		if (entity.imageUrl.startsWith("/")) {
			entity.imageUrl = IndexPageData.imgDomain + entity.imageUrl;
		}

		return entity;
	}

	public PortalDataFeactureTypeItem() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 顺序需要一致
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.imageUrl);
	}

	public static final Parcelable.Creator<PortalDataFeactureTypeItem> CREATOR = new Parcelable.Creator<PortalDataFeactureTypeItem>() {
		public PortalDataFeactureTypeItem createFromParcel(Parcel source) {
			return new PortalDataFeactureTypeItem(source);
		}

		public PortalDataFeactureTypeItem[] newArray(int size) {
			return new PortalDataFeactureTypeItem[size];
		}
	};

	private PortalDataFeactureTypeItem(Parcel in) {
		// 顺序需要一致
		this.id = in.readInt();
		this.name = in.readString();
		this.imageUrl = in.readString();
	}
}
