/*
 * Holds one category entry as plain fields, each set by its own setter. Nothing here checks or
 * derives values, so every field stays null, or 0 for orderId, until it is set.
 */
package com.brivovia.gamecenter.model;

/**
 * One game category: its name, icon, click address and the names of its first three games.
 */
public class Category {
	private String clickUrl;
	private String imageUrl;
	private String title;
	private int orderId;
	private String type;
	/**
	 * The three game names are separate fields rather than a list, so a category given fewer names
	 * leaves the later fields null.
	 */
	private String first;
	private String second;
	private String third;

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public String getThird() {
		return third;
	}

	public void setThird(String third) {
		this.third = third;
	}
}
