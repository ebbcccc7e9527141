package com.brivovia.gamecenter.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suggestions of /search/smarttips.html for a typed keyword: the keyword, the one game that
 * matches it (if any) and a list of keyword tips.
 */
public class SearchSmarttips {
	private String keyword;
	private App app;
	private List<String> tipsList;

	/**
	 * Reads "keyword" (string), "app" (object with the keys of a list row; optional) and "data"
	 * (array of strings; optional). A missing or empty part gives null for its getter.
	 */
	public static SearchSmarttips parse(JSONObject response) throws JSONException {
		if (response == null) {
			return null;
		}
		SearchSmarttips entity = new SearchSmarttips();
		entity.keyword = response.optString("keyword");

		JSONObject object = response.optJSONObject("app");
		if (object != null) {
			App app = new App(object.optString("appid"), object.optString("name"),
					object.optString("versionName"), object.optInt("versionCode"),
					object.optString("signature"), object.optInt("gameId"),
					object.optString("iconurl"), object.optString("downloadUrl"),
					object.optString("clickurl"), object.optInt("downloadcnt"),
					object.optInt("packagesize"), object.optDouble("level"),
					object.optInt("hasdpk"));
			app.setType(Api.SIMPLEAPP_SEARCH);
			app.setNpkdataSize(object.optLong("dpksize"));
			app.setCategory(object.optString("category"));
			entity.app = app;
		}

		JSONArray data = response.optJSONArray("data");
		if (data != null && data.length() > 0) {
			entity.tipsList = new ArrayList<String>(data.length());
			for (int i = 0, len = data.length(); i < len; i++) {
				entity.tipsList.add(data.getString(i));
			}
		}
		return entity;
	}

	public String getKeyword() {
		return keyword;
	}

	public App getApp() {
		return app;
	}

	public List<String> getTipsList() {
		return tipsList;
	}
}
