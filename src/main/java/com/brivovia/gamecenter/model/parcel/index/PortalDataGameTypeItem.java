/*
 * Builds one game entry for the portal section from JSON. It fills the App fields and adds extra
 * fields such as upload time, hotness and official price, then carries the entry through a Parcel.
 * The generic parse fills an entity the caller supplies, so a subclass can reuse it; the public
 * parse just passes a new instance. The parcel layout puts this class's own fields first and the
 * App fields after. The protected Parcel constructor reads the same layout, so subclasses can call
 * it first.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivovia.gamecenter.model.App;

import org.json.JSONObject;

public class PortalDataGameTypeItem extends App implements Parcelable {
	public String mOperationType;
	public int mAddressPlayValidity;
	public long uploadTime;

	public int hot;
	public double officialPrice;
	public String officialPriceUnit;

	public static PortalDataGameTypeItem parse(JSONObject jsonObject) {
		return parse(jsonObject, new PortalDataGameTypeItem());
	}

	/** Fills entity, which may be of a subclass, from jsonObject. */
	static <T extends PortalDataGameTypeItem> T parse(JSONObject jsonObject, T entity) {

		// A null jsonObject returns null and leaves the supplied entity unfilled.
		if (jsonObject == null) {
			return null;
		}

		entity.mAppId = jsonObject.optString("appid");
		entity.mIconUrl = jsonObject.optString("iconurl");
		// 给相对路径加上域名地址
		if (entity.mIconUrl.startsWith("/")) {
			entity.mIconUrl = IndexPageData.imgDomain + entity.mIconUrl;
		}

		entity.mDownloadCount = jsonObject.optInt("downloadcnt");
		entity.mAppName = jsonObject.optString("name");
		entity.mPackageSize = jsonObject.optInt("packagesize");
		entity.mRate = jsonObject.optDouble("level");
		entity.mVersionName = jsonObject.optString("versionName");
		entity.mGameId = jsonObject.optInt("gameId");
		entity.mVersionCode = jsonObject.optInt("versionCode");
		entity.mSignature = jsonObject.optString("signature");
		entity.mDownloadUrl = jsonObject.optString("downloadUrl");
		// 给相对路径加上域名地址
		if (!TextUtils.isEmpty(entity.mDownloadUrl)
				&& (!entity.mDownloadUrl.startsWith("http") && !entity.mDownloadUrl
						.startsWith("market"))) {
			entity.mDownloadUrl = IndexPageData.apkDomain
					+ entity.mDownloadUrl;
		}

		entity.npkdataSize = jsonObject.optLong("dpksize");
		entity.mCategory = jsonObject.optString("category");
		entity.mAddressPlayValidity = jsonObject.optInt("addressPlayValidity");
		// 拓展字段
		entity.hasNpk = jsonObject.optInt("hasdpk");
		entity.uploadTime = jsonObject.optLong("uploadTime");
		entity.hot = jsonObject.optInt("hot");
		// optDouble yields NaN when "officialPrice" is missing, and optLong above yields 0 for a
		// missing uploadTime.
		entity.officialPrice = jsonObject.optDouble("officialPrice");
		entity.officialPriceUnit = jsonObject.optString("officialPriceUnit");

		return entity;
	}

	public PortalDataGameTypeItem() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// mOperationType, mDetailUrl and type are never set by parse but still hold fixed slots in
		// this layout, so removing one shifts every later field.
		dest.writeString(this.mCategory);
		dest.writeString(mOperationType);
		dest.writeInt(mAddressPlayValidity);
		dest.writeLong(uploadTime);
		dest.writeInt(hot);
		dest.writeDouble(officialPrice);

		dest.writeString(officialPriceUnit);

		dest.writeString(this.mAppId);
		dest.writeString(this.mIconUrl);
		dest.writeString(this.mAppName);
		dest.writeInt(this.mDownloadCount);
		dest.writeInt(this.mPackageSize);
		dest.writeDouble(this.mRate);
		dest.writeString(this.mDetailUrl);
		dest.writeString(this.mSignature);
		dest.writeString(this.mVersionName);
		dest.writeInt(this.mVersionCode);
		dest.writeInt(this.mGameId);
		dest.writeString(this.mDownloadUrl);
		dest.writeInt(this.type);
		dest.writeInt(this.hasNpk);

		dest.writeLong(this.npkdataSize);
	}

	public static final Parcelable.Creator<PortalDataGameTypeItem> CREATOR = new Parcelable.Creator<PortalDataGameTypeItem>() {
		// Always builds the base class, even for data a subclass wrote.
		public PortalDataGameTypeItem createFromParcel(Parcel source) {
			return new PortalDataGameTypeItem(source);
		}

		public PortalDataGameTypeItem[] newArray(int size) {
			return new PortalDataGameTypeItem[size];
		}
	};

	/**
	 * A subclass that calls this constructor must have written these fields first and in this
	 * order, before its own.
	 */
	protected PortalDataGameTypeItem(Parcel in) {
		// 顺序需要一致
		this.mCategory = in.readString();

		this.mOperationType = in.readString();
		this.mAddressPlayValidity = in.readInt();
		this.uploadTime = in.readLong();
		this.hot = in.readInt();
		this.officialPrice = in.readDouble();

		this.officialPriceUnit = in.readString();

		mAppId = in.readString();
		mIconUrl = in.readString();
		mAppName = in.readString();

		mDownloadCount = in.readInt();
		mPackageSize = in.readInt();
		mRate = in.readDouble();
		mDetailUrl = in.readString();

		mSignature = in.readString();
		mVersionName = in.readString();
		mVersionCode = in.readInt();
		mGameId = in.readInt();

		mDownloadUrl = in.readString();
		type = in.readInt();
		hasNpk = in.readInt();

		npkdataSize = in.readLong();
	}

}
