/*
 * Resolves device and app identifiers, the channel id, the country code and storage directories,
 * and keeps each one in a static field so later calls return the stored value. Channel ids come
 * from the first line of a config asset, read either from this app or from inside another
 * installed APK. That line is Base64-decoded and passed through m9Decode in place, and the text
 * after "=" in a fixed byte window is the id. Only the channel-id lookup and the decode steps take
 * locks. The other caches are plain static fields.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.uc.security.MessageDigest;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 业务相关的常用工具类
 *      * 这个类中， 定义一些公共的静态变量，获取一些公共数据的操作
 *      * 在这些变量第一次使用的时候。 会去加载处理。
 *      * 加载完一次后，就直接在内存中的静态变量中保持了。
 *      * 这些静态变量有些是
 *          + 全局的， 比如 uuid, imei等
 *          + 用户下载的根目录
 *          + 等等
 */
public class BusinessUtil {
	
	private static String uuid;// 应用在设备上的uuid
	private static String imei;// 设备上的imei号
	private static String imsi;// 设备上的imsi号
	private static String channelId;// 渠道号
	private static String country;// 国家代码
	
	private static String imeiM9EncodedBase64; //设备上的imei经m9编码后的base64
	private static File APKS_CACHE_DIR; // apk资源文件的主目录
	private static File IMAGE_CACHE_DIR; // 图片资源的主目录
	private static File PACKET_IMAGE_CACHE_DIR; // 红包图片资源的主目录
 	private static File WEBIMAGE_CACHE_DIR; // 通过URL加载的图片，缓存的主目录
 	private static File FAV_IMAGE_CACHE_DIR; // 收藏图片资源的主目录
 	private static File NOTICATION_CACHE_DIR; // 通知图片的缓存目录
 	private static File UPGRADE_CACHE_DIR; // 升级包缓存目录

 	/**
 	 * Serializes getChannelId(Context) so two threads cannot both parse the asset and write the
 	 * preference while the cache is still empty.
 	 */
 	private static final Object GET_CHANNEL_ID_LOCK = new Object();
 	private static final Object M9_ENCODER_LOCK = new Object();
	
	/**
	 * Loaded once per process through the application's ensureUUIDIsExisting, using the private
	 * "BrivoViaClient" preferences.
	 */
	public static String getAppUUID(Context ctx) {
		if (uuid == null) {
			SharedPreferences sharedPreferences = ctx.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
			uuid = BrivoViaApplication.getInstance()
					.ensureUUIDIsExisting(sharedPreferences);
		}
		return uuid;
	}

	/**
	 * If the telephony service returns no id, the field stays null and the next call asks again.
	 * The ctx argument is unused, because the application instance is queried.
	 */
	public static String getDeviceIMEI(Context ctx) {
		if (imei == null) {
			final TelephonyManager telephonyManager = (TelephonyManager) BrivoViaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		}
		return imei;
	}
	
	public static String getDeviceIMSI(Context ctx) {
		if (imsi == null) {
			final TelephonyManager telephonyManager = (TelephonyManager) BrivoViaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();
			}
		return imsi;
	}
	
	public static String getCountry(Context ctx) {
		// Falls back in three steps: the network country ISO, then the default locale's country,
		// then "in". Whichever step gives text is stored, so later calls skip all lookups.
		if(TextUtils.isEmpty(country)){
			TelephonyManager telephonyManager = (TelephonyManager) BrivoViaApplication
					.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			country = telephonyManager.getNetworkCountryIso();

		}
		if (TextUtils.isEmpty(country)) {
			Locale locale = Locale.getDefault();
			country = locale.getCountry();
		}
		if(TextUtils.isEmpty(country)){
			country = "in";
		}
		return country;
	}
	
