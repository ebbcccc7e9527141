package com.brivovia.gamecenter.model;

/**
 * The base information of the details page: the App fields plus intro, brief, screenshots, upload
 * time and official price.
 */
public class AppDetailsBaseInfo extends App {
	private static final long serialVersionUID = 1L;

	/** The APK address used by the self-upgrade. */
	private String apkUrl;
	private String brief;
	private String intro;
	/** Screenshot addresses, separated by ",". */
	private String screenshotUrl;
	private String screenshotShape;
	/** ms */
	private long uploadTime;
	private double officialPrice;
	private String officialPriceUnit;

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getScreenshotUrl() {
		return screenshotUrl;
	}

	public void setScreenshotUrl(String screenshotUrl) {
		this.screenshotUrl = screenshotUrl;
	}

	public void setScreenshotShape(String screenshotShape) {
		this.screenshotShape = screenshotShape;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}

	public double getOfficialPrice() {
		return officialPrice;
	}

	public void setOfficialPrice(double officialPrice) {
		this.officialPrice = officialPrice;
	}

	public String getOfficialPriceUnit() {
		return officialPriceUnit;
	}

	public void setOfficialPriceUnit(String officialPriceUnit) {
		this.officialPriceUnit = officialPriceUnit;
	}
}
