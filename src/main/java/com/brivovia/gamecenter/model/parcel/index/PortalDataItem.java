package com.brivovia.gamecenter.model.parcel.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One panel of the home portal. type says which panel shows it and what datas holds: games, featured
 * collections, a single game, categories or rolling games. A banner or daily panel carries its
 * section in bannerData or daily3Data instead.
 */
public class PortalDataItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Values of type, compared ignoring case. */
	public static final String BANNER_TYPE = "banner";
	public static final String DAILY3_TYPE = "daily";
	public static final String GAME_TYPE = "game";
	public static final String FEATURE_TYPE = "feature";
	public static final String SINGLEGAME_TYPE = "singlegame";
	public static final String CATEGORY_TYPE = "category";
	public static final String ROLLING_TYPE = "rolling";

	public String type;
	public String title;
	public String brief;
	/** The colmid of the panel's "more" page. */
	public String columnid;
	/** "h" shows the games in a horizontal row, anything else as a list. */
	public String liststyle;
	/** What a game of a horizontal row shows below its name: "size", "star", "price" or the count. */
	public String specialstyle;
	public int pageSize;
	/**
	 * The entries of the panel, one class per type. It stays null when "data" holds none, so a
	 * panel never gets an empty list.
	 */
	public List<Object> datas;
	public BannerData bannerData;
	public Daily3Data daily3Data;

	/**
	 * Returns null for a null object. Missing strings become "" and a missing pagesize becomes 0.
	 */
	public static PortalDataItem parse(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		PortalDataItem entity = new PortalDataItem();
		entity.type = jsonObject.optString("type");
		entity.title = jsonObject.optString("title");
		entity.brief = jsonObject.optString("brief");
		entity.columnid = jsonObject.optString("columnid");
		entity.liststyle = jsonObject.optString("liststyle");
		entity.specialstyle = jsonObject.optString("specialstyle");
		entity.pageSize = jsonObject.optInt("pagesize");

		if (entity.type.equalsIgnoreCase(BANNER_TYPE)) {
			entity.bannerData = BannerData.parse(jsonObject);
			return entity;
		}
		if (entity.type.equalsIgnoreCase(DAILY3_TYPE)) {
			entity.daily3Data = Daily3Data.parse(jsonObject);
			return entity;
		}

		JSONArray arrDatas = jsonObject.optJSONArray("data");
		if (arrDatas != null && arrDatas.length() > 0) {
			int j = arrDatas.length();
			List<Object> datas = new ArrayList<Object>(j);

			for (int k = 0; k < j; k++) {
				JSONObject obj = arrDatas.optJSONObject(k);
				Object data = null;
				if (entity.type.equalsIgnoreCase(GAME_TYPE)) {
					data = PortalDataGameTypeItem.parse(obj);
				} else if (entity.type.equalsIgnoreCase(FEATURE_TYPE)) {
					data = PortalDataFeactureTypeItem.parse(obj);
				} else if (entity.type.equalsIgnoreCase(SINGLEGAME_TYPE)) {
					data = PortalDataSingleGameTypeItem.parse(obj);
				} else if (entity.type.equalsIgnoreCase(CATEGORY_TYPE)) {
					data = PortalDataCategoryTypeItem.parse(obj);
				} else if (entity.type.equalsIgnoreCase(ROLLING_TYPE)) {
					data = PortalDataRollingTypeItem.parse(obj);
				}

				// Elements that are not objects, and every element of an unknown type, are dropped.
				if (data != null) {
					datas.add(data);
				}
			}

			if (datas.size() > 0) {
				entity.datas = datas;
			}
		}

		return entity;
	}

	public PortalDataItem() {
	}
}
