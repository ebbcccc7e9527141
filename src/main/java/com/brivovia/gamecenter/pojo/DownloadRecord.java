package com.brivovia.gamecenter.pojo;

import com.brivovia.gamecenter.model.ObbRecord;

import java.util.List;

/**
 * One download, as a row of table download_list holds it. A data package download also carries its
 * OBB files; the total fields then count the APK and all OBB files together.
 */
public class DownloadRecord {
	public String pkgName;
	public String appName;
	public String versionName;
	public int versionCode;
	public String appUrl;
	public String appDestPath;
	public String appIconUrl;
	public String appIconDestPath;
	public String signature;
	/** 0 prepare, 1 downloading, 2 paused, 3 completed, 4 error. */
	public int state;
	public int gameId;

	private long downloadedBytes;
	private long fileLength;
	private long totalDownloadedBytes;
	private long totalFileLength;
	/** True when only the OBB files are fetched. */
	private boolean obbOnly;
	/**
	 * 0 none, 1 data package download running, 2 paused until the network allows it, 3 waiting for
	 * Wi-Fi.
	 */
	private int downloadNpk;
	private List<ObbRecord> obbRecordlist;
	/** Selection state of the list that shows the record. */
	private boolean checked;

	public DownloadRecord(String pkgName, String appName, String versionName, int versionCode,
			String appUrl, String appDestPath, String appIconUrl, String appIconDestPath,
			String signature, long downloadedBytes, long fileLength, int state, int gameId,
			long totalDownloadedBytes, long totalFileLength, boolean obbOnly) {
		this.pkgName = pkgName;
		this.appName = appName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.appUrl = appUrl;
		this.appDestPath = appDestPath;
		this.appIconUrl = appIconUrl;
		this.appIconDestPath = appIconDestPath;
		this.signature = signature;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.state = state;
		this.gameId = gameId;
		this.totalDownloadedBytes = totalDownloadedBytes;
		this.totalFileLength = totalFileLength;
		this.obbOnly = obbOnly;
	}

	/**
	 * A new download: nothing is downloaded yet.
	 */
	public DownloadRecord(String pkgName, String appName, String versionName, int versionCode,
			String appUrl, String appDestPath, String appIconUrl, String appIconDestPath,
			String signature, int gameId, long fileLength, int state, long totalFileLength,
			boolean obbOnly) {
		this(pkgName, appName, versionName, versionCode, appUrl, appDestPath, appIconUrl,
				appIconDestPath, signature, 0, fileLength, state, gameId, 0, totalFileLength, obbOnly);
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public long getFileLength() {
		return fileLength;
	}

	public long getTotalDownloadedBytes() {
		return totalDownloadedBytes;
	}

	public void setTotalDownloadedBytes(long totalDownloadedBytes) {
		this.totalDownloadedBytes = totalDownloadedBytes;
	}

	public long getTotalFileLength() {
		return totalFileLength;
	}

	public void setTotalFileLength(long totalFileLength) {
		this.totalFileLength = totalFileLength;
	}

	public boolean isObbOnly() {
		return obbOnly;
	}

	public int getDownloadNpk() {
		return downloadNpk;
	}

	public void setDownloadNpk(int downloadNpk) {
		this.downloadNpk = downloadNpk;
	}

	public List<ObbRecord> getObbRecordlist() {
		return obbRecordlist;
	}

	public void setObbRecordlist(List<ObbRecord> obbRecordlist) {
		this.obbRecordlist = obbRecordlist;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
