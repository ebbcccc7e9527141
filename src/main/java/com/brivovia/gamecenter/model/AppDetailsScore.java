package com.brivovia.gamecenter.model;

/**
 * The rating summary of an app: the average score and the number of ratings.
 */
public class AppDetailsScore {
	private String average;
	private int rates;

	public String getAverage() {
		return average;
	}

	public void setAverage(String average) {
		this.average = average;
	}

	public int getRates() {
		return rates;
	}

	public void setRates(int rates) {
		this.rates = rates;
	}
}
