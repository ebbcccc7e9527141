/*
 * Builds one app entry for the daily section from JSON, filling fields inherited from App, and
 * carries it through a Parcel. parse prefixes relative icon paths with IndexPageData.imgDomain and
 * relative download paths with IndexPageData.apkDomain, so both statics must be set before it
 * runs. writeToParcel and the private Parcel constructor share one fixed field order. mDetailUrl
 * and type hold slots in that order although parse never assigns them.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivovia.gamecenter.model.App;

import org.json.JSONObject;

public class Daily3AppInfo extends App implements Parcelable {
	public static Daily3AppInfo parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		Daily3AppInfo entity = new Daily3AppInfo();
		entity.mAppId = jsonObject.optString("appid");
		entity.mGameId = jsonObject.optInt("gameId");
		entity.mSignature = jsonObject.optString("signature");
		entity.mPackageSize = jsonObject.optInt("packagesize");
		entity.mVersionCode = jsonObject.optInt("versionCode");
		entity.mDownloadCount = jsonObject.optInt("downloadcnt");
		entity.mVersionName = jsonObject.optString("versionName");

		// optDouble returns NaN when "level" is missing or not numeric, so a missing rating is NaN
		// rather than 0.
		entity.mRate = jsonObject.optDouble("level");
		entity.npkdataSize = jsonObject.optLong("dpksize");
		entity.mIconUrl = jsonObject.optString("iconurl");
		entity.hasNpk = jsonObject.optInt("hasdpk");
		entity.mCategory = jsonObject.optString("category");

		// 给相对路径加上域名地址
		if (entity.mIconUrl.startsWith("/")) {
			entity.mIconUrl = IndexPageData.imgDomain + entity.mIconUrl;
		}

		entity.mAppName = jsonObject.optString("name");
		entity.mDownloadUrl = jsonObject.optString("downloadUrl");

		// 给相对路径加上域名地址
		boolean validUrl = !TextUtils.isEmpty(entity.mDownloadUrl)
				&& (!entity.mDownloadUrl.startsWith("http") && !entity.mDownloadUrl
						.startsWith("market"));

		if (validUrl) {

			entity.mDownloadUrl = IndexPageData.apkDomain
					+ entity.mDownloadUrl;
		}

		return entity;
	}

	public String getmAppId() {
		return mAppId;
	}

	public int getmGameId() {
		return mGameId;
	}

	public String getmIconUrl() {
		return mIconUrl;
	}

	public String getmAppName() {
		return mAppName;
	}

	public String getmDownloadUrl() {
		return mDownloadUrl;
	}

	public int getHasdpk() {
		return hasNpk;
	}

	public Daily3AppInfo() {

	}

	private Daily3AppInfo(Parcel in) {
		// 写入，读出顺序需要一致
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
		// type is read here although parse leaves it untouched, because writeToParcel writes it at
		// this position.
		type = in.readInt();
		hasNpk = in.readInt();
		npkdataSize = in.readLong();
		mCategory = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 写入，读出顺序需要一致
		dest.writeString(mAppId);
		dest.writeString(mIconUrl);
		dest.writeString(mAppName);

		dest.writeInt(mDownloadCount);
		dest.writeInt(mPackageSize);
		dest.writeDouble(mRate);
		dest.writeString(mDetailUrl);

		dest.writeString(mSignature);
		dest.writeString(mVersionName);
		dest.writeInt(mVersionCode);
		dest.writeInt(mGameId);

		dest.writeString(mDownloadUrl);
		dest.writeInt(type);
		dest.writeInt(hasNpk);
		dest.writeLong(npkdataSize);
		dest.writeString(mCategory);
	}

	public static final Parcelable.Creator<Daily3AppInfo> CREATOR = new Parcelable.Creator<Daily3AppInfo>() {
		public Daily3AppInfo createFromParcel(Parcel in) {
			return new Daily3AppInfo(in);
		}

		public Daily3AppInfo[] newArray(int size) {
			return new Daily3AppInfo[size];
		}
	};

}
