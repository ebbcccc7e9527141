package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivovia.gamecenter.model.App;

import org.json.JSONObject;

/**
 * The one game of a single-game panel: the App fields plus a short intro and its rating level.
 */
public class PortalDataSingleGameTypeItem extends App implements Parcelable {
	private static final long serialVersionUID = 1L;

	public String mIntro;
	public double mLevel;

	/**
	 * Returns null for a null object. Missing ints and longs become 0, a missing "level" becomes
	 * NaN and missing strings become "".
	 */
	public static PortalDataSingleGameTypeItem parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		PortalDataSingleGameTypeItem entity = new PortalDataSingleGameTypeItem();
		entity.mAppId = jsonObject.optString("appid");
		entity.mGameId = jsonObject.optInt("gameId");
		entity.mSignature = jsonObject.optString("signature");
		entity.mPackageSize = jsonObject.optInt("packagesize");
		entity.mVersionCode = jsonObject.optInt("versionCode");
		entity.mDownloadCount = jsonObject.optInt("downloadcnt");
		entity.mVersionName = jsonObject.optString("versionName");
		entity.mLevel = jsonObject.optDouble("level");
		entity.mRate = entity.mLevel;
		entity.npkdataSize = jsonObject.optLong("dpksize");
		entity.hasNpk = jsonObject.optInt("hasdpk");
		entity.mCategory = jsonObject.optString("category");
		entity.mAppName = jsonObject.optString("name");
		entity.mIntro = jsonObject.optString("intro");

		entity.mIconUrl = jsonObject.optString("iconurl");
		// 给相对路径加上域名地址
		if (entity.mIconUrl.startsWith("/")) {
			entity.mIconUrl = IndexPageData.imgDomain + entity.mIconUrl;
		}

		entity.mDownloadUrl = jsonObject.optString("downloadUrl");
		// 给相对路径加上域名地址: only a non-empty address that starts with neither "http" nor
		// "market" gets apkDomain, joined with no separator.
		if (!TextUtils.isEmpty(entity.mDownloadUrl)
				&& (!entity.mDownloadUrl.startsWith("http") && !entity.mDownloadUrl
						.startsWith("market"))) {
			entity.mDownloadUrl = IndexPageData.apkDomain
					+ entity.mDownloadUrl;
		}

		return entity;
	}

	public PortalDataSingleGameTypeItem() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 写入，读出顺序需要一致
		dest.writeString(mIntro);
		dest.writeDouble(mLevel);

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
		dest.writeString(this.mCategory);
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
		// 写入，读出顺序需要一致
		mIntro = in.readString();
		mLevel = in.readDouble();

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
		mCategory = in.readString();
	}
}
