/*
 * Plain data object for one game, with public fields, most of them with a getter and setter, and a
 * constructor for most fields. It holds no logic, so values are whatever the filler put in. Being
 * Serializable, it can be written whole by Java serialization, map included.
 */
package com.brivovia.gamecenter.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A game of the store, as the list pages and the portal panels show it. Subclasses fill the
 * public fields from JSON or from a Parcel.
 */
public class App implements Serializable {
	/**
	 * This is fixed at 1, so the serialized form's version check keeps passing while it stays
	 * unchanged. Changing it makes earlier serialized instances fail with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/** The package name. */
	public String mAppId;
	public String mIconUrl;
	public String mAppName;
	public int mDownloadCount;
	public int mPackageSize;
	public double mRate;
	public String mDetailUrl;
	public String mSignature;
	public String mVersionName;
	public int mVersionCode;
	public int mGameId;
	public String mDownloadUrl;
	/** One of the Api.SIMPLEAPP_* values. */
	public int type;
	/** 1 when the game has a data package (APK plus OBB files). */
	public int hasNpk;
	public long npkdataSize;
	public String mCategory;
	/** Extra values of some lists, e.g. "hot" (Integer) and "uploadTime" (Long, ms). */
	private Map<String, Object> map;

	public App() {
	}

	/**
	 * Leaves type, npkdataSize, mCategory and map at 0 or null; set them afterwards where a list
	 * needs them.
	 */
	public App(String appId, String appName, String versionName, int versionCode, String signature,
			int gameId, String iconUrl, String downloadUrl, String detailUrl, int downloadCount,
			int packageSize, double rate, int hasNpk) {
		mAppId = appId;
		mAppName = appName;
		mVersionName = versionName;
		mVersionCode = versionCode;
		mSignature = signature;
		mGameId = gameId;
		mIconUrl = iconUrl;
		mDownloadUrl = downloadUrl;
		mDetailUrl = detailUrl;
		mDownloadCount = downloadCount;
		mPackageSize = packageSize;
		mRate = rate;
		// this. is needed because the parameter has the field's name.
		this.hasNpk = hasNpk;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public int getDownloadCount() {
		return mDownloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		mDownloadCount = downloadCount;
	}

	public int getPackageSize() {
		return mPackageSize;
	}

	public void setPackageSize(int packageSize) {
		mPackageSize = packageSize;
	}

	public double getRate() {
		return mRate;
	}

	public void setRate(double rate) {
		mRate = rate;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public void setVersionName(String versionName) {
		mVersionName = versionName;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public void setVersionCode(int versionCode) {
		mVersionCode = versionCode;
	}

	public int getGameId() {
		return mGameId;
	}

	public void setGameId(int gameId) {
		mGameId = gameId;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		mDownloadUrl = downloadUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * There is no getter for hasNpk; read the public field.
	 */
	public void setHasNpk(int hasNpk) {
		this.hasNpk = hasNpk;
	}

	public long getNpkdataSize() {
		return npkdataSize;
	}

	public void setNpkdataSize(long npkdataSize) {
		this.npkdataSize = npkdataSize;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	/**
	 * Returns the stored map itself, so changes made through it show in this App. It is null until
	 * setMap is called.
	 */
	public Map<String, Object> getMap() {
		return map;
	}

	/**
	 * The map is kept as given and is serialized with the App, so every value must be
	 * Serializable, or writing the App throws NotSerializableException.
	 */
	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
