/*
 * Part of the stand-in backend (see StubServer): the catalogue read from stubs/server/catalogue.json,
 * the comments and scores the app posted, and the JSON shapes (app list item, details, URLs) that the
 * answers are built from. Every URL is absolute on the port the server listens on.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Catalogue {
	static final long DAY = 24L * 3600 * 1000;

	final JSONObject root;
	final String base;
	final String ver;
	final long startTime = System.currentTimeMillis();
	final List<JSONObject> apps = new ArrayList<JSONObject>();
	final List<JSONObject> collections = new ArrayList<JSONObject>();
	final List<JSONObject> categories = new ArrayList<JSONObject>();
	private final Map<Integer, List<JSONObject>> keptComments = new HashMap<Integer, List<JSONObject>>();
	private final Map<Integer, List<Float>> keptScores = new HashMap<Integer, List<Float>>();

	Catalogue(File file, String base) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		this.root = new JSONObject(text);
		this.base = base;
		this.ver = "v" + Integer.toHexString(text.hashCode());
		apps.addAll(listOf(root.getJSONArray("apps")));
		collections.addAll(listOf(root.getJSONArray("collections")));
		categories.addAll(listOf(root.getJSONArray("categories")));
	}

	/** Builds a JSONObject from key, value pairs; null values are left out. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				if (kv[i + 1] != null) {
					o.put((String) kv[i], kv[i + 1]);
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static List<JSONObject> listOf(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}
		return list;
	}

	static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	// ---- look-ups ----

	JSONObject app(int gameId) {
		for (JSONObject a : apps) {
			if (a.optInt("gameId") == gameId) {
				return a;
			}
		}
		return null;
	}

	JSONObject appByPkg(String pkg) {
		for (JSONObject a : apps) {
			if (a.optString("pkg").equals(pkg)) {
				return a;
			}
		}
		return null;
	}

	List<JSONObject> apps(JSONArray gameIds) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; gameIds != null && i < gameIds.length(); i++) {
			JSONObject a = app(gameIds.optInt(i));
			if (a != null) {
				list.add(a);
			}
		}
		return list;
	}

	/** Apps shown in lists (the client itself is not). */
	List<JSONObject> listed() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : apps) {
			if (a.optBoolean("listed", true)) {
				list.add(a);
			}
		}
		return list;
	}

	boolean isGame(String pkg) {
		JSONObject dict = root.optJSONObject("dictionary");
		if (strings(dict.optJSONArray("afp")).contains(pkg)) {
			return false;
		}
		JSONObject a = appByPkg(pkg);
		return (a != null && a.optBoolean("game", true)) || strings(dict.optJSONArray("hp")).contains(pkg);
	}

	/** new: newest first; weekly: most downloads this week; anything else: most downloads. */
	List<JSONObject> rank(String type) {
		List<JSONObject> list = listed();
		final String t = type == null ? "" : type.toLowerCase(Locale.US);
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				if (t.equals("new")) {
					return Integer.compare(a.optInt("daysAgo"), b.optInt("daysAgo"));
				}
				String key = t.equals("weekly") ? "weekly" : "downloads";
				return Long.compare(b.optLong(key), a.optLong(key));
			}
		});
		return list;
	}

	JSONObject category(String name) {
		for (JSONObject c : categories) {
			if (c.optString("name").equalsIgnoreCase(name) || String.valueOf(c.optInt("id")).equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** By numeric id, colmid or name. */
	JSONObject collection(String key) {
		for (JSONObject c : collections) {
			if (String.valueOf(c.optInt("id")).equals(key) || c.optString("colmid").equals(key)
					|| c.optString("name").equalsIgnoreCase(key)) {
				return c;
			}
		}
		return null;
	}

	/** The apps behind a colmid / columnid / catekey ("<type>.<category name>"), or null. */
	List<JSONObject> resolve(String key) {
		if (key == null) {
			return null;
		}
		JSONObject c = collection(key);
		if (c != null) {
			return apps(c.optJSONArray("games"));
		}
		JSONObject cat = category(key.substring(key.indexOf('.') + 1));
		if (cat == null) {
			return null;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : rank("top")) {
			if (a.optString("category").equalsIgnoreCase(cat.optString("name"))) {
				list.add(a);
			}
		}
		return list;
	}

	// ---- kept state: comments and scores ----

	synchronized void addComment(int gameId, String text) {
		List<JSONObject> list = keptComments.get(gameId);
		if (list == null) {
			keptComments.put(gameId, list = new ArrayList<JSONObject>());
		}
		list.add(0, obj("nickName", "Guest", "comment", text, "createTime", time(System.currentTimeMillis())));
	}

	synchronized List<JSONObject> comments(JSONObject app) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		List<JSONObject> kept = keptComments.get(app.optInt("gameId"));
		if (kept != null) {
			list.addAll(kept);
		}
		JSONArray given = app.optJSONArray("comments");
		for (int i = 0; given != null && i < given.length(); i++) {
			JSONObject c = given.optJSONObject(i);
			list.add(obj("nickName", c.optString("nick"), "comment", c.optString("text"),
					"createTime", time(startTime - c.optInt("daysAgo") * DAY)));
		}
		return list;
	}

	synchronized void addScore(int gameId, float score) {
		List<Float> list = keptScores.get(gameId);
		if (list == null) {
			keptScores.put(gameId, list = new ArrayList<Float>());
		}
		list.add(score);
	}

	synchronized int rates(JSONObject app) {
		List<Float> kept = keptScores.get(app.optInt("gameId"));
		return app.optInt("ratings") + (kept == null ? 0 : kept.size());
	}

	/** The catalogue rating averaged with the scores the app posted, one decimal. */
	synchronized double level(JSONObject app) {
		double sum = app.optDouble("rating") * app.optInt("ratings");
		List<Float> kept = keptScores.get(app.optInt("gameId"));
		if (kept != null) {
			for (Float f : kept) {
				sum += f;
			}
		}
		int n = rates(app);
		return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
	}

	synchronized void reset() {
		keptComments.clear();
		keptScores.clear();
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
	}

	// ---- URLs and files ----

	String img(String name) {
		return base + "/img/" + name + ".png";
	}

	String icon(JSONObject app) {
		return img("icon-" + app.optInt("gameId"));
	}

	static String apkName(JSONObject app) {
		return app.optString("pkg") + "_" + app.optInt("versionCode") + ".apk";
	}

	static String obbName(JSONObject app) {
		return "main." + app.optInt("versionCode") + "." + app.optString("pkg") + ".obb";
	}

	String apkUrl(JSONObject app) {
		return base + "/files/" + apkName(app);
	}

	String downloadUrl(JSONObject app) {
		return app.optBoolean("market") ? "market://details?id=" + app.optString("pkg") : apkUrl(app);
	}

	String clickUrl(JSONObject app) {
		return base + "/game/" + app.optInt("gameId") + ".html?pkg=" + app.optString("pkg");
	}

	/** A stand-in signing digest, fixed per package. */
	static String sig(JSONObject app) {
		CRC32 crc = new CRC32();
		crc.update(("sig:" + app.optString("pkg")).getBytes(StandardCharsets.UTF_8));
		return String.format("%08x", crc.getValue());
	}

	/** Size of a file under /files/, or -1 when the catalogue has no such file. */
	long fileSize(String name) {
		for (JSONObject a : apps) {
			if (apkName(a).equals(name)) {
				return a.optLong("size");
			}
			if (a.optLong("dpksize") > 0 && obbName(a).equals(name)) {
				return a.optLong("dpksize");
			}
		}
		return -1;
	}

	/** The generated content of a file: fixed pseudo-random bytes per name. */
	static byte[] fileBytes(String name, long size) {
		byte[] b = new byte[(int) size];
		new Random(name.hashCode()).nextBytes(b);
		return b;
	}

	String crc(String name) {
		CRC32 crc = new CRC32();
		crc.update(fileBytes(name, fileSize(name)));
		return String.format("%08x", crc.getValue());
	}

	// ---- JSON shapes ----

	/** The app list element every list parser reads. */
	JSONObject item(JSONObject a) {
		JSONObject category = category(a.optString("category"));
		return obj("appid", a.optString("pkg"), "name", a.optString("name"), "iconurl", icon(a),
				"downloadUrl", downloadUrl(a), "clickurl", clickUrl(a), "downloadcnt", a.optInt("downloads"),
				"packagesize", a.optInt("size"), "level", level(a), "versionName", a.optString("versionName"),
				"versionCode", a.optInt("versionCode"), "signature", sig(a), "gameId", a.optInt("gameId"),
				"hasdpk", a.optLong("dpksize") > 0 ? 1 : 0, "dpksize", a.optLong("dpksize"),
				"category", a.optString("category"), "categoryId", category == null ? null : category.optInt("id"),
				"hot", a.optInt("hot"), "uploadTime", startTime - a.optInt("daysAgo") * DAY,
				"officialPrice", a.optDouble("price", 0), "officialPriceUnit", a.optString("priceUnit", "USD"),
				"addressPlayValidity", a.optBoolean("market") ? 1 : null, "isBusiness", a.optInt("business"));
	}

	JSONArray items(List<JSONObject> list) {
		JSONArray array = new JSONArray();
		for (JSONObject a : list) {
			array.put(item(a));
		}
		return array;
	}

	/** The details answer of /simplegamedetail/gamebaseinfo.html. */
	JSONObject details(JSONObject a) {
		StringBuilder shots = new StringBuilder();
		String shape = a.optString("shape", "v");
		for (int i = 1; i <= a.optInt("screenshots"); i++) {
			shots.append(i > 1 ? "," : "").append(img("shot" + shape + "-" + a.optInt("gameId") + "-" + i));
		}
		return obj("appid", a.optString("pkg"), "name", a.optString("name"), "icon", icon(a),
				"downloadurl", downloadUrl(a), "apkUrl", apkUrl(a), "ver", a.optString("versionName"),
				"versionCode", a.optInt("versionCode"), "packagesize", a.optInt("size"), "signature", sig(a),
				"id", a.optInt("gameId"), "hasdpk", a.optLong("dpksize") > 0 ? 1 : 0, "dpksize", a.optLong("dpksize"),
				"intro", a.optString("intro"), "brief", a.optString("brief"), "category", a.optString("category"),
				"screenshotUrl", shots.toString(), "screenshotShape", shape, "downloadcnt", a.optInt("downloads"),
				"level", level(a), "uploadTime", startTime - a.optInt("daysAgo") * DAY,
				"officialPrice", a.optDouble("price", 0), "officialPriceUnit", a.optString("priceUnit", "USD"));
	}

	/** A featured collection as the featured lists and the home "feature" items read it. */
	JSONObject featured(JSONObject c) {
		return obj("id", c.optInt("id"), "name", c.optString("name"), "imageUrl", img("feature-" + c.optInt("id")),
				"description", c.optString("description"), "detail", c.optString("detail"),
				"gamecnt", c.optJSONArray("games").length(), "colmid", c.optString("colmid"));
	}
}
