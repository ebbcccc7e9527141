package com.brivovia.gamecenter.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hot search words of /search/hotkeys.html: {"status":200,"data":["word",...]}. It is kept in
 * the preferences as a serialized object.
 */
public class SearchHotkeys implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> showKeys = new ArrayList<String>();

	/**
	 * Returns null when "data" holds no word, so a stored set is not replaced by an empty one.
	 * Empty entries are dropped.
	 */
	public static SearchHotkeys parse(JSONObject response) throws JSONException {
		if (response == null) {
			return null;
		}
		JSONArray data = response.optJSONArray("data");
		if (data == null) {
			return null;
		}
		SearchHotkeys entity = new SearchHotkeys();
		for (int i = 0, len = data.length(); i < len; i++) {
			String key = data.getString(i).trim();
			if (key.length() > 0) {
				entity.showKeys.add(key);
			}
		}
		return entity.showKeys.isEmpty() ? null : entity;
	}

	public List<String> getShowKeys() {
		return showKeys;
	}

	/**
	 * One of the words, picked at random on each call.
	 */
	public String getRandomHint() {
		if (showKeys.isEmpty()) {
			return null;
		}
		return showKeys.get(new Random().nextInt(showKeys.size()));
	}
}