	/**
	 * Not cached: it reads the current Wi-Fi connection info on every call.
	 */
	public static String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) BrivoViaApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	/**
	 * A missing or empty IMEI stores "". An encoding exception leaves the field null, so the next
	 * call tries again.
	 */
	public static String getDeviceIMEIM9EncodedBase64(Context ctx){
		if(imeiM9EncodedBase64 == null){
			String tmpImei = getDeviceIMEI(ctx);
			if(tmpImei == null || tmpImei.length() == 0){
				imeiM9EncodedBase64 = "";
				return imeiM9EncodedBase64;
			}
			try {
				byte[] bytes = m9Encode(tmpImei.getBytes("utf-8"));
				imeiM9EncodedBase64 = new String(Base64.encode(bytes, Base64.DEFAULT), "utf-8");
				// Base64.DEFAULT inserts line breaks, so every run of CR/LF is removed to leave a
				// single-line token.
				imeiM9EncodedBase64 = imeiM9EncodedBase64.replaceAll("(\r?\n)+", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return imeiM9EncodedBase64;
	}
	
	public static String getChannelId(Context ctx) {
		synchronized(GET_CHANNEL_ID_LOCK){
			if(channelId == null){
				// A value saved by an earlier successful parse wins, so the asset is not read
				// again while that preference is set.
				channelId = Prefs.getSharedPreferences().getString("pref_channel_id", null);
				if(channelId == null){
					BufferedReader br = null;
					try {
						InputStreamReader isr = new InputStreamReader(ctx.getAssets()
								.open("UCGameConfig.ini"));
						br = new BufferedReader(isr);
						String s = br.readLine();
						if (s != null) {
							synchronized(M9_ENCODER_LOCK){
								byte[] sb = Base64.decode(s, 0);
								MessageDigest.m9Decode(sb, M9_SECRET_KEY);
								// After the in-place decode, the payload skips 8 leading and 2
								// trailing bytes, and the text after the first "=" is the id. For
								// example, a window reading "key=42" gives "42". A window without
								// "=" throws, is caught, and ends as "unknown".
								channelId = new String(sb, 8, sb.length - 10).split("=")[1];
							}
							// Saved so later processes read it from preferences. The "unknown"
							// fallback below is kept only in memory.
							Prefs.putObj("pref_channel_id", channelId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						if(br != null){
							try {
								br.close();
							} catch (Exception e2) {}
						}
					}
					if(channelId == null){
						channelId = "unknown";
					}
				}
			}
		}
		return channelId;
	}

	/**
     * 查询指定包名的游戏渠道号, 查询失败的话返回 "unknown"
     *
     * @param context
     * @param pkgName
     */
    public static String getChannelId(Context context, String pkgName) {
        // Returns "unknown" when the package is not installed or its APK yields no channel text.
        String chid = "unknown";

        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(pkgName, 0);
        } catch (Exception pnf) {
        }
        if (appInfo == null) return chid;

        File f = new File(appInfo.sourceDir);
        chid = getChannelId(f);

        if (TextUtils.isEmpty(chid)) chid = "unknown";
        return chid;
    }
    /**
     * Opens the APK as a zip and parses its config asset the same way as the in-app reader. A
     * failure, a missing entry or an empty first line returns "". The finally block closes the
     * reader and the zip, including after the return inside the lock.
     */
    private static String getChannelId(File apkFile) {
        ZipFile zipFile = null;
        ZipEntry zipEntry = null;
        BufferedReader br = null;
        try {
        	zipFile = new ZipFile(apkFile);

            if (zipFile != null) {
                zipEntry = zipFile.getEntry("assets/" + "UCGameConfig.ini");
                if (zipEntry != null) {
	            	br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)));
	                String s = br.readLine();
	                if (s != null) {
						synchronized(M9_ENCODER_LOCK){
							byte[] sb = Base64.decode(s, Base64.DEFAULT);
							MessageDigest.m9Decode(sb, M9_SECRET_KEY);
							String channelId = new String(sb, 8, sb.length - 10).split("=")[1];
							return channelId;
						}
					}
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }finally{
        	Util.closeCloseable(br);
			if(zipFile != null){
				try {
					zipFile.close();
				} catch (Exception e2) {}
			}
        }
        return "";
    }

    private static final int PLATFORM_GAME = 5;
	static int[] M9_SECRET_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	static public byte[] m9Encode(byte[] data){
		return cn.uc.security.MessageDigest.m9Encode(PLATFORM_GAME, data, M9_SECRET_KEY);
	}
	
	/**
	 * Decodes data in place and returns {offset, length} of the payload, the same window both
	 * channel readers slice. For example, a 30-byte buffer gives {8, 20}.
	 */
	static public synchronized int[] m9Decode(byte[] data){
		cn.uc.security.MessageDigest.m9Decode(data, M9_SECRET_KEY);
		return new int[]{ 8, data.length - 10 }; // index, length
	}
	
	/**
	 * Unlike the other directory getters, this one has no internal-storage fallback. It returns
	 * null when external storage is unavailable and stores nothing in that case.
	 */
	public static File getApksFilesDir(Context ctx) {
		if (APKS_CACHE_DIR == null) {
			final File baseDir = ctx
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if(baseDir == null){ return null; }
			baseDir.mkdirs();
			APKS_CACHE_DIR = new File(baseDir, "apks");
		}
		// Runs on every call, not only the first, so a directory deleted since then is recreated
		// before it is returned.
		APKS_CACHE_DIR.mkdirs();
		return APKS_CACHE_DIR;
	}

	/**
	 * Uses external Downloads, or files/cache on internal storage when that is unavailable. The
	 * choice is fixed on the first call, so a later change in storage state does not move the
	 * directory.
	 */
	public static File getImageFilesDir(Context ctx) {
		if (IMAGE_CACHE_DIR == null) {
			File baseDir = ctx
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if(baseDir == null){ baseDir = new File(ctx.getFilesDir(), "cache"); }
			baseDir.mkdirs();
			IMAGE_CACHE_DIR = new File(baseDir, "images");
		}
		IMAGE_CACHE_DIR.mkdirs();
		return IMAGE_CACHE_DIR;
	}

	public static File getPacketImageFilesDir(Context ctx) {
		if (PACKET_IMAGE_CACHE_DIR == null) {
			File baseDir = ctx
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if(baseDir == null){ baseDir = new File(ctx.getFilesDir(), "cache"); }
			baseDir.mkdirs();
			PACKET_IMAGE_CACHE_DIR = new File(baseDir, "packetimages");
		}
		PACKET_IMAGE_CACHE_DIR.mkdirs();
		return PACKET_IMAGE_CACHE_DIR;
	}

	public static File getFavoriteImageFilesDir(Context ctx) {
		if (FAV_IMAGE_CACHE_DIR == null) {
			File baseDir = ctx
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if(baseDir == null){ baseDir = new File(ctx.getFilesDir(), "cache"); }
			baseDir.mkdirs();
			FAV_IMAGE_CACHE_DIR = new File(baseDir, "fav_images");
		}
		FAV_IMAGE_CACHE_DIR.mkdirs();
		return FAV_IMAGE_CACHE_DIR;
	}
	
	
	/**
	 * Starts from the external cache directory instead of Downloads, with the same internal
	 * files/cache fallback.
	 */
	public static File getWebImageCacheDir(Context ctx){
		if(WEBIMAGE_CACHE_DIR == null){
			File baseDir = ctx.getExternalCacheDir();
			if(baseDir == null){ baseDir = new File(ctx.getFilesDir(), "cache"); }
			baseDir.mkdirs();
			WEBIMAGE_CACHE_DIR = new File(baseDir, "webimages");
		}
		WEBIMAGE_CACHE_DIR.mkdirs();
		return WEBIMAGE_CACHE_DIR;
	}
	
	public static File getUpgradeCacheDir(Context ctx){
		if(UPGRADE_CACHE_DIR == null){
			File baseDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if(baseDir == null){ baseDir = new File(ctx.getFilesDir(), "cache"); }
			baseDir.mkdirs();
			UPGRADE_CACHE_DIR = new File(baseDir, "upgrade");
		}
		UPGRADE_CACHE_DIR.mkdirs();
		return UPGRADE_CACHE_DIR;
	}

	/**
	 * Starts from the external Notifications directory, with the same files/cache fallback as the
	 * others.
	 */
	public static File getNoticationImageCacheDir(Context ctx){
		if(NOTICATION_CACHE_DIR == null){
			// 选用通知目录
			File baseDir = ctx.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
			if(baseDir == null){ baseDir = new File(ctx.getFilesDir(), "cache"); }
			baseDir.mkdirs();
			NOTICATION_CACHE_DIR = new File(baseDir, "image");
		}
		NOTICATION_CACHE_DIR.mkdirs();
		return NOTICATION_CACHE_DIR;
	}
	
	/**
	 * Neither crash directory is cached. Both always live in internal storage and are created on
	 * each call.
	 */
	public static File getCrashLogDir(Context ctx) {
		final File file = new File(ctx.getFilesDir(), "crash");
		file.mkdirs();
		return file;
	}
	public static File getJNICrashLogDir(Context ctx) {
		final File file = new File(ctx.getFilesDir(), "jnicrash");
		file.mkdirs();
		return file;
	}

	/**
	 * Plain concatenation: 12 and "com.a" give "12com.a".
	 */
	public static String keyFromGameIdAndPkgName(int gameId, String pkgName) {
		return gameId + pkgName;
	}

    /**获取当前的网络状态
     * @param ctx
     * @return
     *     当前网络的类型名称
     *     未连接网络或 ctx 为空: unknown
     */
    public static String getNetworkType(Context ctx){
        if(ctx==null){
            return "unknown";
        }
        
       String strNetworkType = "unknown"; 
       ConnectivityManager connMng = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo  netWorkInfo  = connMng.getActiveNetworkInfo();
        
        if (netWorkInfo != null) {
            // The name comes from NetworkInfo.getTypeName, such as "WIFI" or "MOBILE". With no
            // active network the result stays "unknown".
            return  netWorkInfo.getTypeName();
        }
        return strNetworkType;
    }
    
    /**
     * Returns the value stored under pref_key_googleplay_referrer, or "unknown" when it is unset
     * or ctx is null. The ctx argument is not used otherwise.
     */
    public static String getSubChannelID(Context ctx){
    	if(ctx==null){
    		return "unknown";
    	}
    	return Prefs.getSharedPreferences().getString("pref_key_googleplay_referrer", "unknown");
    }
	
}
