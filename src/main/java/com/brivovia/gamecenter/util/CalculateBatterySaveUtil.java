/*
 * Produces a randomized estimate of the minutes a user could save and formats it as hours and
 * minutes. The ranges grow with the battery level and the saving mode. A fresh random value is
 * drawn on every call, so two calls with the same inputs usually differ.
 */
package com.brivovia.gamecenter.util;

import java.util.Random;

/**
 * 计算出可节省的时间
 */
public class CalculateBatterySaveUtil {
	
	//不省电模式  仅仅使用“杀后台模式”省电
	public static final int JUSTCLEARMEMORY = 0;
	//正常模式
	public static final int NORMALMODE = 1;
	//省电模式
	public static final int SAVINGMODE = 2;
    //超级省电模式
	public static final int SUPERMODE = 3;

	//电池低电量
	private static final int BATTERYLEVELLOWER = 20;
	//电池中等电量
	private static final int BATTERYLEVELMIDDLE = 50;
	
	/**
	 * 
	 * @param batterylevel   当前电池电量
	 * @param savingMode   模式
	 * @param percent  内存占比
	 * @return 可节省的分钟数
	 */
	private static int countTimeSaveAmount(int batterylevel, int savingMode,
			float percent) {
		// A new Random is used for each call. The total is a memory part, scaled by percent and
		// raised to at least 5, plus a mode part.
		Random x = new Random();
		// 杀后台省电分钟数
		int clearMemor;
		// 省电模式省电分钟数
		int savingMinute;
		int all;
		// Battery bands are at or below 20, at or below 50, and above 50. For example, level 40 in
		// SAVINGMODE with percent 0.5 gives a memory part of 15 to 44 and a mode part of 30 to 59,
		// so 45 to 103 minutes in all.
		if (batterylevel <= BATTERYLEVELLOWER) {
			clearMemor = (int) ((x.nextInt(30) + 1) * percent);
			if (clearMemor < 5) {
				clearMemor = 5;
			}
			if (savingMode == NORMALMODE) {
				savingMinute = x.nextInt(15) + 1;
			} else if (savingMode == SAVINGMODE) {
				savingMinute = x.nextInt(15) + 15;
			} else if (savingMode == SUPERMODE) {
				savingMinute = x.nextInt(15) + 30;
			} else {
				// JUSTCLEARMEMORY and any unrecognized mode add a single minute.
				savingMinute = 1;
			}
			all = clearMemor + savingMinute;
		} else if (batterylevel <= BATTERYLEVELMIDDLE) {
			clearMemor = (int) ((x.nextInt(60) + 30) * percent);
			if (clearMemor < 5) {
				clearMemor = 5;
			}
			if (savingMode == NORMALMODE) {
				savingMinute = x.nextInt(15) + 15;
			} else if (savingMode == SAVINGMODE) {
				savingMinute = x.nextInt(30) + 30;
			} else if (savingMode == SUPERMODE) {
				savingMinute = x.nextInt(30) + 60;
			} else {
				savingMinute = 1;
			}
			all = clearMemor + savingMinute;
		} else {
			clearMemor = (int) ((x.nextInt(60) + 60) * percent);
			if (clearMemor < 5) {
				clearMemor = 5;
			}
			if (savingMode == NORMALMODE) {
				savingMinute = x.nextInt(30) + 30;
			} else if (savingMode == SAVINGMODE) {
				savingMinute = x.nextInt(60) + 60;
			} else if (savingMode == SUPERMODE) {
				savingMinute = x.nextInt(60) + 120;
			} else {
				savingMinute = 1;
			}
			all = clearMemor + savingMinute;
		}
		return all;
	}

	/**
	 * 
	 * @param batterylevel  当前电池电量
	 * @param savingMode   模式
	 * @param percent  内存占比
	 */
	public static String getSavingTime(int batterylevel, int savingMode,
			float percent) {
		String result = "";
		int all;
		all = countTimeSaveAmount(batterylevel, savingMode, percent);
		int hour = all / 60;
		int rest = all % 60;
		// Under an hour, only minutes are shown: 45 gives "45min" and 75 gives "1h 15min".
		if (hour == 0) {
			result = rest + "min";
		} else {
			result = hour + "h " + rest + "min";
		}
		return result;
	}

	/**
	 * 
	 * @param batterylevel  当前电池电量
	 * @param savingMode   模式
	 * @param percent  内存占比
	 * @return 0 时  1 分
	 */
	public static int[] getSavingTimeArray(int batterylevel, int savingMode,
			float percent) {
		int all;
		all = countTimeSaveAmount(batterylevel, savingMode, percent);
		int hour = all / 60;
		int rest = all % 60;
		// Returns {hours, minutes} from its own random draw, so it need not match a getSavingTime
		// result for the same inputs.
		return new int[] { hour, rest };
	}

}
