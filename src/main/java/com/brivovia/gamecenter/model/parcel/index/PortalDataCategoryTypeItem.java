/*
 * Holds one category entry of the portal section. parse reads title, type, category key, order and
 * icon URL from JSON and prefixes a relative icon path with IndexPageData.imgDomain. The object
 * can be parcelled or serialised.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class PortalDataCategoryTypeItem implements Parcelable, Serializable{
	private static final long serialVersionUID = 1L;

	public String title;
	public String type;
	public String catekey;
	public int order;
	public String iconUrl;

	public static PortalDataCategoryTypeItem parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		// Each call makes a fresh object, and missing text fields become empty strings, not null.
		PortalDataCategoryTypeItem appInfo = new PortalDataCategoryTypeItem();
		appInfo.title = jsonObject.optString("title");
		appInfo.type = jsonObject.optString("type");
		appInfo.catekey = jsonObject.optString("catekey");
		// A missing or non-numeric "order" gives 0.
		appInfo.order = jsonObject.optInt("order");
		appInfo.iconUrl = jsonObject.optString("iconurl");
		// 给相对路径加上域名地址
		if (appInfo.iconUrl.startsWith("/")) {
			appInfo.iconUrl = IndexPageData.imgDomain + appInfo.iconUrl;
		}

		return appInfo;
	}
	
	public PortalDataCategoryTypeItem() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.type);
		dest.writeString(this.catekey);
		dest.writeInt(this.order);
		dest.writeString(this.iconUrl);
	}


	public static final Parcelable.Creator<PortalDataCategoryTypeItem> CREATOR = new Parcelable.Creator<PortalDataCategoryTypeItem>() {
		public PortalDataCategoryTypeItem createFromParcel(Parcel source) {
			return new PortalDataCategoryTypeItem(source);
		}

		public PortalDataCategoryTypeItem[] newArray(int size) {
			return new PortalDataCategoryTypeItem[size];
		}
	};
	
	private PortalDataCategoryTypeItem(Parcel in) {
		// 顺序需要一致
		this.title = in.readString();
		this.type = in.readString();
		this.catekey = in.readString();
		this.order = in.readInt();
		this.iconUrl = in.readString();
	}
}
