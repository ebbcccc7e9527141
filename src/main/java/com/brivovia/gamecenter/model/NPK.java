/*
 * Describes a game that ships as an APK plus OBB data: its listing fields, its APK download and
 * check fields, and per-OBB arrays. Values only go in and out through setters and getters; the
 * class parses nothing and fetches nothing. The JSONArray fields stay as JSON, so readers index
 * them with JSONArray's own getters. Every field stays null, 0 or false until it is set.
 */
package com.brivovia.gamecenter.model;

import org.json.JSONArray;

/**
 * A game that comes as an APK plus a data package of OBB files, as /index/9pk.html describes it.
 * The four arrays run in parallel: entry i of each belongs to the i-th OBB file.
 */
public class NPK {
	/**
	 * Stored as given; no value of it is interpreted in this class.
	 */
	private int status;
	private String name;
	private String iconUrl;
	private String description;

	private String packageName;
	/** APK plus all OBB files, in bytes. */
	private long totalFileSize;
	private int versionCode;
	private String versionName;

	/**
	 * Counts the APK only. Because totalFileSize covers the APK plus the OBB files, a total of 300
	 * with an APK of 120 leaves 180 for the OBB files.
	 */
	private long apkFileSize;
	private String apkName;
	private String apkDownloadUrl;
	/**
	 * Held as text; nothing in this class computes a checksum or compares one with it.
	 */
	private String apkCRC32;
	private String signature;

	/** The folder, below external storage, that the OBB files go to. */
	private String obbBaseLocalPath;
	private String zipLocalPath;
	/**
	 * Adding or removing an entry in one of the four arrays without doing the same in the others
	 * shifts every later file's values onto the wrong file.
	 */
	private JSONArray fileName;
	private JSONArray obbBaseUrl;
	private JSONArray obbUrls;
	private JSONArray obbCRC32;
	/**
	 * A flag set from outside; this class never works it out from the other fields.
	 */
	private boolean dpkValid;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}

	public void setTotalFileSize(long totalFileSize) {
		this.totalFileSize = totalFileSize;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public long getApkFileSize() {
		return apkFileSize;
	}

	public void setApkFileSize(long apkFileSize) {
		this.apkFileSize = apkFileSize;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public String getApkDownloadUrl() {
		return apkDownloadUrl;
	}

	public void setApkDownloadUrl(String apkDownloadUrl) {
		this.apkDownloadUrl = apkDownloadUrl;
	}

	public void setApkCRC32(String apkCRC32) {
		this.apkCRC32 = apkCRC32;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getObbBaseLocalPath() {
		return obbBaseLocalPath;
	}

	public void setObbBaseLocalPath(String obbBaseLocalPath) {
		this.obbBaseLocalPath = obbBaseLocalPath;
	}

	public void setZipLocalPath(String zipLocalPath) {
		this.zipLocalPath = zipLocalPath;
	}

	public JSONArray getFileName() {
		return fileName;
	}

	public void setFileName(JSONArray fileName) {
		this.fileName = fileName;
	}

	public JSONArray getObbBaseUrl() {
		return obbBaseUrl;
	}

	public void setObbBaseUrl(JSONArray obbBaseUrl) {
		this.obbBaseUrl = obbBaseUrl;
	}

	public JSONArray getObbUrls() {
		return obbUrls;
	}

	public void setObbUrls(JSONArray obbUrls) {
		this.obbUrls = obbUrls;
	}

	public JSONArray getObbCRC32() {
		return obbCRC32;
	}

	public void setObbCRC32(JSONArray obbCRC32) {
		this.obbCRC32 = obbCRC32;
	}

	public boolean isDpkValid() {
		return dpkValid;
	}

	public void setDpkValid(boolean dpkValid) {
		this.dpkValid = dpkValid;
	}
}
