/*
 * Parses the whole index page response. It stores the image and APK domains in static fields, then
 * hands each entry of "data" to IndexDataFactory by its "type" and keeps the banner, daily and
 * portal sections. The section parsers read those static domains, so they must be assigned before
 * the loop. The object and the domains travel together through a Parcel, and unparcelling
 * overwrites the process-wide domains.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexPageData implements Parcelable {

	public Integer status;
	public String ver;
	/**
	 * Static, so shared by every instance and read by the item parsers; the most recent parse or
	 * unparcel wins.
	 */
	public static String imgDomain;
	public static String apkDomain;

	public BannerData bannerData = null;
	public Daily3Data daily3Data = null;
	public PortalData portalData = null;

	public static IndexPageData parse(JSONObject result) {
		if (result == null) {
			return null;
		}
		IndexPageData curObj = new IndexPageData();

		curObj.status = result.optInt("status");
		curObj.ver = result.optString("ver");
		imgDomain = result.optString("imgdomain");
		apkDomain = result.optString("apkdomain");

		JSONArray data = result.optJSONArray("data");
		// Sections are parsed only for status 200; any other status, or a missing or empty "data"
		// array, returns an object with all three sections null.
		if (curObj.status == 200 && data != null && data.length() > 0) {
			int j = data.length();

			try {
				for (int i = 0; i < j; i++) {
					JSONObject subObject = (JSONObject) data.get(i);

					String type = subObject.optString("type");

					if (TextUtils.isEmpty(type)) {
						// 空不管
						continue;
					}
					Parcelable obj = IndexDataFactory.parseEntity(type,
							subObject);
					// Banner
					if (obj instanceof BannerData) {
						// If "data" holds two entries of the same type, the later one replaces the
						// earlier.
						curObj.bannerData = (BannerData) obj;
					}

					// daily3
					if (obj instanceof Daily3Data) {
						curObj.daily3Data = (Daily3Data) obj;
					}

					// portal
					if (obj instanceof PortalData) {
						curObj.portalData = (PortalData) obj;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSONException discards any sections already read and returns null for the
				// whole page.
				return null;
			}
		}
		return curObj;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order status, ver, bannerData, daily3Data, portalData, imgDomain, apkDomain must
		// match the Parcel constructor below.
		dest.writeValue(status);
		dest.writeString(this.ver);
		dest.writeParcelable(this.bannerData, 0);
		dest.writeParcelable(this.daily3Data, 0);
		dest.writeParcelable(this.portalData, 0);
		dest.writeString(imgDomain);
		dest.writeString(apkDomain);
	}

	public static final Parcelable.Creator<IndexPageData> CREATOR = new Parcelable.Creator<IndexPageData>() {
		public IndexPageData createFromParcel(Parcel source) {
			return new IndexPageData(source);
		}

		public IndexPageData[] newArray(int size) {
			return new IndexPageData[size];
		}
	};

	private IndexPageData(Parcel in) {
		this.status = (Integer) in.readValue(Integer.class.getClassLoader());
		this.ver = in.readString();

		this.bannerData = in.readParcelable(BannerData.class.getClassLoader());
		this.daily3Data = in.readParcelable(Daily3Data.class.getClassLoader());
		this.portalData = in.readParcelable(PortalData.class.getClassLoader());
		imgDomain = in.readString();
		apkDomain = in.readString();
	}

	public IndexPageData() {
	}

}
