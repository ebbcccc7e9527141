/*
 * Part of the stand-in backend (see StubServer): the answer of every path the app calls, each built
 * from the catalogue and the request. JSON answers always come with HTTP 200 and carry the app-level
 * "status" (200 data, 304 unchanged for the "ver" sent, 500 unknown); lists echo "page".
 */
package stubserver;

import static stubserver.Catalogue.obj;
import static stubserver.StubServer.cat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Handler;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

/**
 * Maps each request path to a handler and builds its answer from the shared catalogue cat and the
 * request. register fills the path table. Most handlers are lambdas or static methods here that
 * read cat's apps, rankings, collections and root settings. List answers go through page, which
 * slices a list and wraps it with page, totalcnt and ver. A few handlers change state: posted
 * comments and scores go into cat, and /init.html replaces the request's text with the unpacked
 * form data. The helpers first, games, matches and banners serve several answers.
 */
class Answers {
	/**
	 * Used when a request sends no page size, and as the number of apps per ranking in the merged
	 * ranking answer.
	 */
	static final int PAGE_SIZE = 10;

	static void register(Map<String, Handler> m) {
		m.put("/portal/index.html", Answers::home);
		m.put("/portal/feature.html", r -> {
			// A column that resolve does not know (null) answers an empty page rather than an
			// error.
			List<JSONObject> apps = cat.resolve(r.p("colmid"));
			return Reply.json(page(r, apps == null ? new ArrayList<JSONObject>() : apps));
		});
		m.put("/index/getcategory.html", Answers::categories);
		m.put("/cg/categorydetail.html", r -> {
			// Keeps the order of the ranking named by type but only the category's apps.
			// apps.contains matches by identity, since org.json's JSONObject does not override
			// equals, so an app is kept only when rank and resolve hand out the very same object.
			// An unknown category key gives an empty page.
			List<JSONObject> apps = cat.resolve(r.p("catekey"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject a : cat.rank(r.p("type"))) {
				if (apps != null && apps.contains(a)) {
					list.add(a);
				}
			}
			return Reply.json(page(r, list));
		});
		m.put("/order/rand.html", Answers::ranking);
		m.put("/quality/feature.html", Answers::featuredList);
		m.put("/quality/featuredetail.html", Answers::featuredDetail);
		m.put("/search/search_rand.html", Answers::search);
		m.put("/search/smarttips.html", Answers::smartTips);
		m.put("/search/hotkeys.html", r -> Reply.json(obj("status", 200, "data", cat.root.getJSONArray("hotkeys"))));
		m.put("/simplegamedetail/gamebaseinfo.html", r -> {
			// A game id with no catalogue entry answers status 500 and no data.
			JSONObject a = cat.app(r.i("gameId", 0));
			return Reply.json(a == null ? obj("status", 500) : obj("status", 200, "data", cat.details(a)));
		});
		m.put("/simplegamedetail/comment.html", Answers::comments);
		m.put("/comment.html", r -> {
			JSONObject a = cat.app(r.i("game_id", 0));
			// An unknown game or a blank comment gives status 500. Otherwise the comment is stored
			// in cat under the app's own gameId, which the comments answer then lists.
			if (a == null || r.p("comment").trim().isEmpty()) {
				return Reply.json(obj("status", 500));
			}
			cat.addComment(a.optInt("gameId"), r.p("comment"));
			return Reply.json(obj("status", 200));
		});
		m.put("/score.html", r -> {
			JSONObject a = cat.app(r.i("game_id", 0));
			float score = -1;
			// An unparsable score stays at -1 and so fails the range check below.
			try {
				score = Float.parseFloat(r.p("score"));
			} catch (NumberFormatException e) {
			}
			// Answers plain text "1" when stored and "0" otherwise: for example "4.5" is stored,
			// while "6", "-1" and "abc" all give "0".
			if (a == null || score < 0 || score > 5) {
				return Reply.text("0", "text/plain");
			}
			cat.addScore(a.optInt("gameId"), score);
			return Reply.text("1", "text/plain");
		});
		m.put("/index/getappdetail.html", r -> {
			// The ternary nests: an unknown package gives an empty clickurl (still status 200), a
			// market app its download URL, any other app its click URL.
			JSONObject a = cat.appByPkg(r.p("package_name"));
			return Reply.json(obj("status", 200, "clickurl", a == null ? "" : a.optBoolean("market")
					? cat.downloadUrl(a) : cat.clickUrl(a)));
		});
		m.put("/index/getapplist.html", r -> Reply.json(page(r, cat.rank("top"))
				.put("span", cat.root.getJSONObject("home").optInt("span")).put("type", 1)));
		m.put("/index/9pk.html", Answers::dataPack);
		m.put("/downloadinfo.html", r -> {
			JSONObject a = cat.app(r.i("gameId", 0));
			// An unknown game answers an empty object, with no status field.
			return Reply.json(a == null ? new JSONObject() : obj("appName", a.optString("name"), "pkgName", a.optString("pkg"),
					"versionName", a.optString("versionName"), "versionCode", a.optInt("versionCode"),
					"appUrl", cat.downloadUrl(a), "appIconUrl", cat.icon(a), "sig", Catalogue.sig(a)));
		});
		m.put("/upgrade.html", r -> {
			JSONObject client = cat.root.getJSONObject("client");
			// The client app is itself a catalogue entry named by client.gameId. An empty object
			// means no upgrade, both when that entry is missing and when the sent vc is not below
			// its versionCode: vc 12 against versionCode 12 gives {}, vc 11 gives the offer.
			JSONObject a = cat.app(client.optInt("gameId"));
			if (a == null || r.i("vc", 0) >= a.optInt("versionCode")) {
				return Reply.json(new JSONObject());
			}
			return Reply.json(obj("versionCode", a.optInt("versionCode"), "versionName", a.optString("versionName"),
					"description", client.optString("description"), "appUrl", cat.downloadUrl(a),
					"force", client.optBoolean("force"), "gameId", a.optInt("gameId")));
		});
		m.put("/update.html", Answers::updates);
		m.put("/booster/dictionary.html", Answers::dictionary);
		m.put("/booster/appfilter.html", r -> {
			Set<String> games = new LinkedHashSet<String>();
			Set<String> categories = new LinkedHashSet<String>();
			// The posted body is JSON whose applist holds package names separated by "|". The sets
			// keep first-seen order and drop repeats, so "a|b|a" with a and b both games gives
			// gmlist "a,b". A game with no catalogue entry adds no category.
			for (String pkg : new JSONObject(r.text).optString("applist").split("\\|")) {
				if (cat.isGame(pkg)) {
					games.add(pkg);
					JSONObject a = cat.appByPkg(pkg);
					if (a != null) {
						categories.add(a.optString("category"));
					}
				}
			}
			return Reply.json(obj("data", obj("gmlist", String.join(",", games), "category", String.join(",", categories))));
		});
		m.put("/booster/hotgames.html", r -> Reply.json(page(r, games(cat.rank("top")))));
		m.put("/booster/otherplaying.html", r -> {
			List<JSONObject> list = games(cat.rank("weekly"));
			// Always page 1; only pagesize counts, clamped to 0..list size. With 7 weekly games,
			// pagesize 50 answers all 7 and a negative pagesize none.
			int size = Math.max(0, Math.min(list.size(), r.i("pagesize", PAGE_SIZE)));
			return Reply.json(obj("status", 200, "page", 1, "totalcnt", list.size(), "ver", cat.ver,
					"data", cat.items(list.subList(0, size))));
		});
		m.put("/tclient/getnoticelist.html", Answers::notices);
		m.put("/notice/", r -> {
			// The digits after /notice/ are the msgId, so "/notice/12.html" gives "12". A path
			// with no digits is left whole by replaceAll, matches no msgId and so answers 404.
			JSONObject n = notice(r.path.replaceAll("^/notice/(\\d+).*$", "$1"));
			return n == null ? Reply.status(404) : Reply.text("<html><body><h1>" + n.optString("title") + "</h1><p>"
					+ n.optString("summary") + "</p></body></html>", "text/html; charset=utf-8");
		});
		m.put("/likeus.html", r -> Reply.text("<html><body><h1>Like us</h1><p>Thank you for playing with us!</p></body></html>",
				"text/html; charset=utf-8"));
		m.put("/tclient/checkappisgame.html", r -> {
			JSONArray pkgs = new JSONArray();
			// The body is a JSON array of package names; the games among them go back m9-encoded
			// with the checkappisgame time from root.effective.
			for (String pkg : Catalogue.strings(new JSONArray(r.text))) {
				if (cat.isGame(pkg)) {
					pkgs.put(pkg);
				}
			}
			return Reply.m9(obj("pkg_names", pkgs, "effective_time",
					cat.root.getJSONObject("effective").optLong("checkappisgame")));
		});
		m.put("/tclient/getgameidforpkg.html", r -> {
			// Only the keys of the posted object are read, as package names; a null body counts as
			// {}. An unknown package gets game_id -1 and an empty game_name.
			JSONObject posted = new JSONObject(r.text == null ? "{}" : r.text);
			JSONObject out = new JSONObject();
			for (String pkg : Catalogue.strings(posted.names())) {
				JSONObject a = cat.appByPkg(pkg);
				out.put(pkg, obj("game_id", a == null ? -1 : a.optInt("gameId"), "game_name", a == null ? "" : a.optString("name")));
			}
			JSONObject eff = cat.root.getJSONObject("effective");
			out.put("max_effective_time", eff.optLong("max_effective_time"));
			out.put("min_effective_time", eff.optLong("min_effective_time"));
			return Reply.gzipped(out);
		});
		m.put("/getgameinfos.html", r -> {
			// The posted array holds game ids. Ids with no catalogue entry are skipped, and the
			// rest are keyed by their gameId as a string.
			JSONArray ids = new JSONArray(r.text);
			JSONObject out = new JSONObject();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject a = cat.app(ids.optInt(i));
				if (a != null) {
					out.put(String.valueOf(a.optInt("gameId")), cat.item(a));
				}
			}
			return Reply.gzipped(out);
		});
		m.put("/portal/behaviordef.html", r -> {
			JSONObject b = cat.root.getJSONObject("behavior");
			// A ver equal to the behaviour table's ver answers 304 and no data.
			// RecommSysHelperTest shows the first request sending an empty ver, which gets the
			// full table.
			if (b.optString("ver").equals(r.p("ver"))) {
				return Reply.json(obj("status", 304, "ver", b.optString("ver")));
			}
			JSONArray data = new JSONArray();
			JSONObject scores = b.getJSONObject("scores");
			// Every key of behavior.scores goes out as {key, score}, with the score as a string.
			for (String key : Catalogue.strings(scores.names())) {
				data.put(obj("key", key, "score", scores.optString(key)));
			}
			return Reply.json(obj("status", 200, "ver", b.optString("ver"), "data", data));
		});
		// Kept only: feedback, stats, error logs (bodies are m9(gzip(text))), device specs, old feedback form.
		Handler kept = r -> Reply.json(obj("status", 200));
		m.put("/feedback.html", kept);
		m.put("/stat.html", kept);
		m.put("/errorlog.html", kept);
		m.put("/feedback", kept);
		m.put("/init.html", r -> {
			String form = r.text == null ? "" : r.text;
			// The form must hold "data=" followed by Base64 of gzip. The MIME decoder skips line
			// breaks in that text. With no "data=", indexOf gives -1, so decoding starts at index
			// 4.
			String data = form.substring(form.indexOf("data=") + 5);
			// The unpacked text replaces r.text on the request object itself.
			r.text = new String(StubServer.gunzip(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
			return Reply.json(obj("status", 200));
		});
		// Push registration (GCMNetService).
		m.put("/gcm/senderids.html", r -> {
			List<String> ids = Catalogue.strings(cat.root.getJSONObject("gcm").getJSONArray("senderIds"));
			// Removes the ids the client names in invalidSendIds (comma separated): catalogue ids
			// a,b,c with invalidSendIds "b" answer "a,c".
			ids.removeAll(Arrays.asList(r.p("invalidSendIds").split(",")));
			return Reply.json(obj("status", 200, "senderIds", String.join(",", ids)));
		});
		m.put("/gcm/register.html", kept);
		m.put("/gcm/update.html", kept);
		m.put("/files/", Downloads::download);
		m.put("/plain/", Downloads::download);
		m.put("/img/", Downloads::image);
	}

	/** One page of apps as the list envelope: page echoed (at least 1), page size 10 unless sent. */
	static JSONObject page(Req r, List<JSONObject> apps) {
		// Example: 23 apps, page 3, size 10 give from 20 and to 23, so three apps. Page 5 clamps
		// from to 23 and gives empty data, while totalcnt stays 23. Size 0 always gives empty
		// data.
		int page = Math.max(1, r.i("page", 1));
		int size = Math.max(0, r.i("pagesize", PAGE_SIZE));
		int from = Math.min(apps.size(), (page - 1) * size);
		int to = Math.min(apps.size(), from + size);
		return obj("status", 200, "page", page, "totalcnt", apps.size(), "ver", cat.ver,
				"data", cat.items(apps.subList(from, to)));
	}

	static List<JSONObject> first(List<JSONObject> list, int n) {
		// The first n apps, fewer when the list is shorter and none for n below 1. It is a subList
		// view, not a copy.
		return list.subList(0, Math.max(0, Math.min(n, list.size())));
	}

	static List<JSONObject> games(List<JSONObject> apps) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : apps) {
			// Keeps the order of apps and drops those whose package cat.isGame rejects.
			if (cat.isGame(a.optString("pkg"))) {
				list.add(a);
			}
		}
		return list;
	}

