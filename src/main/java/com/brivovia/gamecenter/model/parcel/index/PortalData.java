/*
 * Parses the portal section into a status, a version and a list of PortalDataItem entries, and
 * sends it through a Parcel. labeltype and span are static, so each parse and each unparcel
 * overwrites them for every instance. The list is parcelled as one Serializable object rather than
 * item by item.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalData implements Parcelable {
	public Integer status;
	public String ver;

	public static int labeltype;
	public static int span;
	/**
	 * Left null when "data" is missing or empty, so readers must check for null.
	 */
	public ArrayList<PortalDataItem> portals;

	public static PortalData parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		PortalData entity = new PortalData();
		entity.status = jsonObject.optInt("status");
		entity.ver = jsonObject.optString("ver");
		labeltype = jsonObject.optInt("labeltype");
		span = jsonObject.optInt("span");

		JSONArray arrPortals = jsonObject.optJSONArray("data");
		if (arrPortals != null && arrPortals.length() > 0) {
			int j = arrPortals.length();

			entity.portals = new ArrayList<PortalDataItem>(j);

			for (int k = 0; k < j; k++) {
				PortalDataItem portalDataItem = PortalDataItem
						.parse(arrPortals.optJSONObject(k));

				// Entries whose parse yields null are skipped, so the list can be shorter than the
				// array.
				if (portalDataItem != null) {
					entity.portals.add(portalDataItem);
				}
			}
		}

		return entity;
	}

	public PortalData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(status);
		dest.writeString(this.ver);
		// The static ints are boxed by writeValue and unboxed by the casts in the Parcel
		// constructor, in the same order.
		dest.writeValue(labeltype);
		dest.writeValue(span);
		dest.writeSerializable(portals);
	}

	public static final Parcelable.Creator<PortalData> CREATOR = new Parcelable.Creator<PortalData>() {
		public PortalData createFromParcel(Parcel source) {
			return new PortalData(source);
		}

		public PortalData[] newArray(int size) {
			return new PortalData[size];
		}
	};

	@SuppressWarnings("unchecked")
	private PortalData(Parcel in) {
		this.status = (Integer) in.readValue(Integer.class.getClassLoader());
		this.ver = in.readString();
		labeltype = (Integer) in.readValue(Integer.class.getClassLoader());
		span = (Integer) in.readValue(Integer.class.getClassLoader());
		portals = (ArrayList<PortalDataItem>) in.readSerializable();
	}
}
