/*
 * Fetches game-catalogue data from the app's API host and hands the parsed results to registered
 * listeners. Most public getters build their query with buildUrl, which adds device and client
 * fields to the caller's parameters, then queue a Volley request through addRequestToQueue. Most
 * response handlers map the JSON "status" (500, 304, anything else) to an error or success code
 * and call the dispatcher for that kind of result. Listeners are kept per result kind as soft
 * references and registered and unregistered by identity; the rank-merge result instead goes to
 * one directly held callback. The getters that pass a SIMPLEAPP_ type share getSimpleAppList,
 * which parses the app items and routes them by that type.
 */
package com.brivovia.gamecenter.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.CacheJsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
	static {
		// Runs once, the first time Api is touched, so BrivoViaApplication.getInstance() must
		// already hold the application whose getApiHost() is read here; every endpoint is that
		// host plus a fixed path and stays so for the rest of the process.
		BrivoViaApplication application = BrivoViaApplication.getInstance();
		
		GET_DAILY3 = application.getApiHost() + "/index/getdailylist.html";
		GET_HOTWORD = application.getApiHost() + "/index/gethotkeylist.html";
		GET_APP = application.getApiHost() + "/index/getapplist.html";
		GET_CATEGORY = application.getApiHost() + "/index/getcategory.html";
		GET_APPDETAIL = application.getApiHost() + "/index/getappdetail.html";
		GET_RANKLIST = application.getApiHost() + "/order/rand.html";
		GET_FEATURED_LIST = application.getApiHost() + "/quality/feature.html";
		GET_APPBASE_INFO = application.getApiHost() + "/simplegamedetail/gamebaseinfo.html";
		GET_APPCOMMENTS = application.getApiHost() + "/simplegamedetail/comment.html";
		SUBMIT_COMMENT = application.getApiHost() + "/comment.html";
		GET_BANNER_LIST = application.getApiHost() + "/index/getbannerlist.html";
		GET_FEATURED_DETAIL = application.getApiHost() + "/quality/featuredetail.html";
		GET_CATEGORY_DETAIL_LIST = application.getApiHost() + "/cg/categorydetail.html";
		
		GET_9PK_DETAILS = application.getApiHost() + "/index/9pk.html";

		GET_BOOSTER_DICTIONARY = application.getApiHost() + "/booster/dictionary.html";
		GET_BOOSTER_OTHER_PLAYING = application.getApiHost() + "/booster/otherplaying.html";
		GET_BOOSTER_HOT_GAMES = application.getApiHost() + "/booster/hotgames.html";
		GET_MAIN_PAGE_DATA = application.getApiHost() + "/portal/index.html";
		GET_MAIN_PAGE_DATA_TOP_GAME = application.getApiHost() + "/portal/feature.html";
		
		GET_SEARCHLIST = application.getApiHost() + "/search/search_rand.html";
		GET_SEARCHSMARTTIPS = application.getApiHost() + "/search/smarttips.html";
		GET_SEARCHHOTKEYS = application.getApiHost() + "/search/hotkeys.html";
	}
	
	/**
	 * Result codes passed to listeners as errCode: ERROR_UNKNOWS goes with a server status of 500
	 * and, in most requests, with a Volley error; ERROR_BAD_DATA goes with JSON whose expected
	 * fields or arrays can't be read.
	 */
	public static final int ERROR_UNKNOWS = 100;
	public static final int ERROR_NO_NETWORK = 101;
	public static final int ERROR_BAD_DATA = 102;
	
	/**
	 * Most handlers send SUCCESS_DATA for any status other than 500 or 304, so a body with status
	 * 200 or with some other code is parsed the same way.
	 */
	public static final int SUCCESS_DATA = 0;
	public static final int SUCCESS_NO_DATA = 1; // server responds 304 with empty data
	
	/**
	 * Query keys that buildUrl adds to every request it builds; their values come from Util,
	 * BusinessUtil, NetworkUtil, the application and Build at the moment the URL is built.
	 */
	private static final String LOCALE = "zone";
	private static final String CH = "ch";
	private static final String COUNTRY = "country";
	private static final String NETWORK = "network";
	private static final String PLATFORM = "platform";
	private static final String LANG = "LANG";
	private static final String CLIENT_VERSION = "v";

	private static final String IM = "IM";
	private static final String AIM = "AIM";
	private static final String RAM = "RAM";
	private static final String CPU = "CPU";
	private static final String SR = "SR";
	private static final String DENSITY = "DENSITY";
	private static final String ENT = "ENT";
	private static final String SYS = "SYS";
	private static final String MD = "MD";
	
	private static final String WEBP = "webp";
	
	private static final String NEW = "NEW";
	
	private static final String EXTVER = "extver";
	/**
	 * Type codes for getSimpleAppList: each picks the dispatcher in callOnGetSimpleAppList, is
	 * stored on every parsed App via setType, and decides which items are filtered and which extra
	 * fields are read.
	 */
	public static final int SIMPLEAPP_HOME = 1;
	public static final int SIMPLEAPP_RANK = 2;
	public static final int SIMPLEAPP_SEARCH = 3;
	public static final int SIMPLEAPP_CATEGORY_DETAIL = 4;
	public static final int SIMPLEAPP_FEATURED = 5;
	public static final int SIMPLEAPP_OTHERPLAYING = 6;
	public static final int SIMPLEAPP_HOTGAMES = 7;
	
	/**
	 * Key under which getHotGameList sends a fresh random double, so that each of its URLs
	 * differs.
	 */
	private static final String RANDOM = "radom";
	private static final String GAMEID = "gameId";

	private static final String TYPE = "type";
	
	/**
	 * Key "ver": sent with the caller's version value and read back from responses with optString,
	 * so the server's new version reaches listeners as the sync argument.
	 */
	private static final String SYNC_ID = "ver";
	
	private static final String PAGE = "page";

	private static final String PAGE_SIZE = "pagesize";
	
	private static final String REQ_ID = "reqid";
	private static final String KEYWORD = "keyword";

	private static final String PACKAGENAME = "package_name";  
	
	private static final String GET_CATEGORY;
	private static final String GET_APP;
	private static final String GET_APPDETAIL;
	private static final String GET_DAILY3;
	private static final String GET_HOTWORD;
	private static final String GET_RANKLIST;
	private static final String GET_FEATURED_LIST;
	private static final String GET_APPBASE_INFO;
	private static final String GET_APPCOMMENTS;
	private static final String SUBMIT_COMMENT;
	private static final String GET_BANNER_LIST;
	private static final String GET_FEATURED_DETAIL;
	private static final String GET_CATEGORY_DETAIL_LIST;
	private static final String GET_9PK_DETAILS;
	
	private static final String GET_BOOSTER_DICTIONARY;
	private static final String GET_BOOSTER_OTHER_PLAYING;
	private static final String GET_BOOSTER_HOT_GAMES;
	
	private static final String GET_MAIN_PAGE_DATA;
	private static final String GET_MAIN_PAGE_DATA_TOP_GAME;
	
	private static final String GET_SEARCHSMARTTIPS;
	private static final String GET_SEARCHHOTKEYS;
	private static final String GET_SEARCHLIST;
	
	/**
	 * Static, so all Api instances share one queue; each constructor reassigns it from the
	 * application, and addRequestToQueue drops requests while it is null.
	 */
	private static RequestQueue mQueue;
	
	/**
	 * One listener list per result kind. Entries are soft references, so a listener that nothing
	 * else holds strongly can be cleared by the garbage collector and is then skipped; cleared
	 * entries are skipped rather than pruned.
	 */
	private ArrayList<SoftReference<OnGetAppCallback>> mOnGetAppCallbacks = new ArrayList<SoftReference<OnGetAppCallback>>();
	private ArrayList<SoftReference<OnGetCategoryCallback>> mOnGetCategoryCallbacks = new ArrayList<SoftReference<OnGetCategoryCallback>>();
	private ArrayList<SoftReference<OnGetAppDetailCallback>> mOnGetAppDetailCallbacks = new ArrayList<SoftReference<OnGetAppDetailCallback>>();
	private ArrayList<SoftReference<OnGetRankListCallback>> mOnGetRankListCallback = new ArrayList<SoftReference<OnGetRankListCallback>>();
	private ArrayList<SoftReference<OnGetFeaturedListCallback>> mOnGetFeaturedListCallback = new ArrayList<SoftReference<OnGetFeaturedListCallback>>();
	private ArrayList<SoftReference<OnGetAppBaseInfoCallback>> mOnGetAppBaseInfoListCallback = new ArrayList<SoftReference<OnGetAppBaseInfoCallback>>();
	private ArrayList<SoftReference<OnSubmitCommentResultCallback>> mOnSubmitCommentResultCallback = new ArrayList<SoftReference<OnSubmitCommentResultCallback>>();
	private ArrayList<SoftReference<OnGetAppCommentListCallback>> mOnGetAppCommentListCallback = new ArrayList<SoftReference<OnGetAppCommentListCallback>>();
	private ArrayList<SoftReference<OnGetFeatureDeatialsCallback>> mOnGetFeatureDeailsCallback = new ArrayList<SoftReference<OnGetFeatureDeatialsCallback>>();
	private ArrayList<SoftReference<OnGetCategoryDetailListCallback>> mOnGetCategoryDetailListCallback = new ArrayList<SoftReference<OnGetCategoryDetailListCallback>>();
	private ArrayList<SoftReference<OnGetBoosterDictionaryCallback>> mOnGetBoosterDictionaryCallback = new ArrayList<SoftReference<OnGetBoosterDictionaryCallback>>();
	private ArrayList<SoftReference<OnGetOtherPlayingCallback>> mOnGetOtherPlayingCallback = new ArrayList<SoftReference<OnGetOtherPlayingCallback>>();
	private ArrayList<SoftReference<OnGetHotGamesCallback>> mOnGetHotGamesCallback = new ArrayList<SoftReference<OnGetHotGamesCallback>>();
	private ArrayList<SoftReference<OnGetMainPageDataCallback>> mOnGetMainPageDataCallback = new ArrayList<SoftReference<OnGetMainPageDataCallback>>();

	private ArrayList<SoftReference<OnGetMainTopGamesListDataCallback>> mOnGetMainTopGamesListDataCallback = new ArrayList<SoftReference<OnGetMainTopGamesListDataCallback>>();
	
	private ArrayList<SoftReference<OnGetSearchTipsCallback>> mOnGetSearchTipsCallback = new ArrayList<SoftReference<OnGetSearchTipsCallback>>();
	private ArrayList<SoftReference<OnGetSearchListCallback>> mOnGetSearchListCallback = new ArrayList<SoftReference<OnGetSearchListCallback>>();

	/**
	 * Single, strongly held listener for getRankMergeApplist; setting a new one replaces the old,
	 * and while it is null that request is not even sent.
	 */
	private OnGetRankMergeAppListCallback mOnGetRankMergeAppListCallback;
	
	/**
	 * Application context from the constructor, used by buildUrl for most device fields and by
	 * getSearchHotkeys for storage; the context passed to each getter is used by buildUrl only for
	 * country and network state.
	 */
	private Context mContext;	
	/**
	 * User agent that addRequestToQueue sets on each JSON request when it is non-empty.
	 */
	private String mUA;
	
	// 是否是新用户
	private String newUserConfig = "isNewUser";
	
	/**
	 * Keeps the application context rather than the one given, and points the shared static queue
	 * at the application's request queue.
	 */
	public Api(Context context, String UA) {
		mContext = context.getApplicationContext();
		mUA = UA;
		
		mQueue = BrivoViaApplication.getInstance().getRequestQueue();
	}
	
	/**
	 * Stores the given context as is, not its application context, and clears the user agent, so
	 * later requests from this instance go out without setUserAgent.
	 */
	public void setNullable(Context context) {
		mContext = context;
		mUA = null;
	}
	
	/**
	 * Notifies in registration order with an index loop, skipping listeners whose soft reference
	 * was cleared. The last four values come positionally from callOnGetSimpleAppList: image URL,
	 * description, title and colmid.
	 */
	private void callOnGetFeatureDeatialsCallback(int errCode, List<App> appList, int page, int total, String sync, String imageUrl,
			String description, String title,String colmid) {
		for (int i = 0; i < mOnGetFeatureDeailsCallback.size(); i++) {
			SoftReference<OnGetFeatureDeatialsCallback> sc = mOnGetFeatureDeailsCallback.get(i);
			OnGetFeatureDeatialsCallback c = sc.get();
			if (c != null) {
				c.onGetFeatureDeatials(errCode, appList, page, total, sync, imageUrl,description,title,colmid);
			}
		}
	}
	
	/**
	 * No duplicate check: registering the same listener twice makes it notified twice, and one
	 * unregister call removes only one of those entries.
	 */
	public void registerOnGetFeatureDeatialsCallback(OnGetFeatureDeatialsCallback callback) {
		mOnGetFeatureDeailsCallback.add(new SoftReference<Api.OnGetFeatureDeatialsCallback>(callback));
	}
	
	/**
	 * Matches by identity (==) and removes the first match only; the break ends the loop right
	 * after the removal, so the shifted indexes are never visited.
	 */
	public void unregisterOnGetFeatureDeatialsCallback(OnGetFeatureDeatialsCallback callback) {
		for (int i = 0; i < mOnGetFeatureDeailsCallback.size(); i++) {
			SoftReference<OnGetFeatureDeatialsCallback> sc = mOnGetFeatureDeailsCallback.get(i);
			OnGetFeatureDeatialsCallback c = sc.get();
			if (c == callback) {
				mOnGetFeatureDeailsCallback.remove(i);
				break;
			}
		}
	}	

	/**
	 * The result is the raw response body on success or the VolleyError's toString() on failure;
	 * no separate code tells the two apart.
	 */
	private void callOnSubmitCommentResultCallbacks(String result) {
		for (int i = 0; i < mOnSubmitCommentResultCallback.size(); i++) {
			SoftReference<OnSubmitCommentResultCallback> sc = mOnSubmitCommentResultCallback.get(i);
			OnSubmitCommentResultCallback c = sc.get();
			if (c != null) {
				c.onSubmitCommentResult(result);
			}
		}		
	}

	public void registerOnSubmitCommentCallback(OnSubmitCommentResultCallback callback) {
		mOnSubmitCommentResultCallback.add(new SoftReference<Api.OnSubmitCommentResultCallback>(callback));
	}
	
	public void unregisterOnSubmitCommentCallback(OnSubmitCommentResultCallback callback) {
		for (int i = 0; i < mOnSubmitCommentResultCallback.size(); i++) {
			SoftReference<OnSubmitCommentResultCallback> sc = mOnSubmitCommentResultCallback.get(i);
			OnSubmitCommentResultCallback c = sc.get();
			if (c == callback) {
				mOnSubmitCommentResultCallback.remove(i);
				break;
			}
		}
	}
	
	public void registerOnGetAppCommentListCallback(OnGetAppCommentListCallback callback) {
		mOnGetAppCommentListCallback.add(new SoftReference<Api.OnGetAppCommentListCallback>(callback));
	}
	
	public void unregisterOnGetAppCommentListCallback(OnGetAppCommentListCallback callback) {
		for (int i = 0; i < mOnGetAppCommentListCallback.size(); i++) {
			SoftReference<OnGetAppCommentListCallback> sc = mOnGetAppCommentListCallback.get(i);
			OnGetAppCommentListCallback c = sc.get();
			if (c == callback) {
				mOnGetAppCommentListCallback.remove(i);
				break;
			}
		}
	}
	
	/**
	 * On every failure path of getAppCommentList page and total are 0 and both objects null; score
	 * is also null on success when the response has no "score" object.
	 */
	private void callOnGetAppCommentListCallbacks(int errCode, int page, int total, List<Comment> commentList, AppDetailsScore score) {
		for (int i = 0; i < mOnGetAppCommentListCallback.size(); i++) {
			SoftReference<OnGetAppCommentListCallback> sc = mOnGetAppCommentListCallback.get(i);
			OnGetAppCommentListCallback c = sc.get();
			if (c != null) {
				c.onGetAppCommentList(errCode, page, total, commentList, score);
			}
		}
	}
	
	public void registerOnGetAppBaseInfoCallback(OnGetAppBaseInfoCallback callback) {
		mOnGetAppBaseInfoListCallback.add(new SoftReference<Api.OnGetAppBaseInfoCallback>(callback));
	}
	
	public void unregisterOnGetAppBaseInfoCallback(OnGetAppBaseInfoCallback callback) {
		for (int i = 0; i < mOnGetAppBaseInfoListCallback.size(); i++) {
			SoftReference<OnGetAppBaseInfoCallback> sc = mOnGetAppBaseInfoListCallback.get(i);
			OnGetAppBaseInfoCallback c = sc.get();
			if (c == callback) {
				mOnGetAppBaseInfoListCallback.remove(i);
				break;
			}
		}
	}
	
	public void registerOnGetCategoryCallback(OnGetCategoryCallback callback) {
		mOnGetCategoryCallbacks.add(new SoftReference<Api.OnGetCategoryCallback>(callback));
	}
	
	public void unregisterOnGetCategoryCallback(OnGetCategoryCallback callback) {
		for (int i = 0; i < mOnGetCategoryCallbacks.size(); i++) {
			SoftReference<OnGetCategoryCallback> sc = mOnGetCategoryCallbacks.get(i);
			OnGetCategoryCallback c = sc.get();
			if (c == callback) {
				mOnGetCategoryCallbacks.remove(i);
				break;
			}
		}
	}	
	
	/**
	 * baseInfo is null whenever errCode is not SUCCESS_DATA.
	 */
	private void callOnGetAppBaseInfoCallbacks(int errCode, AppDetailsBaseInfo baseInfo) {
		for (int i = 0; i < mOnGetAppBaseInfoListCallback.size(); i++) {
			SoftReference<OnGetAppBaseInfoCallback> sc = mOnGetAppBaseInfoListCallback.get(i);
			OnGetAppBaseInfoCallback c = sc.get();
			if (c != null) {
				c.onGetAppBaseInfo(errCode, baseInfo);
			}
		}
	}
	
	public void registerOnGetAppCallback(OnGetAppCallback callback) {
		mOnGetAppCallbacks.add(new SoftReference<Api.OnGetAppCallback>(callback));
	}
	
	public void unregisterOnGetAppCallback(OnGetAppCallback callback) {
		for (int i = 0; i < mOnGetAppCallbacks.size(); i++) {
			SoftReference<OnGetAppCallback> sc = mOnGetAppCallbacks.get(i);
			OnGetAppCallback c = sc.get();
			if (c == callback) {
				mOnGetAppCallbacks.remove(i);
				break;
			}
		}
	}
	
	/**
	 * A listener must not register or unregister an OnGetAppCallback from inside onGetApp: this
	 * for-each iterator would then throw ConcurrentModificationException, which the index loops of
	 * some other dispatchers do not.
	 */
	private void callOnGetAppCallbacks(int errCode, List<App> appList, int page, int total, String sync,int span,int type) {
		for (SoftReference<OnGetAppCallback> sc : mOnGetAppCallbacks) {
			OnGetAppCallback c = sc.get();
			if (c != null) {
				c.onGetApp(errCode, appList, page, total, sync,span,type);
			}
		}
	}
	
	/**
	 * categoryList is null for every code other than SUCCESS_DATA.
	 */
	private void callOnGetCategoryCallbacks(int errCode, List<Category> categoryList) {
		for (SoftReference<OnGetCategoryCallback> sc : mOnGetCategoryCallbacks) {
			OnGetCategoryCallback c = sc.get();
			if (c != null) {
				c.onGetCategory(errCode, categoryList);
			}
		}
	}
	
	public void registerOnGetAppDetailCallback(OnGetAppDetailCallback callback) {
		mOnGetAppDetailCallbacks.add(new SoftReference<Api.OnGetAppDetailCallback>(
				callback));
	}

	public void unregisterOnGetAppDetailCallback(OnGetAppDetailCallback callback) {
		for (int i = 0; i < mOnGetAppDetailCallbacks.size(); i++) {
			SoftReference<OnGetAppDetailCallback> sc = mOnGetAppDetailCallbacks
					.get(i);
			OnGetAppDetailCallback c = sc.get();
			if (c == callback) {
				mOnGetAppDetailCallbacks.remove(i);
				break;
			}
		}
	}
	
	/**
	 * detailUrl is the empty string on failure and on 304; packageName and appName are echoed from
	 * the getAppDetail call so listeners can match answers to requests.
	 */
	private void callOnGetAppDetailCallbacks(int errCode, String detailUrl,
			String packageName, String appName) {
		for (SoftReference<OnGetAppDetailCallback> sc : mOnGetAppDetailCallbacks) {
			OnGetAppDetailCallback c = sc.get();
			if (c != null) {
				c.onGetAppDetail(errCode, detailUrl, packageName, appName);
			}
		}
	}
	
	public void registerOnGetRankListCallback(OnGetRankListCallback callback) {
		mOnGetRankListCallback.add(new SoftReference<Api.OnGetRankListCallback>(
				callback));
	}

	public void unregisterOnGetRankListCallbacks(OnGetRankListCallback callback) {
		for (int i = 0; i < mOnGetRankListCallback.size(); i++) {
			SoftReference<OnGetRankListCallback> sc = mOnGetRankListCallback
					.get(i);
			OnGetRankListCallback c = sc.get();
			if (c == callback) {
				mOnGetRankListCallback.remove(i);
				break;
			}
		}		
	}
	
	/**
	 * hotType is the number of hot items at the head of featuredList from getMergeFeaturedList;
	 * getFeaturedList and all failures pass 0 with empty hot and all versions.
	 */
	private void callOnGetFeaturedListCallbacks(int errCode,
			List<Featured> featuredList, int page, int total, String sync, int hotType, String hotSync, String allSync) {
		for (SoftReference<OnGetFeaturedListCallback> sc : mOnGetFeaturedListCallback) {
			OnGetFeaturedListCallback c = sc.get();
			if (c != null) {
				c.onGetFeaturedList(errCode, featuredList, page, total, sync, hotType, hotSync, allSync);
			}
		}
		
	}
	
	public void registerOnGetFeaturedListCallback(
			OnGetFeaturedListCallback callback) {
		mOnGetFeaturedListCallback.add(new SoftReference<Api.OnGetFeaturedListCallback>(
				callback));
	}

	public void unregisterOnGetFeaturedListCallbacks(
			OnGetFeaturedListCallback callback) {
		for (int i = 0; i < mOnGetFeaturedListCallback.size(); i++) {
			SoftReference<OnGetFeaturedListCallback> sc = mOnGetFeaturedListCallback
					.get(i);
			OnGetFeaturedListCallback c = sc.get();
			if (c == callback) {
				mOnGetFeaturedListCallback.remove(i);
				break;
			}
		}
		
	}

	/**
	 * Reached only through callOnGetSimpleAppList with SIMPLEAPP_RANK, that is from getRankList.
	 */
	private void callOnGetRankListCallbacks(int errCode, List<App> appList,
			int page, int total, String sync) {
		for (SoftReference<OnGetRankListCallback> sc : mOnGetRankListCallback) {
			OnGetRankListCallback c = sc.get();
			if (c != null) {
				c.onGetRankList(errCode, appList, page, total, sync);
			}
		}

	}
	
	public void registerOnGetSearchTipsCallback(OnGetSearchTipsCallback callback) {
		mOnGetSearchTipsCallback.add(new SoftReference<Api.OnGetSearchTipsCallback>(callback));
	}
	
	public void unregisterOnGetSearchTipsCallbacks(
			OnGetSearchTipsCallback callback) {
		for (int i = 0; i < mOnGetSearchTipsCallback.size(); i++) {
			SoftReference<OnGetSearchTipsCallback> sc = mOnGetSearchTipsCallback.get(i);
			OnGetSearchTipsCallback c = sc.get();
			if (c == callback) {
				mOnGetSearchTipsCallback.remove(i);
				break;
			}
		}		
	}
	
	/**
	 * tips is null unless errCode is SUCCESS_DATA, when it is whatever SearchSmarttips.parse
	 * returned.
	 */
	private void callOnGetSearchTipsCallback(int errCode, SearchSmarttips tips) {
		for (SoftReference<OnGetSearchTipsCallback> sc : mOnGetSearchTipsCallback) {
			OnGetSearchTipsCallback c = sc.get();
			if (c != null) {
				c.onGetSearchResult(errCode, tips);
			}
		}
	}
	
	public void registerOnGetSearchListCallback(OnGetSearchListCallback callback) {
		mOnGetSearchListCallback.add(new SoftReference<Api.OnGetSearchListCallback>(callback));
	}
	
	public void unregisterOnGetSearchListCallbacks(
			OnGetSearchListCallback callback) {
		for (int i = 0; i < mOnGetSearchListCallback.size(); i++) {
			SoftReference<OnGetSearchListCallback> sc = mOnGetSearchListCallback.get(i);
			OnGetSearchListCallback c = sc.get();
			if (c == callback) {
				mOnGetSearchListCallback.remove(i);
				break;
			}
		}		
	}
	
	/**
	 * hasdata is the one extra that search listeners get: true unless the response sent "hasdata"
	 * with a value other than 1, and false on every failure.
	 */
	private void callOnGetSearchListCallbacks(int errCode, boolean hasdata, List<App> appList,
			int page, int total, String sync) {
		for (SoftReference<OnGetSearchListCallback> sc : mOnGetSearchListCallback) {
			OnGetSearchListCallback c = sc.get();
			if (c != null) {
				c.onGetSearchList(errCode, hasdata, appList, page, total, sync);
			}
		}
		
	}
	
	public void registerOnGetCategoryDetailListCallback(
			OnGetCategoryDetailListCallback callback) {
		mOnGetCategoryDetailListCallback.add(new SoftReference<Api.OnGetCategoryDetailListCallback>(
				callback));
	}

	public void unregisterOnGetCategoryDetailListCallbacks(
			OnGetCategoryDetailListCallback callback) {
		for (int i = 0; i < mOnGetCategoryDetailListCallback.size(); i++) {
			SoftReference<OnGetCategoryDetailListCallback> sc = mOnGetCategoryDetailListCallback
					.get(i);
			OnGetCategoryDetailListCallback c = sc.get();
			if (c == callback) {
				mOnGetCategoryDetailListCallback.remove(i);
				break;
			}
		}
		
	}


	/**
	 * Fed by getGetCategoryDetailList through getSimpleAppList with SIMPLEAPP_CATEGORY_DETAIL.
	 */
	private void callOnGetCategoryDetailListCallbacks(int errCode,
			List<App> appList, int page, int total, String sync) {
		for (SoftReference<OnGetCategoryDetailListCallback> sc : mOnGetCategoryDetailListCallback) {
			OnGetCategoryDetailListCallback c = sc.get();
			if (c != null) {
				c.onGetCategoryDetailList(errCode, appList, page, total, sync);
			}
		}
	
	}
	
	public void registerOnGetBoosterDictionaryCallback(
			OnGetBoosterDictionaryCallback callback) {
		mOnGetBoosterDictionaryCallback.add(new SoftReference<Api.OnGetBoosterDictionaryCallback>(
				callback));
	}

	public void unregisterOnGetBoosterDictionaryCallbacks(
			OnGetBoosterDictionaryCallback callback) {
		for (int i = 0; i < mOnGetBoosterDictionaryCallback.size(); i++) {
			SoftReference<OnGetBoosterDictionaryCallback> sc = mOnGetBoosterDictionaryCallback.get(i);
			OnGetBoosterDictionaryCallback c = sc.get();
			if (c == callback) {
				mOnGetBoosterDictionaryCallback.remove(i);
				break;
			}
		}		
		
	}
	

	/**
	 * @see OnGetBoosterDictionaryCallback
	 * @param errCode
	 * @param boosterDictionary
	 * @param allVer
	 * @param afkVer
	 * @param afpVer
	 * @param hpVer
	 */
	private void callOnGetBoosterDictionaryCallbacks(int errCode,
			GameBoosterDictionary boosterDictionary, String allVer,String afkVer,String afpVer,String hpVer) {
		// On every path other than SUCCESS_DATA the dictionary is null and all four version
		// strings are empty.
		for (SoftReference<OnGetBoosterDictionaryCallback> sc : mOnGetBoosterDictionaryCallback) {
			OnGetBoosterDictionaryCallback c = sc.get();
			if (c != null) {
				c.onGetBoosterDictionaryCallback(errCode, boosterDictionary, allVer, afkVer, afpVer, hpVer);
			}
		}
	}
	
	public void setOnGetRankMergeAppListCallback(OnGetRankMergeAppListCallback callback) {
		mOnGetRankMergeAppListCallback = callback;
	}
	
	/**
	 * Only builds and returns the GET_9PK_DETAILS URL with the version fixed at "0"; nothing is
	 * queued. needRequestId adds a fresh Util.getUUID() as reqid.
	 */
	public String getNPKUrl(Context context, boolean needRequestId, String gameId) {
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, "0");
		requestParms.put(GAMEID, gameId);
		if (needRequestId) {
			requestParms.put(REQ_ID, Util.getUUID());
		}
		
		return buildUrl(context, GET_9PK_DETAILS, requestParms);
	}
	
	public void registerOnOtherPlayingCallback(OnGetOtherPlayingCallback callback){
		mOnGetOtherPlayingCallback.add(new SoftReference<Api.OnGetOtherPlayingCallback>(callback));
	}
	
	public void unregisterOtherPlayingCallbacks(OnGetOtherPlayingCallback callback){
		for (int i = 0; i < mOnGetOtherPlayingCallback.size(); i++) {
			SoftReference<OnGetOtherPlayingCallback> sc = mOnGetOtherPlayingCallback
					.get(i);
			OnGetOtherPlayingCallback c = sc.get();
			if (c == callback) {
				mOnGetOtherPlayingCallback.remove(i);
				break;
			}
		}
	}
	
	public void registerOnHotGamesCallback(OnGetHotGamesCallback callback){
		mOnGetHotGamesCallback.add(new SoftReference<Api.OnGetHotGamesCallback>(callback));
	}
	
	public void unregisterHotGamesCallbacks(OnGetHotGamesCallback callback){
		for (int i = 0; i < mOnGetHotGamesCallback.size(); i++) {
			SoftReference<OnGetHotGamesCallback> sc = mOnGetHotGamesCallback
					.get(i);
			OnGetHotGamesCallback c = sc.get();
			if (c == callback) {
				mOnGetHotGamesCallback.remove(i);
				break;
			}
		}
	}
	
	public void registerOnMainPageDataCallback(OnGetMainPageDataCallback callback) {
		mOnGetMainPageDataCallback.add(new SoftReference<Api.OnGetMainPageDataCallback>(callback));
	}
	
	public void unregisterOnMainPageDataCallbacks(OnGetMainPageDataCallback callback){
		for (int i = 0; i < mOnGetMainPageDataCallback.size(); i++) {
			SoftReference<OnGetMainPageDataCallback> sc = mOnGetMainPageDataCallback
					.get(i);
			OnGetMainPageDataCallback c = sc.get();
			if (c == callback) {
				mOnGetMainPageDataCallback.remove(i);
				break;
			}
		}
	}
	
	/**
	 * total carries whatever getPageJson passed, which is the requested page size, not a count
	 * read from the response.
	 */
	private void callOnGetMainPageDataCallbacks(int errCode,
			JSONObject data, int page, int total) {
		for (SoftReference<OnGetMainPageDataCallback> sc : mOnGetMainPageDataCallback) {
			OnGetMainPageDataCallback c = sc.get();
			if (c != null) {
				c.OnGetMainPageDataList(errCode, data, page, total);
			}
		}
	
	}
	
	/**
	 * 专题列表
	 * @param callback
	 */
	public void registerOnGetMainTopGamesListDataCallback(OnGetMainTopGamesListDataCallback callback) {
		mOnGetMainTopGamesListDataCallback.add(new SoftReference<Api.OnGetMainTopGamesListDataCallback>(callback));
	}
	
	
	public void unregisterOnGetMainTopGamesListDataCallback(OnGetMainTopGamesListDataCallback callback){
		for (int i = 0; i < mOnGetMainTopGamesListDataCallback.size(); i++) {
			SoftReference<OnGetMainTopGamesListDataCallback> sc = mOnGetMainTopGamesListDataCallback
					.get(i);
			OnGetMainTopGamesListDataCallback c = sc.get();
			if (c == callback) {
				mOnGetMainTopGamesListDataCallback.remove(i);
				break;
			}
		}
	}
	
	/**
	 * No error code is passed: listeners read "status" inside data, which is the server's value on
	 * success or 100 (ERROR_UNKNOWS) after a Volley error; the second argument is the requested
	 * page.
	 */
	private void callOnGetMainTopGamesListDataCallbacks(JSONObject data, int total) {
		for (SoftReference<OnGetMainTopGamesListDataCallback> sc : mOnGetMainTopGamesListDataCallback) {
			OnGetMainTopGamesListDataCallback c = sc.get();
			if (c != null) {
				c.onGetMainTopGamesListData(data, total);
			}
		}
	
	}
	
	/**
	 * As with the other app-list dispatchers, a failure gives a null appList, page and total of -1
	 * and an empty sync.
	 */
	private void callOnGetOtherPlayingCallbacks(int errCode, List<App> appList, int page, int total,String sync){
		for (SoftReference<OnGetOtherPlayingCallback> sc : mOnGetOtherPlayingCallback) {
			OnGetOtherPlayingCallback c = sc.get();
			if (c != null) {
				c.OnGetOtherPlayingList(errCode, appList, page, total,sync);
			}
		}
	}
	/**
	 * Fed only by getHotGameList through SIMPLEAPP_HOTGAMES.
	 */
	private void callOnGetHotGamesCallbacks(int errCode, List<App> appList, int page, int total,String sync){
		for (SoftReference<OnGetHotGamesCallback> sc : mOnGetHotGamesCallback) {
			OnGetHotGamesCallback c = sc.get();
			if (c != null) {
				c.OnGetHotGamesList(errCode, appList, page, total,sync);
			}
		}
	}

	/**
	 * Requests the category list with type 2 and an empty version; each item's "games" string is
	 * split to fill at most three names.
	 */
	public void getCategory(final Context context) {
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(TYPE, 2 + "");
		requestParms.put(SYNC_ID, "");
		String url = buildUrl(context, GET_CATEGORY, requestParms);

		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// getInt throws when "status" is missing or not numeric, and the catch
							// below then reports ERROR_BAD_DATA.
							int status = response.getInt("status");
							if (status == 500) {
								callOnGetCategoryCallbacks(ERROR_UNKNOWS, null);
							} else if (status == 304) {
								callOnGetCategoryCallbacks(SUCCESS_NO_DATA, null);
							} else {
								List<Category> categoryList = new ArrayList<Category>();
								JSONArray dataArray = response
										.getJSONArray("data");
								for (int i = 0, len = dataArray.length(); i < len; i++) {
									JSONObject object = dataArray
											.getJSONObject(i);
									Category category = new Category();
									category.setClickUrl(object
											.optString("clickurl"));
									category.setImageUrl(object
											.optString("iconurl"));
									category.setTitle(object.optString("name"));
									category.setOrderId(object
											.optInt("orderid"));
									category.setType(object.optString("type"));
									// For "games" = "A^B^C^D" the split gives four parts: A, B and
									// C become first, second and third and D is dropped. A missing
									// field gives optString's "", which splits into one empty
									// part, so first becomes "" and the other two stay unset.
									String tempStr = object.optString("games");
									String apps[] = tempStr.split("\\^");
									for (int j = 0; j < apps.length; j++) {
										if (j == 0) {
											category.setFirst(apps[j]);
										} else if (j == 1) {
											category.setSecond(apps[j]);
										} else if (j == 2) {
											category.setThird(apps[j]);
										}
									}
									categoryList.add(category);
								}
								callOnGetCategoryCallbacks(SUCCESS_DATA, categoryList);
							}
						} catch (Exception e) {
							// Any exception, such as a missing "data" array or a non-object item,
							// gives ERROR_BAD_DATA with a null list.
							callOnGetCategoryCallbacks(ERROR_BAD_DATA, null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						callOnGetCategoryCallbacks(ERROR_UNKNOWS, null);
					}
				});
		addRequestToQueue(jsonRequest);
	}

	/**
	 * @param needRequestId whether to add a request id
	 * @param page page number
	 * @param pageSize page size
	 * @param sync synchronized id
	 */
	public void getApp(final Context context, boolean needRequestId,int page, int pageSize,
			String sync) {
		// Home app list: page, pagesize and version are sent, plus a fresh reqid when
		// needRequestId is true; the result goes to OnGetAppCallback together with the response's
		// span and type.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(pageSize));
		requestParms.put(SYNC_ID, sync);
		if (needRequestId) { 
			requestParms.put(REQ_ID, Util.getUUID());
		}

		String url = buildUrl(context, GET_APP, requestParms);
		getSimpleAppList(url, SIMPLEAPP_HOME);
		
	}	
	
	/**
	 * @param needRequestId whether to add a request id
	 * @param star not sent
	 * @param pageSize page size
	 * @param random not sent, a fresh random value is used as the version instead
	 */
	public void getOtherPlayingList(final Context context, boolean needRequestId,int star, int pageSize, String random) {
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(PAGE_SIZE, Integer.toString(pageSize));
		// String.valueOf of a random double in [0, 1), such as "0.42", so every call sends a
		// different version and therefore a different URL.
		requestParms.put(SYNC_ID, String.valueOf(new Random().nextDouble()));
		if (needRequestId) {
			requestParms.put(REQ_ID, Util.getUUID());
		}
		
		String url = buildUrl(context, GET_BOOSTER_OTHER_PLAYING, requestParms);
		getSimpleAppList(url, SIMPLEAPP_OTHERPLAYING);
		
	}	

	/**
	 * @param page
	 * @param pageSize
	 * @param sync
	 */
	public void getHotGameList(final Context context, int page, int pageSize,
			String sync) {
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, sync);
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(pageSize));
		// A fresh random value under its own key makes every hot-games URL differ, even for the
		// same page and version.
		requestParms.put(RANDOM, String.valueOf(new Random().nextDouble()));
		
		String url = buildUrl(context, GET_BOOSTER_HOT_GAMES, requestParms);
		getSimpleAppList(url, SIMPLEAPP_HOTGAMES);
		
	}	
	
	/**
	 * Returns "1" until updateNewUserFlag has stored 0, then "0"; a preference that was never
	 * written reads as 1.
	 */
	private String isNewUser(Context context){
		SharedPreferences sharedPref = Prefs.getSharedPreferences();
		return sharedPref.getInt(newUserConfig, 1) + "";
	}
	
	/**
	 * Changes the stored flag from 1, or from absent, which reads as 1, to 0 once; later calls
	 * read 0 and write nothing.
	 */
	public void updateNewUserFlag(Context context){
		SharedPreferences sharedPref = Prefs.getSharedPreferences();
		int oldFlag = sharedPref.getInt(newUserConfig, 1);
		if (oldFlag == 1) {
			//标记为老用户
			Prefs.putObj(newUserConfig, 0);
		}
	}
	
	
	/**
	 * @param context
	 * @param page 
	 * @param pageSize
	 * @param sync
	 */
	public void getMainPageJson(final Context context, int page, int pageSize,
			String sync, int mExtver) {
		// Builds the URL with getMainPageJsonUrl and hands it to getPageJson; callers that need
		// only the URL can call getMainPageJsonUrl alone.
		String url = getMainPageJsonUrl(context, page, pageSize, sync, mExtver);
		getPageJson(url, page, pageSize, sync);
	}	
	
	/**
	 * Adds NEW from isNewUser ("1" or "0") and extver as the decimal string of mExtver alongside
	 * version and paging, then completes the URL with buildUrl.
	 */
	public String getMainPageJsonUrl(final Context context, int page, int pageSize,
			String sync, int mExtver){
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, sync);
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(pageSize));
		requestParms.put(NEW, isNewUser(context));
		requestParms.put(EXTVER, Integer.toString(mExtver));
		
		String url =  buildUrl(context, GET_MAIN_PAGE_DATA, requestParms);
		return url;
	}
	
	/**
	 * Success and failure both go through callOnGetJsonData, so listeners handle one path for
	 * both.
	 */
	public void getPageJson(String url,final int page, final int pageSize, 
			String sync){
		LogUtils.v("getPageJson->"+url);
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// pageSize travels on as the total argument the listeners receive.
						callOnGetJsonData(response, page, pageSize); 
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// The synthetic body {"status":500} makes a Volley error reach listeners
						// as ERROR_UNKNOWS with this object as data; put with a non-null key and
						// an int does not throw, so the empty catch only satisfies the checked
						// exception.
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("status", 500);
						} catch (JSONException e) {
						}
						callOnGetJsonData(jsonObject, page, pageSize);
					}
				});
		addRequestToQueue(jsonRequest);
	}
	
	/**
	 * 专题列表页面
	 * @param context
	 * @param modelID  模块ID
	 * @param page 页数
	 * @param pageSize 条数
	 * @param sync 版本号
	 */
	public void getMainTopGamesList(Context context, String modelID, final int page, final int pageSize,
			String sync) {
		// Subject-list page: page, pagesize, version and colmid are sent, and the raw JSON goes to
		// OnGetMainTopGamesListDataCallback without any status mapping.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(pageSize));
		requestParms.put(SYNC_ID, sync);
		requestParms.put("colmid", modelID);
		String url = buildUrl(context, GET_MAIN_PAGE_DATA_TOP_GAME, requestParms);
		
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						callOnGetMainTopGamesListDataCallbacks(response, page);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						JSONObject jsonObject = new JSONObject();
						try {
							// Writes 100 (ERROR_UNKNOWS) as the status, not the 500 that
							// getPageJson uses, so these listeners detect a Volley error by
							// comparing status with ERROR_UNKNOWS.
							jsonObject.put("status", ERROR_UNKNOWS);
						} catch (JSONException e) {
						}
						callOnGetMainTopGamesListDataCallbacks(jsonObject, page);
					}
				});
		addRequestToQueue(jsonRequest);
	}
	
	/**
	 * Only statuses 200, 500 and 304 reach listeners, as SUCCESS_DATA, ERROR_UNKNOWS and
	 * SUCCESS_NO_DATA; any other status, or a missing one that optInt reads as 0, notifies no one.
	 * The whole response is passed in each case.
	 */
	private void callOnGetJsonData(JSONObject response, int page, int pageSize){
		if (200 == response.optInt("status")){
			callOnGetMainPageDataCallbacks(SUCCESS_DATA, response, page, pageSize);
		}else{
			int status = response.optInt("status");
			if (status == 500) {
				callOnGetMainPageDataCallbacks(ERROR_UNKNOWS,response, page, pageSize);
			} else if (status == 304) {
				callOnGetMainPageDataCallbacks(SUCCESS_NO_DATA,response, page, pageSize);
			}
		}
	}

	/**
	 * Shared by the getters that pass a SIMPLEAPP_ type; the type selects the dispatcher and
	 * controls filtering and the extra fields read. Status 500 and 304 are answered without
	 * reading data, and any other status is parsed.
	 */
	private void getSimpleAppList(String url, final int type){
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.getInt("status");
							if (status == 500) {
								callOnGetSimpleAppList(type, ERROR_UNKNOWS, false,
										null, -1, -1, "");
							} else if (status == 304) {
								callOnGetSimpleAppList(type, SUCCESS_NO_DATA, false,
										null, -1, -1, "");
							} else {
								// A missing "page" defaults to 1 and a missing "totalcnt" to 0; a
								// present but non-numeric value throws and ends in ERROR_BAD_DATA.
								int page = 1;
								if (response.has("page")){
									page = response.getInt("page");
								}
								int total = 0;
								if (response.has("totalcnt")){
									total = response.getInt("totalcnt");
								}
								// hasdata stays true when the field is absent; when present, only
								// 1 means true, so 0 and 2 both give false.
								boolean hasdata = true;
								if (response.has("hasdata")){
									int hasdataInt = response.getInt("hasdata");
									if (hasdataInt == 1){
										hasdata = true;
									}else{
										hasdata = false;
									}
								}
								// The new version comes from "ver"; optString yields "" when it is
								// absent.
								String sync = response.optString(SYNC_ID);
								List<App> appList = new ArrayList<App>();
								JSONArray dataArray = response
										.getJSONArray("data");
								final int len = dataArray.length(); 
								for (int i = 0; i < len; i++) {
									JSONObject object = dataArray.getJSONObject(i);
									String downloadUrl = object.optString("downloadUrl");
									// The channel is read from preferences for each item; only the
									// value "kd_25", in any case, affects the filtering below.
									String channel = Prefs.getSharedPreferences().getString("pref_channel_id", "");
									if (type != Api.SIMPLEAPP_OTHERPLAYING) {
										if (!TextUtils.isEmpty(channel) && "kd_25".equalsIgnoreCase(channel)
									    		&& TextUtils.isEmpty(downloadUrl)) {
									    	continue;
									    } else if (downloadUrl.startsWith("market://")
												&& object.has("addressPlayValidity")
												&& object.optInt("addressPlayValidity") == 0) {
									    	continue;
									    }
									}
									
									String appid = object.optString("appid");
									String iconUrl = object.optString("iconurl");
									String name = object.optString("name");
									int downloadCnt = object.optInt("downloadcnt");
									int packageSize = object.optInt("packagesize");
									double level = object.optDouble("level");
									String clickUrl = object.optString("clickurl");
									String versionName = object.optString("versionName");
									int versionCode = object.optInt("versionCode");
									String signature = object.optString("signature");
									int gameId = object.optInt("gameId");
									int hasdpk = object.optInt("hasdpk");
									
									// Fields absent from an item take the opt defaults: "" for
									// strings, 0 for numbers and NaN for level.
									App app = new App(appid, name, versionName, versionCode, signature, gameId, iconUrl, downloadUrl, clickUrl, downloadCnt, packageSize, level,hasdpk);
									app.setType(type);
									app.setNpkdataSize(object.optLong("dpksize"));
									app.setCategory(object.optString("category"));
									// Home items carry "hot" and "uploadTime" in a map and
									// other-playing items carry isBusiness, 0 when absent; the
									// other types get no map here.
									if (type == Api.SIMPLEAPP_HOME) {
										//首页新增字段
										Map<String, Object> map = new HashMap<String, Object>(2);
										map.put("hot", object.optInt("hot"));
										//上传时间
										map.put("uploadTime", object.optLong("uploadTime"));
										app.setMap(map);					
									}else if(type == Api.SIMPLEAPP_OTHERPLAYING){
										Map<String, Object> map = new HashMap<String, Object>(1);
										map.put("isBusiness", object.has("isBusiness") ? object.optInt("isBusiness") : 0);
										app.setMap(map);
									}
									appList.add(app);
								}

								// Home and featured results need extra top-level fields read with
								// getInt or getString; if any is missing, the throw lands in the
								// catch and the whole page is reported as ERROR_BAD_DATA even
								// though its items were parsed.
								if (type == SIMPLEAPP_HOME) {
									callOnGetSimpleAppList(type, SUCCESS_DATA, hasdata, appList, page, total, sync, response.getInt("span"),response.getInt("type"));
								}else if (type == Api.SIMPLEAPP_FEATURED) {
									callOnGetSimpleAppList(type, SUCCESS_DATA, hasdata, appList, page, total, sync, response.getString("imageurl"),response.getString("description"),response.getString("title"),response.getString("colmid"));
							    } else {
									callOnGetSimpleAppList(type, SUCCESS_DATA, hasdata, appList,
											page, total, sync);
								}

							}
						} catch (Exception e) {
							// Catches Exception of any kind, so an exception thrown by a listener
							// during the SUCCESS_DATA call above also lands here, and listeners
							// are then notified a second time with ERROR_BAD_DATA.
							e.printStackTrace();
							callOnGetSimpleAppList(type,ERROR_BAD_DATA, false, null, -1, -1, "");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// A Volley error, including a timeout after the one retry, gives
						// ERROR_UNKNOWS with a null list and page and total of -1.
						callOnGetSimpleAppList(type,ERROR_UNKNOWS, false, null, -1, -1, "");
					}
				});
		addRequestToQueue(jsonRequest);
		
	}
	
	/**
	 * Routes a parsed or failed result to the dispatcher for type. objects holds a success's
	 * extras: two Integers (span, type) for SIMPLEAPP_HOME, four Strings (image URL, description,
	 * title, colmid) for SIMPLEAPP_FEATURED; failure calls pass none. hasData reaches only search
	 * listeners, and an unknown type notifies no one.
	 */
	private void callOnGetSimpleAppList(int type, int errCode,
			boolean hasData, List<App> appList, int page, int total, String sync,Object ...objects) {
		switch (type) {
		case Api.SIMPLEAPP_HOME:
			// No extras means a failure, which is reported with span and type 0.
			if (objects.length == 0){
				callOnGetAppCallbacks(errCode, appList, page, total, sync, 0,0);
			}else{
				// The casts expect two Integers in this order; any other type or count throws
				// ClassCastException or ArrayIndexOutOfBoundsException.
				callOnGetAppCallbacks(errCode, appList, page, total, sync,(Integer)objects[0],(Integer)objects[1]);
			}
			break;
		case Api.SIMPLEAPP_RANK:
			callOnGetRankListCallbacks(errCode, appList, page, total, sync);
			break;
		case Api.SIMPLEAPP_SEARCH:
			callOnGetSearchListCallbacks(errCode, hasData, appList, page, total, sync);
			break;
		case Api.SIMPLEAPP_CATEGORY_DETAIL:
			callOnGetCategoryDetailListCallbacks(errCode, appList, page, total, sync);
			break;	
        case Api.SIMPLEAPP_FEATURED:
        	// Failures pass empty strings for the four feature fields.
        	if (objects.length == 0){
        		callOnGetFeatureDeatialsCallback(errCode, appList, page, total, sync, "","","","");
			}else{
				callOnGetFeatureDeatialsCallback(errCode, appList, page, total, sync, (String)objects[0],(String)objects[1],(String)objects[2],(String)objects[3]);
			}
			break;
        case Api.SIMPLEAPP_OTHERPLAYING:
            callOnGetOtherPlayingCallbacks(errCode, appList, page, total, sync);
            break;
        case Api.SIMPLEAPP_HOTGAMES:
            callOnGetHotGamesCallbacks(errCode, appList, page, total, sync);
            break;
		default:
			break;
		}
	}

	/**
	 * @param packageName the package name of the app that to get detail
	 */
	public void getAppDetail(final Context context, final String packageName,
			final String appName) {
		// Asks for the detail URL of packageName; listeners get the response's "clickurl" together
		// with the packageName and appName passed in.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(PACKAGENAME, packageName);
		String url = buildUrl(context, GET_APPDETAIL, requestParms);
		
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.getInt("status");
							if (status == 500) {
								callOnGetAppDetailCallbacks(ERROR_UNKNOWS, "",
										packageName, appName);
							} else if (status == 304) {
								callOnGetAppDetailCallbacks(SUCCESS_NO_DATA, "",
										packageName, appName);
							} else {
								String detailUrl = response
										.optString("clickurl");
								callOnGetAppDetailCallbacks(SUCCESS_DATA, detailUrl,
										packageName, appName);
							}
						} catch (JSONException e) {
							// Only JSONException is caught, which comes from a missing or
							// non-numeric "status"; clickurl is read with optString, which doesn't
							// throw.
							e.printStackTrace();
							callOnGetAppDetailCallbacks(ERROR_BAD_DATA, "",
									packageName, appName);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						callOnGetAppDetailCallbacks(ERROR_UNKNOWS, "",
								packageName, appName);
					}
				});
		addRequestToQueue(jsonRequest);
	}
	
	public void getRankList(final Context context, int page, String random,
			String sync, int maxSize) {
		// The random argument is sent as the "type" parameter; results reach OnGetRankListCallback
		// through getSimpleAppList.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, sync);
		requestParms.put(TYPE, random);
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(maxSize));
		String url = buildUrl(context, GET_RANKLIST, requestParms);
		getSimpleAppList(url, SIMPLEAPP_RANK);
	}
	
	public void getFeaturedList(final Context context, int page, String type,
			String sync, int maxSize) {
		// Each item becomes a Featured with id, name, imageUrl, description, detail and gamecnt,
		// missing fields taking opt defaults; page, total and version come from the top level.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, sync);
		requestParms.put(TYPE, type);
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(maxSize));
		String url = buildUrl(context, GET_FEATURED_LIST, requestParms);
		
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.getInt("status");
							if (status == 500) {
								callOnGetFeaturedListCallbacks(ERROR_UNKNOWS, null, -1, -1, "",0,"","");
							} else if (status == 304) {
								callOnGetFeaturedListCallbacks(SUCCESS_NO_DATA, null, -1, -1,"",0,"","");
							} else {
								// optInt here, so a missing page or totalcnt reads as 0, not the 1
								// and 0 that getSimpleAppList uses.
								int page = response.optInt("page");
								int total = response.optInt("totalcnt");
								String sync = response.optString(SYNC_ID);
								List<Featured> featuredList = new ArrayList<Featured>();
								JSONArray dataArray = response
										.getJSONArray("data");
								for (int i = 0, len = dataArray.length(); i < len; i++) {
									JSONObject object = dataArray.getJSONObject(i);
									Featured featured = new Featured();
									featured.setId(object
											.optInt("id"));
									featured.setName(object
											.optString("name"));
									featured.setImageUrl(object
											.optString("imageUrl"));
									featured.setDescription(object
											.optString("description"));
									featured.setDetail(object.optString("detail"));
									featured.setGamecnt(object
											.optInt("gamecnt"));
									featuredList.add(featured);
								}
								callOnGetFeaturedListCallbacks(SUCCESS_DATA, featuredList, page, total, sync,0,"","");
							}
						} catch (Exception e) {
							e.printStackTrace();
							callOnGetFeaturedListCallbacks(ERROR_BAD_DATA, null,
									-1, -1,"",0,"","");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						callOnGetFeaturedListCallbacks(ERROR_UNKNOWS, null, -1, -1,"",0,"","");
					}
				});
		addRequestToQueue(jsonRequest);
	}
	
	/**
	 * 获取新的合并API的专题列表数据
	 * @param context
	 * @param page
	 * @param type
	 * @param sync
	 * @param maxSize
	 */
	public void getMergeFeaturedList(final Context context, int page, String type,
			String sync, int maxSize) {
		// Same endpoint as getFeaturedList, but one sync value is sent three times, as ver, hotver
		// and allver, and the response is expected under "merge" with a "hot" and an "all"
		// section.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, sync);
		requestParms.put("hotver", sync);
		requestParms.put("allver", sync);
		requestParms.put(TYPE, type);
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(maxSize));
		String url = buildUrl(context, GET_FEATURED_LIST, requestParms);
		
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.getInt("status");
							if (status == 500) {
								callOnGetFeaturedListCallbacks(ERROR_UNKNOWS, null, -1, -1,"",0,"","");
							} else if (status == 304) {
								callOnGetFeaturedListCallbacks(SUCCESS_NO_DATA, null, -1, -1,"",0,"","");
							} else {
								int page = response.optInt("page");
								int total = response.optInt("totalcnt");
								String sync = response.optString(SYNC_ID);
								List<Featured> featuredList = new ArrayList<Featured>();
								// getJSONObject throws when "merge", "hot" or "all" is absent, and
								// the catch below then reports ERROR_BAD_DATA.
								JSONObject mergeObject = response.getJSONObject("merge");
								JSONObject hotObject = mergeObject.getJSONObject("hot");
								JSONObject allObject = mergeObject.getJSONObject("all");
								JSONArray dataArray = hotObject.getJSONArray("data");
								final String hotSync = hotObject.optString(SYNC_ID);
								// hotLen is taken before the all items are appended, so it marks
								// where the hot items end in featuredList.
								final int hotLen = dataArray.length();
								for (int i = 0; i < hotLen; i++) {
									JSONObject object = dataArray.getJSONObject(i);
									Featured featured = new Featured();
									featured.setId(object
											.optInt("id"));
									featured.setName(object
											.optString("name"));
									featured.setImageUrl(object
											.optString("imageUrl"));
									featured.setDescription(object
											.optString("description"));
									featured.setDetail(object.optString("detail"));
									featured.setGamecnt(object
											.optInt("gamecnt"));
									featuredList.add(featured);
								}
								final String allSync = allObject.optString(SYNC_ID);
								dataArray = allObject.getJSONArray("data");
								for (int i = 0, len =  dataArray.length(); i < len; i++) {
									JSONObject object = dataArray.getJSONObject(i);
									Featured featured = new Featured();
									featured.setId(object
											.optInt("id"));
									featured.setName(object
											.optString("name"));
									featured.setImageUrl(object
											.optString("imageUrl"));
									featured.setDescription(object
											.optString("description"));
									featured.setDetail(object.optString("detail"));
									featured.setGamecnt(object
											.optInt("gamecnt"));
									featuredList.add(featured);
								}
								// Three hot and five all items give an 8-item list with hotLen 3:
								// indexes 0 to 2 are hot and 3 to 7 all. hotSync and allSync are
								// the two sections' own versions; sync is the top-level one.
								callOnGetFeaturedListCallbacks(SUCCESS_DATA, featuredList, page, total, sync,hotLen,hotSync,allSync);
							}
						} catch (Exception e) {
							e.printStackTrace();
							callOnGetFeaturedListCallbacks(ERROR_BAD_DATA, null,
									-1, -1,"",0,"","");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						callOnGetFeaturedListCallbacks(ERROR_UNKNOWS, null, -1, -1,"",0,"","");
					}
				});
		addRequestToQueue(jsonRequest);
	}
	
	/**
	 * 详情页-游戏简介、游戏图片等基本信息
	 * @param context
	 * @param gameId
	 */
	public void getAppBaseInfo(Context context, int gameId) {
		// Detail-page base info for gameId: the response's "data" object is copied field by field
		// into AppDetailsBaseInfo, absent fields taking opt defaults (0, "", NaN for level and
		// officialPrice).
		Map<String, String> params = new HashMap<String, String>();
		params.put(GAMEID, String.valueOf(gameId));
		String url = buildUrl(context, GET_APPBASE_INFO, params);
		
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int status = response.getInt("status");
					if (status == 500) {
						callOnGetAppBaseInfoCallbacks(ERROR_UNKNOWS, null);
					}else if (status == 304) {
						callOnGetAppBaseInfoCallbacks(SUCCESS_NO_DATA, null);
					} else {
						AppDetailsBaseInfo baseInfo = new AppDetailsBaseInfo();
						// getJSONObject throws when "data" is missing or not an object, so that
						// case ends in the JSONException catch with ERROR_BAD_DATA.
						JSONObject data = response.getJSONObject("data");
						if (data != null) {
							baseInfo.setAppId(data.optString("appid"));
							baseInfo.setCategory(data.optString("category"));
							baseInfo.setDownloadUrl(data.optString("downloadurl"));
							baseInfo.setIconUrl(data.optString("icon"));
							baseInfo.setIntro(data.optString("intro"));
							baseInfo.setAppName(data.optString("name"));
							baseInfo.setScreenshotUrl(data.optString("screenshotUrl"));
							baseInfo.setScreenshotShape(data.optString("screenshotShape"));
							baseInfo.setVersionName(data.optString("ver"));
							baseInfo.setVersionCode(data.optInt("versionCode"));
							baseInfo.setPackageSize(data.optInt("packagesize"));
							baseInfo.setSignature(data.optString("signature"));
							baseInfo.setGameId(data.optInt("id"));
							baseInfo.setHasNpk(data.optInt("hasdpk"));
							baseInfo.setNpkdataSize(data.optLong("dpksize"));
							baseInfo.setApkUrl(data.optString("apkUrl"));
							baseInfo.setBrief(data.optString("brief"));
							baseInfo.setDownloadCount(data.optInt("downloadcnt"));
							baseInfo.setRate(data.optDouble("level"));
							baseInfo.setUploadTime(data.optLong("uploadTime"));
							baseInfo.setOfficialPrice(data.optDouble("officialPrice"));
							baseInfo.setOfficialPriceUnit(data.optString("officialPriceUnit"));
							callOnGetAppBaseInfoCallbacks(SUCCESS_DATA, baseInfo);
						}else {
							callOnGetAppBaseInfoCallbacks(ERROR_BAD_DATA, null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callOnGetAppBaseInfoCallbacks(ERROR_BAD_DATA, null);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				callOnGetAppBaseInfoCallbacks(ERROR_UNKNOWS, null);
			}
		});
		addRequestToQueue(jsonRequest);
	}
	
	public void getAppCommentList(Context context, int page, int pageSize, String gameId){
		// Comments page for gameId: each item's nickName, comment and createTime fill a Comment,
		// and a "score" object, when present, fills an AppDetailsScore.
		Map<String, String> params = new HashMap<String, String>();
		params.put(GAMEID, gameId);
		params.put(PAGE, String.valueOf(page));
		params.put(PAGE_SIZE, String.valueOf(pageSize));
		String url = buildUrl(context, GET_APPCOMMENTS, params);
		
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int status = response.getInt("status");
					if (status == 500) {
						callOnGetAppCommentListCallbacks(ERROR_UNKNOWS, 0, 0, null, null);
					} else if (status == 304) {
						callOnGetAppCommentListCallbacks(SUCCESS_NO_DATA, 0, 0, null, null);
					} else {
						// page and totalcnt are read as strings and parsed; empty or absent values
						// give 0.
						String pageStr = response.optString("page");
						String totalStr = response.optString("totalcnt");
						int page = 0;
						int total = 0;
						if (!TextUtils.isEmpty(pageStr)) {
							page = Integer.parseInt(pageStr);
						}
						if (!TextUtils.isEmpty(totalStr)) {
							total = Integer.parseInt(totalStr);
						}
						List<Comment> commentList = new ArrayList<Comment>();
						JSONArray array = response.getJSONArray("data");
						for (int i = 0, len = array.length(); i < len; i++) {
							JSONObject object = array.getJSONObject(i);
							Comment comment = new Comment();
							comment.setName(object.optString("nickName"));
							comment.setMessage(object.optString("comment"));
							comment.setTime(object.optString("createTime"));
							commentList.add(comment);
						}
						
						// optJSONObject returns null when "score" is absent or not an object, and
						// listeners then get a null score.
						JSONObject jsonObject = response.optJSONObject("score");
						AppDetailsScore score = null;
						if (jsonObject != null) {
							score = new AppDetailsScore();
							score.setAverage(jsonObject.optString("average"));
							score.setRates(jsonObject.optInt("rates"));
						}
						callOnGetAppCommentListCallbacks(SUCCESS_DATA, page, total, commentList, score);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callOnGetAppCommentListCallbacks(ERROR_BAD_DATA, 0, 0, null, null);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				callOnGetAppCommentListCallbacks(ERROR_UNKNOWS, 0, 0, null, null);
			}
		});
		addRequestToQueue(jsonRequest);
	}	
	
	public void submitComment(String gameId, String text){
		// Built by hand instead of with buildUrl, so no device or client fields are sent; only the
		// comment text goes through encodeParam, and gameId is appended as given.
		String url = SUBMIT_COMMENT + "?game_id=" + gameId + "&comment=" + encodeParam(text);
		// Catches spaces that encodeParam did not handle, such as those in gameId: "1 2" becomes
		// "1%202".
		if (url.contains(" ")) {
			url = url.replace(" ", "%20");
		}
		LogUtils.v("submitComment url->"+url);
		// StringRequest delivers the body as text, and both branches pass a string to the same
		// listeners.
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				LogUtils.v("submitComment result->"+result);
				callOnSubmitCommentResultCallbacks(result);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.v("submitComment error->"+error.toString());
				callOnSubmitCommentResultCallbacks(error.toString());
			}
		});
		// Added straight to mQueue rather than through addRequestToQueue, so this request gets
		// neither the user agent nor the 10-second retry policy.
		mQueue.add(request);
	}	
	
	public void getFeatureDetails(Context context,int page,int pageSize,String modelID,String sync) {
		// Feature-detail apps for colmid modelID, routed as SIMPLEAPP_FEATURED, so the response
		// must also carry imageurl, description, title and colmid.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, sync);
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(pageSize));
		requestParms.put("colmid", modelID);
		String url = buildUrl(context, GET_FEATURED_DETAIL, requestParms);
		getSimpleAppList(url, SIMPLEAPP_FEATURED);
	}	

	public void getSearchTips(String word,String mVer) {
		// Hand-built URL with only keyword and ver: the keyword is encoded, mVer is appended as
		// given, and no device or client fields are added.
		String url =GET_SEARCHSMARTTIPS + "?keyword=" + encodeParam(word) + "&ver=" + mVer ;
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.getInt("status");
							if (status == 500) {
								callOnGetSearchTipsCallback(ERROR_UNKNOWS, null);
							} else if (status == 304) {
								callOnGetSearchTipsCallback(SUCCESS_NO_DATA, null);
							} else {
								SearchSmarttips returnObj = SearchSmarttips.parse(response);
								callOnGetSearchTipsCallback(SUCCESS_DATA, returnObj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callOnGetSearchTipsCallback(ERROR_BAD_DATA, null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						callOnGetSearchTipsCallback(ERROR_UNKNOWS, null);
					}
				});
		addRequestToQueue(jsonRequest);
	}	
	
	/**
	 * 搜索
	 * @param page
	 * @param random
	 * @param sync
	 * @param maxSize
	 */
	public void getSearchList(final Context context, int page, String random,
			String sync, int maxSize,String keyWords,int cateId) {
		// random goes out as "type", keyWords as keyword and cateId as cateid; results come back
		// through getSimpleAppList as SIMPLEAPP_SEARCH, the one type whose listeners get hasdata.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, sync);
		requestParms.put(TYPE, random);
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(maxSize));
		requestParms.put(KEYWORD, keyWords);
		requestParms.put("cateid", Integer.toString(cateId));
		String url = buildUrl(context, GET_SEARCHLIST, requestParms);
		getSimpleAppList(url, SIMPLEAPP_SEARCH);

	}
	
	/**
	 * 热门搜索词
	 * @param context
	 */
	public void getSearchHotkeys(Context context) {
		// Bare endpoint with no query parameters, and no listener is told anything: a 200 response
		// is parsed and, when parsing yields an object, stored in preferences together with the
		// current time; any other outcome is only logged or ignored.
		String url = GET_SEARCHHOTKEYS;
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int status = response.getInt("status");
					// Unlike the other handlers, only 200 counts as success here.
					if (status != 200){
						LogUtils.v("Get seach hotkeys failed, code:" + status);
					} else {
						SearchHotkeys returnObj = SearchHotkeys.parse(response);
						if (returnObj != null) {
							Prefs.storeObject(mContext, "pre_key_search_hotkeys", returnObj);
							Prefs.putObj("search_keywords_time", System.currentTimeMillis());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		});
		addRequestToQueue(jsonRequest);
	}
	
	/**
	 * 分类查询中的游戏列表页面
	 * @param context
	 * @param page
	 * @param key
	 * @param catekey
	 * @param sync
	 * @param maxSize
	 */
	public void getGetCategoryDetailList(final Context context, int page,
			String key, String catekey, String sync, int maxSize) {
		// Category detail list: key goes out as "type" and catekey under its own name, with
		// version and paging; results come back as SIMPLEAPP_CATEGORY_DETAIL.
		Map<String, String> requestParms = new HashMap<String, String>();
		requestParms.put(SYNC_ID, sync);
		// buildUrl later writes this key again with the same Util.getChannelId(mContext) value, so
		// this entry is replaced by an equal one.
		requestParms.put(CH,Util.getChannelId(mContext));
		requestParms.put(TYPE, key);
		requestParms.put(PAGE, Integer.toString(page));
		requestParms.put(PAGE_SIZE, Integer.toString(maxSize));
		requestParms.put("catekey", catekey);
		String url = buildUrl(context, GET_CATEGORY_DETAIL_LIST, requestParms);
		getSimpleAppList(url, SIMPLEAPP_CATEGORY_DETAIL);
	}
	
	public void getBoosterDictionary(Context context, String allVer, String afkVer, String afpVer, String hpVer){
		// Sends the version held for each of the three sub-lists plus the overall version; on
		// success the handler expects three sections and reads back a new version for each of
		// them.
		Map<String, String> requestParms = new HashMap<String, String>();
		/**
		 * 应用等待名单的版本号
		 */
		requestParms.put("afkver", afkVer);
		/**
		 * 加速白名单的版本号
		 */
		requestParms.put("afpver", afpVer);
		/**
		 * 热门游戏的版本号
		 */
		requestParms.put("hpver", hpVer);
		
		// The same "ver" key as SYNC_ID, carrying the overall version.
		requestParms.put("ver", allVer);
		
		String url = buildUrl(context, GET_BOOSTER_DICTIONARY, requestParms);
		
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				
				try {
					int status = response.getInt("status");
					if (status == 500) {
						callOnGetBoosterDictionaryCallbacks(ERROR_UNKNOWS, null,"","","","");
					} else if (status == 304) {
						callOnGetBoosterDictionaryCallbacks(SUCCESS_NO_DATA, null,"","","","");
					} else {
						GameBoosterDictionary boosterDictionary = new GameBoosterDictionary();
						
						JSONArray jsonArray = response.getJSONArray("data");
						
						/**
						 * 应用等待的版本号
						 */
						JSONObject afkObject = jsonArray.getJSONObject(0);
						// The "data" array is read by position: index 0 must be the afk section, 1
						// the afp section and 2 the hp section, each with a required "ver"; a
						// shorter array or a missing ver throws and ends in ERROR_BAD_DATA.
						String tempAfkVer = afkObject.getString("ver");
						JSONArray tempAfkList = null;
						// A section's own "data" is optional; when it is absent, the matching
						// setter is not called and that list is left unset on the dictionary.
						if(afkObject.has("data")){
							tempAfkList = afkObject.getJSONArray("data");
						}
						List<String> list = new ArrayList<String>();
						if (tempAfkList != null) {
							for (int i = 0; i < tempAfkList.length(); i++) {
								// Only afk entries are lowercased: "Com.Example.Game" is stored as
								// "com.example.game", while afp and hp entries keep their case.
								String packageName = tempAfkList.getString(i).toLowerCase();
								list.add(packageName);
							}
							boosterDictionary.setAppNames(list);
						}
						/**
						 * 加速白名单的版本号
						 */
						JSONObject afpObject = jsonArray.getJSONObject(1);
						String tempAfpVer = afpObject.getString("ver");
						JSONArray tempAfpList = null;
						if(afpObject.has("data")){
							tempAfpList = afpObject.getJSONArray("data");
						}
						list = new ArrayList<String>();
						if (tempAfpList != null) {
							for (int i = 0; i < tempAfpList.length(); i++) {
								String packageName = tempAfpList.getString(i);
								list.add(packageName);
							}
							boosterDictionary.setPackageNames(list);
						}
						/**
						 * 热门游戏的版本号
						 */
						JSONObject hpObject = jsonArray.getJSONObject(2);
						String tempHpVer = hpObject.getString("ver");
						JSONArray tempHpList = null;
						if(hpObject.has("data")){
						    tempHpList = hpObject.getJSONArray("data");
						}
						list = new ArrayList<String>();
						if (tempHpList != null) {
							for (int i = 0; i < tempHpList.length(); i++) {
								String packageName = tempHpList.getString(i);
								list.add(packageName);
							}
							boosterDictionary.setPopularGames(list);
						}
						/**
						 * 全局合并的版本号
						 */
						String tempVer = response.getString("ver");
						// A parsed dictionary is delivered with SUCCESS_DATA. Callbacks can also
						// tell it from a 304 by boosterDictionary being non-null.
						callOnGetBoosterDictionaryCallbacks(SUCCESS_DATA, boosterDictionary, tempVer, tempAfkVer, tempAfpVer, tempHpVer);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callOnGetBoosterDictionaryCallbacks(ERROR_BAD_DATA, null,"","","","");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				callOnGetBoosterDictionaryCallbacks(ERROR_UNKNOWS, null,"","","","");
			}
		});
		addRequestToQueue(jsonRequest);
	}
	
	public void submitFeedback(Context mContext, String content,
			int fbType, String email) {
		// Builds a form-style body by plain string concatenation and posts it through NetService
		// to the "/feedback.html" path; the call waits for the HttpResponse, so this method blocks
		// the thread it runs on, returns nothing and swallows any exception. The parameter named
		// mContext shadows the field, so IMEI and country come from the caller's context.
		String submitStr = "content=" + content + "&type=" + fbType
				+ "&email=" + email + "&ei=" + Util.getIMEI(mContext)
				+ "&jb=" + 0 + "&cp=isp:;" + "prov:;city:;na:"
				+ BusinessUtil.getCountry(mContext);
		// getBytes() without an argument uses the platform's default charset.
		byte[] testBytes = submitStr.getBytes();

		try {
			// create and send the http post data
			HttpResponse httpResponse;
			httpResponse = NetService.createHttpPostAndPostGzippedM9EncodedData(
					mContext, "/feedback.html", testBytes,
					0);

			// The body is read and logged only for status 200; the entity is closed afterwards
			// whatever the status, as long as no exception came first.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String jsonStr = EntityUtils.toString(httpResponse.getEntity());
				LogUtils.v("feedback:"+jsonStr);
				if (!TextUtils.isEmpty(jsonStr) ) {
					new JSONObject(jsonStr);
				}		
			}
			Util.closeHttpEntity(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getRankMergeApplist(final Context context) {
		// Returns before any request is built while no merge listener is set, so nothing is
		// fetched or reported.
		if (mOnGetRankMergeAppListCallback == null) return;
		Map<String, String> params = new HashMap<String, String>();
		// Same rank endpoint as getRankList, with type "merge" and no paging or version; the
		// answer is expected to carry new, top and weekly sections under "merge".
		params.put(TYPE, "merge");

		String url = buildUrl(context, GET_RANKLIST, params);
		CacheJsonObjectRequest jsonRequest = new CacheJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// optInt reads a missing status as 0, which falls through to the data branch.
					int status = response.optInt("status");
					if (status == 500) {
						mOnGetRankMergeAppListCallback.onGetRankMergeAppList(ERROR_UNKNOWS, 0, null, null, null, "", "", "");
					} else if (status == 304) {
						mOnGetRankMergeAppListCallback.onGetRankMergeAppList(SUCCESS_NO_DATA, 0, null, null, null, "", "", "");
					} else {
						int page = response.optInt("page");
						List<App> newList = new ArrayList<App>();
						List<App> topList = new ArrayList<App>();
						List<App> weeklyList = new ArrayList<App>();
						JSONObject mergeJsonObject = response.optJSONObject("merge");
						// Sections are decoded in the order new, top, weekly, each filling its own
						// list and returning its own version; a missing "merge" or section passes
						// null on, and the resulting exception is caught below.
						String newVer = decodeRankApplist(mergeJsonObject.optJSONObject("new"), newList);
						String topVer = decodeRankApplist(mergeJsonObject.optJSONObject("top"), topList);
						String weeklyVer = decodeRankApplist(mergeJsonObject.optJSONObject("weekly"), weeklyList);
						mOnGetRankMergeAppListCallback.onGetRankMergeAppList(SUCCESS_DATA, page, newList, topList, weeklyList, newVer, topVer, weeklyVer);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mOnGetRankMergeAppListCallback.onGetRankMergeAppList(ERROR_UNKNOWS, 0, null, null, null, "", "", "");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				mOnGetRankMergeAppListCallback.onGetRankMergeAppList(ERROR_BAD_DATA, 0, null, null, null, "", "", "");
			}
		});
		addRequestToQueue(jsonRequest);
	}
	
	/**
	 * Appends a rank section's apps to appList, each tagged SIMPLEAPP_RANK, and returns the
	 * section's "ver", or "" when absent. A section without a "data" array throws
	 * NullPointerException, which is left to the caller's catch.
	 */
	private String decodeRankApplist(JSONObject jsonObject, List<App> appList) {
		JSONArray array = jsonObject.optJSONArray("data");
		String channel = Prefs.getSharedPreferences().getString("pref_channel_id", "");
		for (int j = 0, len = array.length(); j < len; j++) {
			JSONObject object = array.optJSONObject(j);
			String downloadUrl = object.optString("downloadUrl");
		    // Keeps an item unless the channel is kd_25, in any case, and the item has no
		    // downloadUrl; the same rule getSimpleAppList applies.
		    if (TextUtils.isEmpty(channel) || !"kd_25".equalsIgnoreCase(channel)
		    		|| !TextUtils.isEmpty(downloadUrl)) {
				if (downloadUrl.startsWith("market://")
						&& object.optInt("addressPlayValidity") == 0) {	
					// market link that is not playable: skipped
				} else {
					String appid = object.optString("appid");
					String iconUrl = object.optString("iconurl");
					String name = object.optString("name");
					int downloadCnt = object.optInt("downloadcnt");
					int packageSize = object.optInt("packagesize");
					double level = object.optDouble("level");
					String clickUrl = object.optString("clickurl");
					String versionName = object.optString("versionName");
					int versionCode = object.optInt("versionCode");
					String signature = object.optString("signature");
					int gameId = object.optInt("gameId");
					int hasdpk = object.optInt("hasdpk");
					App app = new App(appid, name, versionName, versionCode, signature, gameId, iconUrl, downloadUrl, clickUrl, downloadCnt, packageSize, level,hasdpk);
					app.setType(SIMPLEAPP_RANK);
					app.setNpkdataSize(object.optLong("dpksize"));
					app.setCategory(object.optString("category"));
					appList.add(app);
				}
			}
		}
		return jsonObject.optString("ver");
	}

	// URL-encodes a single query value; null is kept as the text "null"
	private static String encodeParam(String value) {
		if (value == null) {
			return "null";
		}
		try {
			// URLEncoder uses form encoding, which turns spaces into "+", and the replace turns
			// those into %20. "a b+c" encodes to "a+b%2Bc" and ends as "a%20b%2Bc", because a
			// literal plus was already %2B. Java always supports UTF-8, so the fallback to the raw
			// value does not run in practice.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Appends the caller's parameters plus 17 device and client fields as a UTF-8 query string.
	 * The fields are written into the caller's own map, after the caller's entries, so any caller
	 * value under one of these keys is replaced.
	 */
	private String buildUrl(Context context, String url, Map<String, String> params) {
		if (null == params) {
			params = new HashMap<String, String>();
		}

		params.put(CH, Util.getChannelId(mContext));
		params.put(COUNTRY, BusinessUtil.getCountry(context));
		// The network state is the one at the moment the URL is built, not when the request runs.
		params.put(NETWORK, NetworkUtil.getNetworkState(context).getName());
		params.put(LANG, Util.getLanguage());
		params.put(LOCALE, Util.getRegionStr());
		params.put(PLATFORM, Util.getPlatformStr());
		params.put(CLIENT_VERSION, Util.getVersionName(mContext));

		params.put(IM, Util.getIM(mContext));
		params.put(AIM, Util.getAIM(mContext));
		params.put(RAM, Util.getRAM(mContext));
		params.put(CPU, Util.getCPU(mContext));
		params.put(SR, Util.getSR(mContext));
		params.put(DENSITY, Util.getDensity(mContext));
		params.put(ENT, BrivoViaApplication.getInstance().getAppEntrance());
		params.put(SYS, android.os.Build.VERSION.RELEASE);
		params.put(MD, android.os.Build.MODEL);
		
		params.put(WEBP, "1");
		
		// HashMap iteration has no defined order, so the order of the query parameters is not
		// fixed.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String value = params.get(key);
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}
		// URLEncodedUtils form-encodes names and values in UTF-8, so a space becomes "+" here, not
		// the %20 that encodeParam produces.
		String queryString = URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8);
		// The query always holds at least the 17 fields added above, so "?" is always appended,
		// and a base URL must carry no query of its own.
		if (!TextUtils.isEmpty(queryString)) {
			url += "?" + queryString;
		}

		return url;
	}
	
	/**
	 * Final step of the JSON getters: sets the user agent when one is known, sets the retry
	 * policy, then queues the request. If the shared queue is null, the request is dropped and no
	 * listener hears back.
	 */
	private void addRequestToQueue(CacheJsonObjectRequest jsonRequest) {
		if (null == jsonRequest) {
			return;
		}

		if (!TextUtils.isEmpty(mUA)) {
			jsonRequest.setUserAgent(mUA);
		}
		// A 10-second initial timeout and one retry, so at most two attempts; Volley's backoff
		// multiplier lengthens the timeout of the second attempt.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
				(int) TimeUnit.SECONDS.toMillis(10), 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		if (null != mQueue) {
			mQueue.add(jsonRequest);
		}

	}

	/**
	 * 搜索关键词建议
	 */
	public interface OnGetSearchTipsCallback {
		/**
		 * 
		 * @param errCode
		 * @param obj
		 */
		void onGetSearchResult(int errCode, SearchSmarttips obj);
	}
	
	/**
	 * hasdata mirrors the response's "hasdata" field; on failure the list is null and page and
	 * total are -1.
	 */
	public interface OnGetSearchListCallback {
		/**
		 * 
		 * @param errCode
		 * @param hasdata
		 * @param rankList
		 * @param page
		 * @param total
		 * @param sync
		 */
		void onGetSearchList(int errCode, boolean hasdata, List<App> rankList, int page, int total,
				String sync);
	}
	
	public interface OnGetCategoryDetailListCallback {
		/**
		 * 
		 * @param errCode
		 * @param rankList
		 * @param page
		 * @param total
		 * @param sync
		 */
		void onGetCategoryDetailList(int errCode, List<App> rankList, int page, int total,
				String sync);
	}
	
	public interface OnGetCategoryCallback {
		/**
		 * 
		 * @param errCode
		 * @param category
		 */
		void onGetCategory(int errCode, List<Category> category);
	}

	/**
	 * span and type carry the home response's top-level span and type on success and are 0 on any
	 * failure.
	 */
	public interface OnGetAppCallback {
		/**
		 * 
		 * @param errCode
		 * @param appList
		 * @param page
		 * @param total
		 * @param sync
		 * @param span
		 * @param type
		 */
		void onGetApp(int errCode, List<App> appList, int page, int total,
				String sync,int span,int type);
	}
	
	/**
	 * Values arrive by position: the sixth is the response's imageurl, then description, then
	 * title in the parameter named activity, then colmid in the parameter named promotionStr; all
	 * four are empty on failure.
	 */
	public interface OnGetFeatureDeatialsCallback {
		/**
		 * 
		 * @param errCode
		 * @param appList
		 * @param page
		 * @param total
		 * @param sync
		 * @param description
		 * @param activity
		 * @param promotionStr
		 * @param imageUrl 图片Url
		 */
		void onGetFeatureDeatials(int errCode, List<App> appList, int page, int total, String sync, String imageUrl, String description, String activity, String promotionStr);
	}

	public interface OnGetAppDetailCallback {
		/**
		 * 
		 * @param errCode
		 * @param detailUrl
		 * @param packageName
		 * @param appName
		 */
		void onGetAppDetail(int errCode, String detailUrl,
				String packageName, String appName);
	}
	
	public interface OnGetAppBaseInfoCallback {
		/**
		 * 
		 * @param errCode
		 * @param baseInfo
		 */
		void onGetAppBaseInfo(int errCode, AppDetailsBaseInfo baseInfo);
	}
	
	/**
	 * hotlen counts the leading hot entries of featuredList and is 0 outside getMergeFeaturedList.
	 */
	public interface OnGetFeaturedListCallback {
		/**
		 * 
		 * @param errCode
		 * @param featuredList
		 * @param page
		 * @param total
		 * @param sync
		 * @param hotlen
		 * @param hotSync
		 * @param allSync
		 */
		void onGetFeaturedList(int errCode, List<Featured> featuredList,
				int page, int total, String sync, int hotlen, String hotSync, String allSync);
	}

	public interface OnGetRankListCallback {
		/**
		 * 
		 * @param errCode
		 * @param rankList
		 * @param page
		 * @param total
		 * @param sync
		 */
		void onGetRankList(int errCode, List<App> rankList, int page, int total,
				String sync);
	}
	
	/**
	 * On any failure or 304 the three lists are null and the three versions are empty.
	 */
	public interface OnGetRankMergeAppListCallback {
		/**
		 * 
		 * @param errCode
		 * @param page
		 * @param newAppList
		 * @param topAppList
		 * @param weeklyAppList
		 * @param newVer
		 * @param topVer
		 * @param weeklyVer
		 */
		void onGetRankMergeAppList(int errCode, int page, List<App> newAppList,
				List<App> topAppList, List<App> weeklyAppList, String newVer,
				String topVer, String weeklyVer);
	}
	
	public interface OnSubmitCommentResultCallback {
		/**
		 * 
		 * @param result
		 */
		void onSubmitCommentResult(String result);
	}
	
	public interface OnGetAppCommentListCallback {
		/**
		 * 
		 * @param errCode
		 * @param page
		 * @param total
		 * @param commentList
		 * @param score
		 */
		void onGetAppCommentList(int errCode, int page, int total, List<Comment> commentList, AppDetailsScore score);
	}
	
	/**
	 * @see com.brivovia.gamecenter.model.Api#callOnGetBoosterDictionaryCallbacks
	 */
	public interface OnGetBoosterDictionaryCallback {
		/**
		 * 
		 * @param errCode
		 * @param boosterDictionary
		 * @param allVer
		 * @param afkVer
		 * @param afpVer
		 * @param hpVer
		 */
		void onGetBoosterDictionaryCallback(int errCode,
				GameBoosterDictionary boosterDictionary, String allVer,String afkVer,String afpVer,String hpVer);
	}
	
	/**
	 * page is the requested page and total the requested page size; jsonObject is the full
	 * response or the synthetic status-500 object.
	 */
	public interface OnGetMainPageDataCallback {
		void OnGetMainPageDataList(int errCode,JSONObject jsonObject,int page, int total);
	}
	/**
	 * 专题列表数据通知接口类
	 *
	 */
	public interface OnGetMainTopGamesListDataCallback {
		 void onGetMainTopGamesListData(JSONObject jsonObject,int page);
	}
	
	/**
	 * 其他榜单通知类
	 */
	
	public interface OnGetOtherPlayingCallback{
		 /**
		  * Items here are exempt from the channel and market-link filtering, and each carries an
		  * isBusiness entry in its map.
		  */
		 void OnGetOtherPlayingList(int errCode, List<App> appList, int page, int total,String sync);
	}

	public interface OnGetHotGamesCallback{
		 void OnGetHotGamesList(int errCode, List<App> appList, int page, int total,String sync);
	}

}
