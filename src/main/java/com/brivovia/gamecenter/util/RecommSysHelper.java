/*
 * Keeps a running interest score for each game category and picks the category with the highest
 * score. Tunable parameters live in one preferences file and category scores in another; both
 * files are opened lazily and cached in static fields. init fetches per-event increments and score
 * bounds from NetService at most once a day, and writes built-in defaults when the response is
 * unusable. putCategoryScore adds the increment for an event type to a category's stored score and
 * clamps the result to the bounds. createMaxResult reads every stored score, weights a few
 * categories, breaks ties, and saves the winning category name under PRE_KEY_MAX_CATEGORY.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.network.NetService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommSysHelper {

	/** 特殊的游戏类别，根据Category名称取特殊的值进行逻辑处理 */
	private static String[] specialCategory = { "racing", "action", "shooting",
			"arcade" };

	/** 参数获取的key */
	public final static String SOCRE_APP_DETAIL_ENTER = "socre_app_detail_enter";// 点击的分数
	public final static String SCORE_APP_DETAIL_EXIT = "score_app_detail_exit";// 退出详情页的分数
	public final static String SCORE_APP_DOWNLOAD = "score_app_download";// 下载的分数
	public final static String SCORE_FIRST_APP_INIT = "score_first_app_init";// 初始化数据时的分数
	public final static String SCORE_HOME_CATEGORY_CLICK = "score_home_category_click";// 首页点击按钮进入分类的分数

	public final static String SCORE_PUSHSERVICE_APP_DETAIL_ENTER = "score_pushservice_app_detail_enter";// 推送进入应用详情的值
	public final static String SCORE_PUSHSERVICE_APP_DETAIL_EXIT = "score_pushservice_app_detail_exit";// 推送退出详情页的值
	public final static String SCORE_PUSHSERVICE_APP_DETAIL_DOWNLOAD = "score_pushservice_app_detail_download";// 推送从详情页开始下载的值
	public final static String SCORE_PUSHSERVICE_APP_DOWNLOAD = "score_pushservice_app_download";// 推送从列表页开始下载的值

	/** 分数等参数的存储的key值 */
	private static String[] scoreKeys = { SCORE_FIRST_APP_INIT,
			SCORE_HOME_CATEGORY_CLICK,
			// Detail
			SOCRE_APP_DETAIL_ENTER,
			// Download
			SCORE_APP_DOWNLOAD,
			// Exit Detail
			SCORE_APP_DETAIL_EXIT,
			// Result PushService Param
			SCORE_PUSHSERVICE_APP_DETAIL_EXIT,// 推送退出详情页的值
			SCORE_PUSHSERVICE_APP_DETAIL_ENTER,// 推送进入应用详情的值
			SCORE_PUSHSERVICE_APP_DETAIL_DOWNLOAD,// 推送从详情页开始下载的值
			SCORE_PUSHSERVICE_APP_DOWNLOAD// 推送从列表页开始下载的值
	};

	/** 分数默认值 */
	private static float[] defaultScores = { 12f, 12f, 12f, 10f, -10f, -10f, 0f,
			10f, 10f };

	/**
	 * 评分最大值
	 */
	public static final float MAX_SCROE = 30.0f;

	/**
	 * 评分最小值
	 */
	public static final float MIN_SCROE = 0f;

	/**
	 * 隐式点击时等于之前点击的类别的运营位之间
	 */
	public static final float SCORE_EQUAL_OPRATE = -2f;

	/**
	 * 特殊特定类别的运营位
	 */
	public static final float SPECIAL_CATEGORY_OPRATE = 0.5f;

	/** 评分特殊字符拼接的分隔参数 */
	private final static String SCORE_RESULT_SPLIT_STR = "_";

	/** 默认参数SharedPreferences文件名称 */
	private final static String PREFERENCE_DEFAULT = "Recomm_default";

	/** 分类评分SharedPreferences文件名称 */
	private static final String PREFERENCE_CATEGORY_SCORE = "Recomm_category_score";

	/**
	 * These keys, like the event keys above, are read from the default preferences file. init
	 * writes them from the built-in constants on fallback, and stores every key the server returns
	 * as is, so server data under the same names replaces them.
	 */
	private final static String PRES_KEY_SCORE_EQUAL_OPRATE = "pres_score_equal_oprate";// 隐式点击时等于之前点击的类别的运营位之间
																						// 服务器可下发
	private final static String PRES_KEY_SPECIAL_CATEGORY_OPRATE = "pres_special_category_oprate";// 特殊类别运营位
																									// 服务器可下发
	private final static String PRES_KEY_MIN_SCROE = "pres_min_scroe";// 新的最小值
																		// 服务可下发
	private final static String PRES_KEY_MAX_SCROE = "pres_max_scroe";// 新的最大值
																		// 服务可下发

	private final static String PRES_KEY_VER = "pres_key_ver";// 数据版本号 服务可下发
	/**
	 * Holds the millis of the last init run, whether or not the fetch worked; init does nothing
	 * again until 24 hours after it.
	 */
	private final static String PRES_KEY_LAST_INIT_TIME = "pres_last_init_time";// 上次更新时间
																				// 每隔一天获取一次

	/** 计算公式结果的key */
	public final static String PRE_KEY_MAX_CATEGORY = "pre_key_max_category_recomm";

	/**
	 * volatile is needed for the double-checked locking below, so that another thread never reads
	 * a reference that is only partly published.
	 */
	private volatile static SharedPreferences mDefaultPrefs = null;
	private volatile static SharedPreferences mScorePrefs = null;

	/**
	 * Opens the category score file on first use through the application instance, which must
	 * already exist by then.
	 */
	private static SharedPreferences getScoreSharedPreferences() {
		if (mScorePrefs == null) {
			synchronized (RecommSysHelper.class) {
				if (mScorePrefs == null) {
					mScorePrefs = BrivoViaApplication.getInstance()
							.getSharedPreferences(PREFERENCE_CATEGORY_SCORE,
									Context.MODE_PRIVATE);
				}
			}
		}
		return mScorePrefs;
	}

	/**
	 * Lazily opened file for parameters and results; it is public so that other code can read
	 * values such as PRE_KEY_MAX_CATEGORY.
	 */
	public static SharedPreferences getDefaultSharedPreferences() {
		if (mDefaultPrefs == null) {
			synchronized (RecommSysHelper.class) {
				if (mDefaultPrefs == null) {
					mDefaultPrefs = BrivoViaApplication.getInstance()
							.getSharedPreferences(PREFERENCE_DEFAULT, Context.MODE_PRIVATE);
				}
			}
		}
		return mDefaultPrefs;
	}

	/**
	 * The file name is compared case-insensitively, and any name other than the score file goes to
	 * the default file. Values that are not Boolean, Integer, Long, String or Float are skipped,
	 * but the empty edit is still saved.
	 */
	private static void putObj(String preferenceName, final String key,
			Object obj) {
		SharedPreferences.Editor tmpEditor;
		if (preferenceName.equalsIgnoreCase(PREFERENCE_CATEGORY_SCORE)) {
			tmpEditor = getScoreSharedPreferences().edit();
		} else {
			tmpEditor = getDefaultSharedPreferences().edit();
		}
		final SharedPreferences.Editor editor = tmpEditor;

		if (obj instanceof Boolean)
			editor.putBoolean(key, (Boolean) obj);
		else if (obj instanceof Integer)
			editor.putInt(key, (Integer) obj);
		else if (obj instanceof Long)
			editor.putLong(key, (Long) obj);
		else if (obj instanceof String)
			editor.putString(key, (String) obj);
		else if (obj instanceof Float)
			editor.putFloat(key, (Float) obj);

		// apply() is used from API level 9; it updates the in-memory values at once and writes to
		// disk asynchronously.
		if (Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			Thread t = new Thread() {
				public void run() {
					editor.commit();
				}
			};
			t.run();
		}
	}

	public static void putDefaultObj(String key, Object obj) {
		putObj(PREFERENCE_DEFAULT, key, obj);
	}

	/**
	 * @Description 设置评分
	 * @param categoryName
	 * @param scroeType
	 */
	public static void putCategoryScore(String categoryName, String scroeType) {
		// A null or empty name is ignored. Names are lowercased, so "Racing" and "racing" share
		// one entry, and that entry matches the lowercase specialCategory list.
		if (!TextUtils.isEmpty(categoryName)) {
			categoryName = categoryName.toLowerCase();
			float localScroe = getCategoryScore(categoryName);
			// scroeType is a key in the default file that holds the increment for this event. A
			// missing key or 0 leaves the stored score and its timestamp untouched. With the
			// built-in defaults, SCORE_PUSHSERVICE_APP_DETAIL_ENTER is 0, so that event has no
			// effect.
			float scroe = getDefaultSharedPreferences().getFloat(scroeType, 0);

			if (scroe != 0.0f) {
				// The bounds are read from preferences because init may replace them with server
				// values; they default to 0 and 30.
				float maxScroe = getDefaultSharedPreferences().getFloat(
						PRES_KEY_MAX_SCROE, MAX_SCROE);
				float minScore = getDefaultSharedPreferences().getFloat(
						PRES_KEY_MIN_SCROE, MIN_SCROE);

				// Example: a stored 25 plus a download increment of 10 gives 35, which is clamped
				// to 30 and saved as "30.0_" followed by the current millis.
				localScroe += scroe;

				if (localScroe > maxScroe) {
					localScroe = maxScroe;
				}

				// Example: a stored 5 plus a detail-exit increment of -10 gives -5, which is
				// raised to 0.
				if (localScroe < minScore) {
					localScroe = minScore;
				}

				StringBuffer result = new StringBuffer();

				// The timestamp after "_" is read back by createMaxResult to order categories with
				// equal scores.
				result.append(localScroe).append(SCORE_RESULT_SPLIT_STR)
						.append(System.currentTimeMillis());

				putObj(PREFERENCE_CATEGORY_SCORE, categoryName,
						result.toString());
			}
		}
	}

	/**
	 * @Description 设置评分
	 * @param categoryName
	 * @param score
	 */
	public static void putCategoryScore(String categoryName, float score) {
		// Unlike the overload above, this one stores an absolute score rather than adding an
		// increment. createMaxResult uses it to save a tie adjustment, and the same bounds apply.
		if (!TextUtils.isEmpty(categoryName)) {
			categoryName = categoryName.toLowerCase();
			float maxScroe = getDefaultSharedPreferences().getFloat(
					PRES_KEY_MAX_SCROE, MAX_SCROE);
			float minScore = getDefaultSharedPreferences().getFloat(
					PRES_KEY_MIN_SCROE, MIN_SCROE);

			if (score > maxScroe) {
				score = maxScroe;
			}

			if (score < minScore) {
				score = minScore;
			}

			StringBuffer result = new StringBuffer();

			result.append(score).append(SCORE_RESULT_SPLIT_STR)
					.append(System.currentTimeMillis());

			putObj(PREFERENCE_CATEGORY_SCORE, categoryName, result.toString());
		}
	}

	/**
	 * @Description 获得类别的评分
	 * @param categoryName
	 * @return
	 */
	private static float getCategoryScore(String categoryName) {
		// Returns 0 for a category with no entry; otherwise it parses the text before the first
		// "_".
		String result = getScoreSharedPreferences().getString(categoryName, "");
		if (TextUtils.isEmpty(result)) {
			return 0;
		} else {
			return Float.valueOf(result.split(SCORE_RESULT_SPLIT_STR)[0]);
		}
	}

	/**
	 * @Description 初始化
	 */
	public static synchronized void init() {
		// Skips the whole run within 24 hours (86,400,000 ms) of the last run. Because the class
		// lock serializes callers, a second concurrent call sees the timestamp written by the
		// first.
		long lastInitTimestamp = getDefaultSharedPreferences().getLong(
				PRES_KEY_LAST_INIT_TIME, 0);
		long onedaytimestamp = 24 * 60 * 60 * 1000;
		if (lastInitTimestamp != 0
				&& (lastInitTimestamp + onedaytimestamp > System
						.currentTimeMillis())) {
			return;
		}

		boolean isNeedInitData = false;

		try {
			// The local data version is sent with the request. A 304 status means nothing changed,
			// and the values already stored are kept.
			String loaclVer = getDefaultSharedPreferences().getString(
					PRES_KEY_VER, "");
			JSONObject jsonObject = NetService
					.getRecommSysData(loaclVer);

			if (jsonObject != null) {
				int status = jsonObject.optInt("status");
				if (status == 200) {
					JSONArray array = jsonObject
							.optJSONArray("data");
					// A 200 status with a missing or empty data array is treated as a failure and
					// falls back to the defaults.
					int count = array == null ? 0 : array.length();
					if (count > 0) {

						for (int i = 0; i < count; i++) {
							JSONObject recommData = array.getJSONObject(i);
							String key = recommData
									.optString("key");

							String scoreStr = recommData
									.optString("score");

							// Each entry's score text is stored as a float under its own key. This
							// can set an event increment as well as a bound or weight key.
							float score = Float.parseFloat(scoreStr);

							LogUtils.e("get data:" + key + ": " + score);

							putObj(PREFERENCE_DEFAULT, key, score);
						}

					} else {
						// 数据有问题 需要设置默认值
						isNeedInitData = true;
					}
				} else if (status == 304) {
					// version 没有变化,使用之前数据
				} else {
					// 表示有问题 需要设置默认值
					isNeedInitData = true;
				}

				// The version is saved whenever it is non-empty, whatever the status was.
				String ver = jsonObject.optString("ver");

				if (!TextUtils.isEmpty(ver)) {
					putDefaultObj(PRES_KEY_VER, ver);
				}
			} else {
				// 表示有问题 需要设置默认值
				isNeedInitData = true;
			}

		} catch (JSONException e) {
			// A malformed response falls back to the defaults just as a failed request does.
			e.printStackTrace();
			// 表示有问题 需要设置默认值
			isNeedInitData = true;
		}

		// The fallback overwrites the bounds, both weights and every event increment with the
		// built-in values.
		if (isNeedInitData) {
			putDefaultObj(PRES_KEY_MAX_SCROE, MAX_SCROE);
			putDefaultObj(PRES_KEY_MIN_SCROE, MIN_SCROE);
			putDefaultObj(PRES_KEY_SCORE_EQUAL_OPRATE, SCORE_EQUAL_OPRATE);
			putDefaultObj(PRES_KEY_SPECIAL_CATEGORY_OPRATE,
					SPECIAL_CATEGORY_OPRATE);

			// scoreKeys[i] gets defaultScores[i], so the two arrays must keep the same order and
			// length. For example, index 0 gives SCORE_FIRST_APP_INIT 12 and index 4 gives
			// SCORE_APP_DETAIL_EXIT -10.
			for (int i = 0; i < scoreKeys.length; i++) {
				putDefaultObj(scoreKeys[i], defaultScores[i]);
			}
		}

		// Reached on every path that did not return early, so a failed fetch is also not retried
		// for a day.
		putDefaultObj(PRES_KEY_LAST_INIT_TIME, System.currentTimeMillis());
	}

	/**
	 * @Description 根据评分计算出结果 保存结果数据
	 */
	public static void createMaxResult() {
		LogUtils.i("createMaxResult==============");

		// The values are strings because putCategoryScore writes only strings to this file.
		Map<String, String> map = (Map<String, String>) getScoreSharedPreferences()
				.getAll();

		// With no scored category, PRE_KEY_MAX_CATEGORY keeps whatever value it had before.
		if (map == null || map.size() == 0) {
			return;
		}

		List<Result> results = new ArrayList<Result>();

		for (Map.Entry<String, String> entry : map.entrySet()) {
			String category = entry.getKey();
			List<String> specialCategorys = Arrays.asList(specialCategory);

			String result = entry.getValue();
			float score = 0f;
			long updateTime = 0;
			if (!TextUtils.isEmpty(result)) {
				// A value without "_" gets updateTime 0, so it sorts after timestamped entries
				// that have the same score.
				String[] values = result.split(SCORE_RESULT_SPLIT_STR);
				if (values.length == 1) {
					score = Float.parseFloat(values[0]);
				} else {
					score = Float.parseFloat(values[0]);
					updateTime = Long.parseLong(values[1]);
				}
			}

			// Example: racing stored at 20 with the default weight of 0.5 competes as 10. Only the
			// in-memory copy is scaled; the stored score is unchanged.
			if (specialCategorys.contains(category)) {
				// Special Category Opration
				score *= getDefaultSharedPreferences().getFloat(
						PRES_KEY_SPECIAL_CATEGORY_OPRATE,
						SPECIAL_CATEGORY_OPRATE);
			}
			Result resultElement = new Result(category, score, updateTime);
			results.add(resultElement);
		}

		if (results.size() == 0) {
			return;
		} else if (results.size() == 1) {

			LogUtils.i("createMaxResult " + results.get(0).category);
			// A single category wins whatever its score is.
			putDefaultObj(PRE_KEY_MAX_CATEGORY, results.get(0).category);
		} else {
			// Sorts highest score first, and among equal scores the most recently updated first
			// (see compareTo).
			Collections.sort(results);

			LogUtils.v("sort:" + results);

			// 判断分数相等的情况下 前两个 是否一样
			while (results.get(0).score == results.get(1).score) {

				// 需要在第一个计数的分数上 同上次点击的运营位做值的跳转
				Result target = results.get(0);

				// When the top two scores are equal, the leading entry, which is the newer one,
				// has SCORE_EQUAL_OPRATE (default -2) added, and the list is sorted again.
				// Example: puzzle 8 updated at t=200 and sports 8 at t=100; puzzle drops to 6, so
				// sports wins. The loop repeats until the top two differ.
				float oldTargetScore = target.score;

				target.score = oldTargetScore
						+ getDefaultSharedPreferences().getFloat(
								PRES_KEY_SCORE_EQUAL_OPRATE,
								SCORE_EQUAL_OPRATE);

				// The same offset is applied to the unweighted stored score and clamped by the
				// absolute overload, which also refreshes that category's timestamp.
				float localScroe = getCategoryScore(target.category);

				// 同样的逻辑修改掉存储中的结果
				putCategoryScore(target.category, localScroe
						+ getDefaultSharedPreferences().getFloat(
								PRES_KEY_SCORE_EQUAL_OPRATE,
								SCORE_EQUAL_OPRATE));

				Collections.sort(results);

				LogUtils.v("sort handl:" + results);
			}

			LogUtils.i("createMaxResult " + results.get(0).category);
			// Only the category name is saved; its score is not.
			putDefaultObj(PRE_KEY_MAX_CATEGORY, results.get(0).category);
		}
	}

	/**
	 * 分数分类
	 * 
	 */
	public static class Result implements Comparable<Result> {
		/** 分类 */
		String category;
		/**
		 * 评分
		 */
		float score;

		/**
		 * 最后的更新时间
		 */
		long updateTime;

		/**
		 * Holds one category's effective score and last update time for sorting.
		 */
		public Result(String category, float score, long updateTime) {
			this.category = category;
			this.score = score;
			this.updateTime = updateTime;
		}

		@Override
		public int compareTo(Result another) {
			// Orders in descending order. Example: scores 12 and 9 put 12 first. For equal scores,
			// update times 300 and 100 put 300 first.
			int scoreCompare = Float.valueOf(score).compareTo(
					Float.valueOf(another.score));

			if (scoreCompare == 0) {
				// The arguments are swapped so that the later update time sorts first.
				int timeCompare = Long.valueOf(another.updateTime).compareTo(
						Long.valueOf(updateTime));
				return timeCompare;
			} else {
				// The arguments are swapped so that the higher score sorts first.
				return Float.valueOf(another.score).compareTo(
						Float.valueOf(score));
			}
		}

		@Override
		public String toString() {
			// Used by the sort log lines in createMaxResult.
			return category + " " + score + " " + updateTime;
		}
	}

}
