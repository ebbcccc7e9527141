package com.brivovia.gamecenter.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app installed on the device: package name, label, version name and the path of its APK, plus
 * the selection state of the list that shows it. The icon is loaded by package name.
 */
public class AppInfo implements Parcelable {
	private String packageName;
	private String appName;
	private String versionName;
	/** The installed APK (ApplicationInfo.sourceDir). */
	private String appPath;
	private boolean checked;

	public AppInfo() {
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getAppPath() {
		return appPath;
	}

	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 写入，读出顺序需要一致
		dest.writeString(packageName);
		dest.writeString(appName);
		dest.writeString(versionName);
		dest.writeString(appPath);
		dest.writeInt(checked ? 1 : 0);
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		public AppInfo createFromParcel(Parcel in) {
			return new AppInfo(in);
		}

		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};

	/**
	 * Reads in the order of writeToParcel; subclasses read their own values after this.
	 */
	protected AppInfo(Parcel in) {
		packageName = in.readString();
		appName = in.readString();
		versionName = in.readString();
		appPath = in.readString();
		checked = in.readInt() == 1;
	}
}
