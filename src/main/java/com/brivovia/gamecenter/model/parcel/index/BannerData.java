/*
 * Turns the home page's banner JSON into a BannerData and carries it as a Parcelable or
 * Serializable. parse fills status, ver and a list of Banner entries; writeToParcel and the Parcel
 * constructor write and read status, ver and the banner list in that same order.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The banner section of the home page: {"status","ver","data":[Banner]}.
 */
public class BannerData implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;
	public Integer status;
	public String ver;
	public List<Banner> banners = new ArrayList<Banner>();

	public static BannerData parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		BannerData entity = new BannerData();
		// optInt gives 0 for a missing or non-numeric "status", and optString gives "" for a
		// missing "ver".
		entity.status = jsonObject.optInt("status");
		entity.ver = jsonObject.optString("ver");

		JSONArray arrBanners = jsonObject.optJSONArray("data");
		// When "data" is missing or empty, banners keeps its initial empty list.
		if (arrBanners != null && arrBanners.length() > 0) {
			int j = arrBanners.length();

			entity.banners = new ArrayList<Banner>(j);

			for (int k = 0; k < j; k++) {
				Banner banner = Banner.parse(arrBanners.optJSONObject(k));

				// Elements that are not objects parse to null and are dropped.
				if (banner != null) {
					entity.banners.add(banner);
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
		// writeValue keeps a null status, which the public constructor leaves, and readValue gives
		// it back as null.
		dest.writeValue(this.status);
		dest.writeString(this.ver);
		dest.writeTypedList(banners);
	}

	/**
	 * banners is already an empty list from its initializer here, so readTypedList fills it in
	 * place.
	 */
	private BannerData(Parcel in) {
		this.status = (Integer) in.readValue(Integer.class.getClassLoader());
		this.ver = in.readString();
		// 写入，读出顺序需要一致
		in.readTypedList(banners, Banner.CREATOR);
	}

	public BannerData() {
	}

	public static final Parcelable.Creator<BannerData> CREATOR = new Parcelable.Creator<BannerData>() {
		public BannerData createFromParcel(Parcel source) {
			return new BannerData(source);
		}

		public BannerData[] newArray(int size) {
			return new BannerData[size];
		}
	};
}
