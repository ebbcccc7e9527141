package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The one game of a single-game panel: a game entry plus a short intro and its rating level.
 */
public class PortalDataSingleGameTypeItem extends PortalDataGameTypeItem {
	private static final long serialVersionUID = 1L;

	public String mIntro;
	public double mLevel;

	/** Returns null for a null object; a missing "level" becomes NaN and a missing "intro" "". */
	public static PortalDataSingleGameTypeItem parse(JSONObject jsonObject) {
		PortalDataSingleGameTypeItem entity = parse(jsonObject, new PortalDataSingleGameTypeItem());
		if (entity != null) {
			entity.mLevel = entity.mRate;
			entity.mIntro = jsonObject.optString("intro");
		}
		return entity;
	}

	public PortalDataSingleGameTypeItem() {

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 写入，读出顺序需要一致
		super.writeToParcel(dest, flags);
		dest.writeString(mIntro);
		dest.writeDouble(mLevel);
	}

	public static final Parcelable.Creator<PortalDataSingleGameTypeItem> CREATOR = new Parcelable.Creator<PortalDataSingleGameTypeItem>() {
		public PortalDataSingleGameTypeItem createFromParcel(Parcel source) {
			return new PortalDataSingleGameTypeItem(source);
		}

		public PortalDataSingleGameTypeItem[] newArray(int size) {
			return new PortalDataSingleGameTypeItem[size];
		}
	};

	private PortalDataSingleGameTypeItem(Parcel in) {
		super(in);
		mIntro = in.readString();
		mLevel = in.readDouble();
	}
}
