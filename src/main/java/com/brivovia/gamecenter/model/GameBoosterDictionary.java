package com.brivovia.gamecenter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The three lists the booster sorts installed apps by. Each starts empty, so callers can add to a
 * fresh dictionary.
 */
public class GameBoosterDictionary {
	/** Lower-case name keywords of apps that are not games. */
	private List<String> appNames = new ArrayList<String>();
	/** Package names of apps that are not games. */
	private List<String> packageNames = new ArrayList<String>();
	/** Package names of popular games. */
	private List<String> popularGames = new ArrayList<String>();

	public List<String> getAppNames() {
		return appNames;
	}

	public void setAppNames(List<String> appNames) {
		this.appNames = appNames;
	}

	public List<String> getPackageNames() {
		return packageNames;
	}

	public void setPackageNames(List<String> packageNames) {
		this.packageNames = packageNames;
	}

	public List<String> getPopularGames() {
		return popularGames;
	}

	public void setPopularGames(List<String> popularGames) {
		this.popularGames = popularGames;
	}
}
