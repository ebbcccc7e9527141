package com.brivovia.gamecenter.model;

/**
 * One screenshot of the details page: its address, its place in the row and whether a click opens
 * it.
 */
public class IntroImage {
	private String url;
	private int position;
	private boolean clickAble;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isClickAble() {
		return clickAble;
	}

	public void setClickAble(boolean clickAble) {
		this.clickAble = clickAble;
	}
}