	static Reply home(Req r) throws Exception {
		// A ver equal to cat.ver answers 304 without data.
		if (cat.ver.equals(r.p("ver"))) {
			return Reply.json(obj("status", 304, "ver", cat.ver));
		}
		JSONObject home = cat.root.getJSONObject("home");
		JSONArray portal = new JSONArray();
		JSONArray items = home.getJSONArray("portal");
		for (int i = 0; i < items.length(); i++) {
			portal.put(portalItem(home, items.getJSONObject(i)));
		}
		JSONArray data = new JSONArray();
		// The three sections go out in this order: banner, daily, then portal.
		data.put(obj("type", "banner", "data", banners(home)));
		data.put(obj("type", "daily", "status", 200, "ver", cat.ver, "data", cat.items(cat.apps(home.optJSONArray("daily")))));
		data.put(obj("type", "portal", "status", 200, "ver", cat.ver, "labeltype", home.optInt("labeltype"),
				"span", home.optInt("span"), "data", portal));
		// apkdomain points at the /files/ prefix that register serves through Downloads::download.
		return Reply.json(obj("status", 200, "ver", cat.ver, "imgdomain", cat.base, "apkdomain", cat.base + "/files/",
				"data", data));
	}

	static JSONArray banners(JSONObject home) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray banners = home.getJSONArray("banners");
		for (int i = 0; i < banners.length(); i++) {
			JSONObject b = banners.getJSONObject(i);
			// "{host}" in a banner's adkey becomes cat.base. Images are named banner-<bid>.
			out.put(obj("bid", b.optInt("bid"), "type", b.optInt("type"), "adkey", b.optString("adkey").replace("{host}", cat.base), "datasource", "",
					"imageurl", cat.img("banner-" + b.optInt("bid")), "title", b.optString("title")));
		}
		return out;
	}

	/** A home portal item: type, title, brief, columnid, liststyle, specialstyle, pagesize, data. */
	static JSONObject portalItem(JSONObject home, JSONObject p) throws Exception {
		String type = p.optString("type");
		// pagesize defaults to PAGE_SIZE and caps the game and rolling lists and the number of
		// listed collections under feature. Types other than the seven handled leave data empty.
		int size = p.optInt("pagesize", PAGE_SIZE);
		JSONArray data = new JSONArray();
		if (type.equals("game")) {
			List<JSONObject> apps = cat.resolve(p.optString("columnid"));
			// A column that resolve does not know gives no games.
			data = cat.items(first(apps == null ? new ArrayList<JSONObject>() : apps, size));
		} else if (type.equals("feature")) {
			for (JSONObject c : cat.collections) {
				if (c.optBoolean("listed") && data.length() < size) {
					data.put(cat.featured(c));
				}
			}
		} else if (type.equals("singlegame")) {
			JSONObject a = cat.app(p.optInt("gameId"));
			// Adds intro and brief to the usual list item.
			data.put(cat.item(a).put("intro", a.optString("intro")).put("brief", a.optString("brief")));
		} else if (type.equals("category")) {
			for (JSONObject c : cat.categories) {
				// catekey "cg.<name>" is the key that categorydetail resolves.
				data.put(obj("title", c.optString("name"), "type", "category", "catekey", "cg." + c.optString("name"),
						"order", c.optInt("order"), "iconurl", cat.img("cat-" + c.optString("name").toLowerCase(Locale.US))));
			}
		} else if (type.equals("rolling")) {
			// Rolling items are the weekly ranking's games, at most pagesize of them.
			for (JSONObject a : first(games(cat.rank("weekly")), size)) {
				data.put(obj("appName", a.optString("name"), "name", a.optString("name"), "iconurl", cat.icon(a),
						"gameId", a.optInt("gameId")));
			}
		} else if (type.equals("banner")) {
			data = banners(home);
		} else if (type.equals("daily")) {
			data = cat.items(cat.apps(home.optJSONArray("daily")));
		}
		return obj("type", type, "title", p.optString("title"), "brief", p.optString("brief"),
				"columnid", p.optString("columnid"), "liststyle", p.optString("liststyle"),
				"specialstyle", p.optString("specialstyle"), "pagesize", size, "data", data);
	}

	/** Categories (type "cg", open the category detail) and must-play collections (type "mp"). */
	static Reply categories(Req r) throws Exception {
		JSONArray data = new JSONArray();
		for (JSONObject c : cat.categories) {
			String name = c.optString("name");
			List<String> top = new ArrayList<String>();
			// Each category shows the names of its first three apps, joined by "^".
			for (JSONObject a : first(cat.resolve("cg." + name), 3)) {
				top.add(a.optString("name"));
			}
			data.put(obj("clickurl", cat.base + "/cg/" + name + ".html?catekey=cg." + name,
					"iconurl", cat.img("cat-" + name.toLowerCase(Locale.US)), "name", name, "orderid", c.optInt("order"),
					"type", "cg", "games", String.join("^", top)));
		}
		for (JSONObject c : cat.collections) {
			if (c.optBoolean("mustplay")) {
				List<String> top = new ArrayList<String>();
				for (JSONObject a : first(cat.apps(c.optJSONArray("games")), 3)) {
					top.add(a.optString("name"));
				}
				String colmid = c.optString("colmid");
				// The first dot of colmid becomes a slash, so colmid "ft.7" gives
				// <base>/ft/7.html?colmid=ft.7. orderid is 100 plus the collection id.
				data.put(obj("clickurl", cat.base + "/" + colmid.replaceFirst("\\.", "/") + ".html?colmid=" + colmid,
						"iconurl", cat.img("feature-" + c.optInt("id")), "name", c.optString("name"),
						"orderid", 100 + c.optInt("id"), "type", "mp", "games", String.join("^", top)));
			}
		}
		return Reply.json(obj("status", 200, "ver", cat.ver, "data", data));
	}

	static Reply ranking(Req r) throws Exception {
		// type "merge" (any case) answers new, top and weekly at once, each cut to its first
		// PAGE_SIZE apps without paging. Any other type pages that ranking.
		if (!r.p("type").equalsIgnoreCase("merge")) {
			return Reply.json(page(r, cat.rank(r.p("type"))));
		}
		JSONObject merge = new JSONObject();
		for (String type : new String[] { "new", "top", "weekly" }) {
			merge.put(type, obj("ver", cat.ver, "data", cat.items(first(cat.rank(type), PAGE_SIZE))));
		}
		return Reply.json(obj("status", 200, "page", 1, "ver", cat.ver, "merge", merge));
	}

	/** Featured collections: "Hot" are the hot ones, "All" every listed one; "merge" gives page 1 of both. */
	static Reply featuredList(Req r) throws Exception {
		List<JSONObject> hot = new ArrayList<JSONObject>();
		List<JSONObject> all = new ArrayList<JSONObject>();
		// Unlisted collections appear in neither list; hot ones appear in both.
		for (JSONObject c : cat.collections) {
			if (c.optBoolean("listed")) {
				all.add(c);
				if (c.optBoolean("hot")) {
					hot.add(c);
				}
			}
		}
		if (r.p("type").equalsIgnoreCase("merge")) {
			// In merge, both lists are cut to pagesize without paging, and first turns a negative
			// size into empty lists. totalcnt counts all listed collections.
			int size = r.i("pagesize", PAGE_SIZE);
			return Reply.json(obj("status", 200, "page", 1, "totalcnt", all.size(), "ver", cat.ver,
					"merge", obj("hot", obj("ver", cat.ver, "data", featured(first(hot, size))),
							"all", obj("ver", cat.ver, "data", featured(first(all, size))))));
		}
		// Any type other than "hot" (case ignored) pages the All list.
		List<JSONObject> list = r.p("type").equalsIgnoreCase("hot") ? hot : all;
		int page = Math.max(1, r.i("page", 1));
		int size = Math.max(0, r.i("pagesize", PAGE_SIZE));
		int from = Math.min(list.size(), (page - 1) * size);
		return Reply.json(obj("status", 200, "page", page, "totalcnt", list.size(), "ver", cat.ver,
				"data", featured(list.subList(from, Math.min(list.size(), from + size)))));
	}

	static JSONArray featured(List<JSONObject> collections) {
		JSONArray out = new JSONArray();
		for (JSONObject c : collections) {
			out.put(cat.featured(c));
		}
		return out;
	}

	/** The apps of a collection or category, with its title, description and image; colmid echoed. */
	static Reply featuredDetail(Req r) throws Exception {
		String colmid = r.p("colmid");
		List<JSONObject> apps = cat.resolve(colmid);
		JSONObject c = cat.collection(colmid);
		// A colmid naming a collection supplies its name, description and feature-<id> image.
		// Otherwise, when resolve knows the colmid, the text after its first dot names a category:
		// "cg.Puzzle" gives category Puzzle and image cat-puzzle. When neither applies, title and
		// image are empty and data is an empty page.
		JSONObject category = c == null && apps != null ? cat.category(colmid.substring(colmid.indexOf('.') + 1)) : null;
		String title = c != null ? c.optString("name") : category != null ? category.optString("name") : "";
		String image = c != null ? cat.img("feature-" + c.optInt("id"))
				: category != null ? cat.img("cat-" + title.toLowerCase(Locale.US)) : "";
		return Reply.json(page(r, apps == null ? new ArrayList<JSONObject>() : apps)
				.put("title", title).put("description", c != null ? c.optString("description") : "")
				.put("imageurl", image).put("colmid", colmid));
	}

	/** Listed apps whose name, package or category holds the keyword; names that start with it first. */
	static List<JSONObject> matches(String keyword, int categoryId) {
		// The keyword is trimmed and lower-cased, and an empty result gives no matches.
		final String kw = keyword.trim().toLowerCase(Locale.US);
		List<JSONObject> starts = new ArrayList<JSONObject>();
		List<JSONObject> holds = new ArrayList<JSONObject>();
		if (kw.isEmpty()) {
			return holds;
		}
		// Walking the top ranking keeps that order within each group. A categoryId above 0 keeps
		// only apps whose category has that id.
		for (JSONObject a : cat.rank("top")) {
			JSONObject c = cat.category(a.optString("category"));
			if (categoryId > 0 && (c == null || c.optInt("id") != categoryId)) {
				continue;
			}
			String name = a.optString("name").toLowerCase(Locale.US);
			if (name.startsWith(kw)) {
				// Only the part of the package after its last dot is compared, so "com.x.tetris"
				// is checked as "tetris".
				starts.add(a);
			} else if (name.contains(kw) || a.optString("pkg").replaceFirst("^.*\\.", "").contains(kw)
					|| a.optString("category").toLowerCase(Locale.US).contains(kw)) {
				holds.add(a);
			}
		}
		starts.addAll(holds);
		return starts;
	}

	/** Matches, with hasdata 1; none: the top apps as suggestions, hasdata 0 and totalcnt 0. */
	static Reply search(Req r) throws Exception {
		List<JSONObject> found = matches(r.p("keyword"), r.i("cateid", 0));
		if (!found.isEmpty()) {
			// page fills totalcnt first; on no match the top ranking is paged as suggestions and
			// totalcnt is then overwritten with 0.
			return Reply.json(page(r, found).put("hasdata", 1));
		}
		return Reply.json(page(r, cat.rank("top")).put("hasdata", 0).put("totalcnt", 0));
	}

	/** keyword arrives URL-encoded twice; tips are matching names and hot keys, app the first name match. */
	static Reply smartTips(Req r) throws Exception {
		// urlDecode here undoes the encoding that remains after the first.
		String kw = StubServer.urlDecode(r.p("keyword"));
		List<JSONObject> found = matches(kw, 0);
		Set<String> tips = new LinkedHashSet<String>();
		Set<String> seen = new LinkedHashSet<String>();
		for (JSONObject a : found) {
			tips.add(a.optString("name"));
			seen.add(a.optString("name").toLowerCase(Locale.US));
		}
		String lower = kw.trim().toLowerCase(Locale.US);
		for (String key : Catalogue.strings(cat.root.getJSONArray("hotkeys"))) {
			// Hot keys are added only for a non-empty keyword, and only when their lower case is
			// not yet among the tips. At most eight tips go out, app names first.
			if (!lower.isEmpty() && key.contains(lower) && seen.add(key.toLowerCase(Locale.US))) {
				tips.add(key);
			}
		}
		// app is set only when the first match's name starts with the keyword. For example, "tet"
		// with Tetris matched first gives Tetris.
		JSONObject app = !found.isEmpty() && found.get(0).optString("name").toLowerCase(Locale.US).startsWith(lower)
				? cat.item(found.get(0)) : null;
		return Reply.json(obj("status", 200, "keyword", kw, "app", app,
				"data", new JSONArray(new ArrayList<String>(tips).subList(0, Math.min(8, tips.size())))));
	}

	/** Posted comments (newest first), then the catalogue's; score averages posted scores in. */
	static Reply comments(Req r) throws Exception {
		JSONObject a = cat.app(r.i("gameId", 0));
		if (a == null) {
			return Reply.json(obj("status", 500));
		}
		List<JSONObject> all = cat.comments(a);
		int page = Math.max(1, r.i("page", 1));
		// The default page size here is 5, not PAGE_SIZE.
		int size = Math.max(0, r.i("pagesize", 5));
		int from = Math.min(all.size(), (page - 1) * size);
		return Reply.json(obj("status", 200, "page", page, "totalcnt", all.size(),
				"data", new JSONArray(all.subList(from, Math.min(all.size(), from + size))),
				"score", obj("average", String.format(Locale.US, "%.1f", cat.level(a)), "rates", cat.rates(a))));
	}

	/** m9(gzip(JSON)) with the APK and its OBB data file of a data-pack game; status 500 for others. */
	static Reply dataPack(Req r) throws Exception {
		JSONObject a = cat.app(r.i("gameId", 0));
		// Only apps with a positive dpksize count as data-pack games; the rest answer status 500.
		if (a == null || a.optLong("dpksize") <= 0) {
			return Reply.m9(obj("status", 500));
		}
		String apk = Catalogue.apkName(a);
		String obb = Catalogue.obbName(a);
		// appinfo's FileSize adds APK and data sizes: size 20 and dpksize 300 give 320. The OBB
		// file goes under Android/obb/<package> and downloads from <base>/files/.
		return Reply.m9(obj("status", 200, "data", obj("Name", a.optString("name"), "Icon", cat.icon(a),
				"Description", a.optString("intro"),
				"appinfo", obj("PackageName", a.optString("pkg"), "FileSize", a.optLong("size") + a.optLong("dpksize"),
						"VersionCode", a.optInt("versionCode"), "VersionName", a.optString("versionName")),
				"apkinfo", obj("FileSize", a.optLong("size"), "APKName", apk, "DownloadUrl", cat.apkUrl(a),
						"CRC32", cat.crc(apk), "signature", Catalogue.sig(a)),
				"dpkinfo", obj("OBBPath", "Android/obb/" + a.optString("pkg"), "ZIPPath", "",
						"FileName", new JSONArray().put(obb), "BaseUrl", new JSONArray().put(cat.base + "/files/"),
						"RelativeUrl", new JSONArray().put(obb), "CRC32", new JSONArray().put(cat.crc(obb)),
						"DpkValid", 1))));
	}

	/** Posted [{pkgName, versionCode}]: every package the catalogue has in a higher version. */
	static Reply updates(Req r) throws Exception {
		// A null body counts as an empty list.
		JSONArray posted = new JSONArray(r.text == null ? "[]" : r.text);
		JSONObject out = new JSONObject();
		for (int i = 0; i < posted.length(); i++) {
			JSONObject p = posted.getJSONObject(i);
			JSONObject a = cat.appByPkg(p.optString("pkgName"));
			// Only a strictly higher catalogue versionCode is answered: posted 5 against catalogue
			// 6 is listed, 6 against 6 is not.
			if (a != null && a.optInt("versionCode") > p.optInt("versionCode")) {
				JSONObject c = cat.category(a.optString("category"));
				// An unknown category gives categoryId "0". gameType is "app" only when the
				// entry's game is explicitly false.
				out.put(a.optString("pkg"), obj("category", a.optString("category"),
						"categoryId", c == null ? "0" : String.valueOf(c.optInt("id")),
						"gameType", a.optBoolean("game", true) ? "game" : "app", "gameId", a.optInt("gameId"),
						"description", a.optString("intro"), "size", a.optInt("size"),
						"versionName", a.optString("versionName"), "versionCode", a.optInt("versionCode"),
						"sig", Catalogue.sig(a), "appUrl", cat.downloadUrl(a), "iconUrl", cat.icon(a)));
			}
		}
		return Reply.json(out);
	}

	/** The afk, afp and hp lists, each with a version computed from its content. */
	static Reply dictionary(Req r) throws Exception {
		JSONObject d = cat.root.getJSONObject("dictionary");
		JSONArray data = new JSONArray();
		StringBuilder all = new StringBuilder();
		for (String key : new String[] { "afk", "afp", "hp" }) {
			JSONArray list = d.getJSONArray(key);
			// Each ver is the key plus the hex hashCode of the list's JSON text, so it changes
			// when that text changes (barring hash collisions).
			String ver = key + Integer.toHexString(list.toString().hashCode());
			all.append(ver);
			data.put(obj("ver", ver, "data", list));
		}
		// The overall ver hashes the three vers joined, so it changes whenever any of them does.
		return Reply.json(obj("status", 200, "ver", "all" + Integer.toHexString(all.toString().hashCode()), "data", data));
	}

	static JSONObject notice(String msgId) {
		for (JSONObject n : Catalogue.listOf(cat.root.optJSONArray("notices"))) {
			// Compares msgId as a decimal string with the id taken from the path. The first match
			// wins, and null means none.
			if (String.valueOf(n.optInt("msgId")).equals(msgId)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Posted {lasttime, ...}: raw gzip of the notices already published at lasttime (the client's
	 * last start-up); the client itself skips the ones it has seen.
	 */
	static Reply notices(Req r) throws Exception {
		// A null body, or one without lasttime, gives 0 through optLong.
		long lasttime = new JSONObject(r.text == null ? "{}" : r.text).optLong("lasttime");
		JSONArray list = new JSONArray();
		for (JSONObject n : Catalogue.listOf(cat.root.optJSONArray("notices"))) {
			// A notice counts as published minutesAgo minutes before cat.startTime. With startTime
			// T and minutesAgo 10, it is published at T - 600000 and is sent only when lasttime is
			// at least that.
			if (cat.startTime - n.optLong("minutesAgo") * 60000L > lasttime) {
				continue;
			}
			JSONObject style = null;
			// style is built only for a notice with an icon, a recommend list or bigpic; otherwise
			// null is passed.
			if (n.has("icon") || n.has("recommend") || n.optBoolean("bigpic")) {
				List<String> icons = new ArrayList<String>();
				for (JSONObject a : cat.apps(n.optJSONArray("recommend"))) {
					icons.add(cat.icon(a));
				}
				JSONObject icon = cat.app(n.optInt("icon"));
				style = obj("themepic", icon == null ? "" : cat.icon(icon),
						"bgpic", n.optBoolean("bigpic") ? cat.img("notice-" + n.optInt("msgId")) : "",
						"recomgmicons", String.join(",", icons), "btnshow", n.optInt("btnshow"),
						"hasdpk", n.optInt("hasdpk"), "category", n.optString("category"));
			}
			// displayTime is always 0. "{host}" in targetLocation becomes cat.base.
			list.put(obj("msgId", n.optInt("msgId"), "typeId", n.optInt("typeId"), "title", n.optString("title"),
					"summary", n.optString("summary"), "displayTime", 0L,
					"targetLocation", n.optString("targetLocation").replace("{host}", cat.base),
					"type", n.optInt("type"), "style", style));
		}
		return Reply.gzipped(obj("total", list.length(), "noticelist", list));
	}
}
