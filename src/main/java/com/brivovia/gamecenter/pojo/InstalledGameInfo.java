package com.brivovia.gamecenter.pojo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

/**
 * An installed game. Two infos are equal when they name the same package, so a fresh info can
 * replace the stored one of its package in a list.
 */
public class InstalledGameInfo {
	public PackageInfo packageInfo;
	/** -1 until the server names the game. */
	public int gameId = -1;
	public String gameName;
	/** Sizes of the package; set later, when the size query answers. */
	public PackageStats mPackageStats;

	public InstalledGameInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof InstalledGameInfo)) {
			return false;
		}
		String pkg = ((InstalledGameInfo) o).packageInfo.packageName;
		return packageInfo.packageName == null ? pkg == null : packageInfo.packageName.equals(pkg);
	}

	@Override
	public int hashCode() {
		return packageInfo.packageName == null ? 0 : packageInfo.packageName.hashCode();
	}
}
