package com.brivovia.gamecenter.model;

/**
 * One OBB file of a data package download, as a row of table obb_info holds it.
 */
public class ObbRecord {
	private String pkgName;
	private String obbUrl;
	private String obbDestPath;
	/** The key of the row: one per OBB file. */
	private String signature;
	private long downloadedBytes;
	private long fileLength;
	/** The download state of this file, 3 = done. */
	private int state;

	public ObbRecord(String pkgName, String obbUrl, String obbDestPath, String signature,
			long downloadedBytes, long fileLength, int state) {
		this.pkgName = pkgName;
		this.obbUrl = obbUrl;
		this.obbDestPath = obbDestPath;
		this.signature = signature;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.state = state;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getObbUrl() {
		return obbUrl;
	}

	public String getObbDestPath() {
		return obbDestPath;
	}

	public String getSignature() {
		return signature;
	}

	public long getFileLength() {
		return fileLength;
	}

	public int getState() {
		return state;
	}
}
