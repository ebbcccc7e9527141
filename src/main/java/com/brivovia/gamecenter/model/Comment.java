/*
 * Carries one comment as three strings set by setters. time is kept as text, so nothing here
 * parses it or orders comments by it.
 */
package com.brivovia.gamecenter.model;

/**
 * One user comment of an app.
 */
public class Comment {
	private String name;
	private String message;
	private String time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
