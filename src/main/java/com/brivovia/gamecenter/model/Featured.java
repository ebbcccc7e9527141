/*
 * Holds one featured collection as plain fields set one at a time. Each field stays null or 0
 * until its setter runs, and no field is derived from another.
 */
package com.brivovia.gamecenter.model;

/**
 * One featured collection. Its id is the colmid of its detail page.
 */
public class Featured {
	private int id;
	private String name;
	private String imageUrl;
	private String description;
	private String detail;
	/**
	 * Stored as given; nothing in this class counts games or checks this number against a list.
	 */
	private int gamecnt;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getGamecnt() {
		return gamecnt;
	}

	public void setGamecnt(int gamecnt) {
		this.gamecnt = gamecnt;
	}
}
