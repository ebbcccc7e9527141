/*
 * Shared constants: tab indices, broadcast action names, source tags, upgrade check modes and
 * download list groups.
 */
package com.brivovia.gamecenter.util;

/**
 * 公共常量
 */
public class Constant {
	// tab
	public static final int TAB_FILEMANAGER = 0;
	public static final int TAB_BOOSTER = 1;
	
	/**
	 * These action strings carry no package prefix, so senders and receivers must use exactly
	 * these values.
	 */
	public static final String ACTION_GAMEBOOSTERAPP_CHANGED = "gamebooster_changed";
	public static final String ACTION_INSTALLAPP_CHANGED = "installed_changed";
	
	public static final String FROM_SECONDARY = "secondary";
	public static final String FORM_PRIMARY = "primary";
	public static final String FROM_VALUE = "value";
	
	public static final String ACTION_ONLY_DOWNLOAD_OBB_SUCCESS = "only_download_obb_success";
	
	public static final int MODEL_MANUAL_CHECK_UPGRADE = 1;
	public static final int MODEL_AUTO_CHECK_UPGRADE = 2;
	
	// 下载分组
	public static final int GROUP_DOWN_DOWNLOADING = 0;
	public static final int GROUP_DOWN_DOWNLOADED = 1;
	public static final int GROUP_DOWN_UPDATE = 2;
	
}
