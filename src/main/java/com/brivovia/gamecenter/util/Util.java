/*
 * Static helpers that the rest of the app calls directly: showing toasts and sizing views;
 * building and starting intents for the app's own screens, the store, the installer and a push
 * service; querying installed packages and their signing certificates; reading device and locale
 * values; switching radios and freeing memory; and formatting sizes, counts, dates and hashes.
 * Util keeps no fields of its own. Toasts go through TaskExecutor's main-thread handler, and
 * several device values come from BusinessUtil and PackageUtil. One private MD5 routine serves
 * both signature comparison and disk cache keys. Most navigation helpers go through a private
 * startActivity that adds FLAG_ACTIVITY_NEW_TASK for non-Activity contexts.
 */
package com.brivovia.gamecenter.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.CategoryDetailActivity;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.service.NotificationsBroadcast;
import com.brivovia.gamecenter.service.NotificationsPushService;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 常用工具类：界面跳转、包信息、设备信息、格式化、IO 等静态方法。
 * 与 BusinessUtil / PackageUtil 重复的部分直接委托给它们。
 */
public class Util {

    // ------------------------------------------------------------------ UI

    /**
     * Safe from any thread: the toast is posted to the main looper.
     */
    public static void showToast(final Context ctx, final int resId) {
        // ctx and resId are final so that the anonymous Runnable can capture them; Toast.makeText
        // then runs on the thread that owns the main looper.
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void hideKeyboard(Activity activity) {
        // getCurrentFocus returns null when no view has focus; then there is no window token to
        // pass, and the method does nothing.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only detaches the drawable. The bitmap is never recycled here, because the image caches may
     * still hold it; a RecyclingImageView updates the drawable's display count itself.
     */
    public static void releaseImageDrawable(ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Sizes a ListView inside a ScrollView so that every row shows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // With no adapter there are no rows to measure, so the current layout height is left as it
        // is.
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // measure(0, 0) passes two UNSPECIFIED specs of size 0, so each row reports the height
            // it wants rather than one limited by the list.
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Worked example: three rows of 100 px with a 2 px divider give 300 + 2 * 2 = 304. For an
        // empty adapter Math.max keeps the divider count at 0 instead of -1, so the height becomes
        // 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * Both sizes come from the current display metrics, so they follow the current orientation.
     */
    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static void setDataSourceFromResource(Resources resources, MediaPlayer mp, int rawId) throws IOException {
        // The descriptor is for the whole package file, so the start offset and length pick the
        // raw resource out of it.
        AssetFileDescriptor afd = resources.openRawResourceFd(rawId);
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The player does not keep using the descriptor after setDataSource returns, so it is
            // closed in finally whether or not that call threw.
            afd.close();
        }
    }

    // ------------------------------------------------------------------ 页面跳转

    private static void startActivity(Context ctx, Intent intent) {
        // A context that is not an Activity has no task to start into, and without
        // FLAG_ACTIVITY_NEW_TASK its startActivity throws.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * AppDetailsFragment reads the "breadcrumb" bundle with "gameId" and "statistics".
     */
    public static Intent creatAppDetailIntent(Context ctx, int gameId, HashMap<String, String> statistics) {
        // Worked example: gameId 42 gives the extras {"breadcrumb": {"gameId": 42, "statistics":
        // map}}. The map is stored as a Serializable, so the reader takes it back with
        // getSerializable.
        Bundle breadcrumb = new Bundle();
        breadcrumb.putInt("gameId", gameId);
        breadcrumb.putSerializable("statistics", statistics);
        // Only builds the intent. openAppDetail passes it to the private startActivity.
        Intent intent = new Intent(ctx, AppDetailsActivity.class);
        intent.putExtra("breadcrumb", breadcrumb);
        return intent;
    }

    public static void openAppDetail(Context ctx, int gameId, HashMap<String, String> statistics) {
        startActivity(ctx, creatAppDetailIntent(ctx, gameId, statistics));
    }

    public static Intent createFeaturedDetailIntent(Context ctx, String colmid, HashMap<String, String> statistics) {
        // Unlike the app detail intent, colmid and statistics are top-level extras, not inside a
        // breadcrumb bundle.
        Intent intent = new Intent(ctx, FeatureDetailsActivity.class);
        intent.putExtra("colmid", colmid);
        intent.putExtra("statistics", statistics);
        return intent;
    }

    public static void openFeaturedDetail(Context ctx, String colmid, HashMap<String, String> statistics) {
        startActivity(ctx, createFeaturedDetailIntent(ctx, colmid, statistics));
    }

    public static void openCategoryDetail(Context ctx, String catkey, HashMap<String, String> statistics) {
        // catkey and statistics are top-level extras, like the featured detail intent, and the
        // start goes through the private startActivity.
        Intent intent = new Intent(ctx, CategoryDetailActivity.class);
        intent.putExtra("catkey", catkey);
        intent.putExtra("statistics", statistics);
        startActivity(ctx, intent);
    }

    /**
     * The statistics' "primary" and "secondary" go into the breadcrumb as "from_primary" and
     * "from_secondary", the keys a push notification uses.
     */
    public static void openWebViewActivity(Context ctx, String url, HashMap<String, String> statistics) {
        Bundle breadcrumb = new Bundle();
        // With null statistics an empty breadcrumb is still attached. A missing key stores null
        // under its "from_" name.
        if (statistics != null) {
            breadcrumb.putString("from_primary", statistics.get("primary"));
            breadcrumb.putString("from_secondary", statistics.get("secondary"));
        }
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("breadcrumb", breadcrumb);
        startActivity(ctx, intent);
    }

    public static void openMainActivity(Activity activity, String from) {
        // This and openAppManager call the Activity's own startActivity, so no NEW_TASK flag is
        // added and the screen opens in the caller's task.
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    public static void openAppManager(Activity activity, int tab, int expandGroup, boolean fromGameBooster) {
        Intent intent = new Intent(activity, AppManagerActivity.class);
        intent.putExtra("tabx", tab);
        intent.putExtra("expand", expandGroup);
        intent.putExtra("game_booster", fromGameBooster);
        activity.startActivity(intent);
    }

    /**
     * Accepts a "market://" URL or a bare package name, which becomes
     * "market://details?id=<pkg>". Google Play is preferred when it is installed.
     *
     * @param from where the request comes from; not part of the URL
     * @return false when no activity could open it
     */
    public static boolean openMarketUrl(Context ctx, String urlOrPkg, String from) {
        String url = urlOrPkg.contains("://") ? urlOrPkg : "market://details?id=" + urlOrPkg;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (isAppInstalled(ctx, "com.android.vending")) {
            // setPackage limits resolution to that one package. When it is not installed, the
            // intent stays open to any app that handles the URL.
            intent.setPackage("com.android.vending");
        }
        // When nothing can handle the intent, startActivity throws ActivityNotFoundException.
        // That, and any other exception, is logged here and reported as false.
        try {
            startActivity(ctx, intent);
            return true;
        } catch (Exception e) {
            LogUtils.e("open market failed: " + url, e);
            return false;
        }
    }

    /**
     * The broadcast that the download button of a notification sends; "notifyid" is up to the
     * caller.
     */
    public static Intent createDirectDownloadIntent(Context ctx, int gameId, NotificationsInfo notificationsInfo) {
        // The action together with setClass makes an explicit broadcast to NotificationsBroadcast.
        // notificationsInfo must not be null, because five of its fields are copied.
        Intent intent = new Intent(NotificationsPushService.NOTIFICATION_APP_DOWNLOAD);
        intent.setClass(ctx, NotificationsBroadcast.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("hasdpk", notificationsInfo.has_dpk);
        intent.putExtra("fromgcm", notificationsInfo.fromGcm);
        intent.putExtra("notifytype", notificationsInfo.type);
        intent.putExtra("notifycode", notificationsInfo.code);
        intent.putExtra("category", notificationsInfo.category);
        return intent;
    }

    public static void startApp(Context ctx, String pkg) {
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity; then nothing starts and no error is reported.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    public static void startInstall(Context ctx, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI with the package-archive MIME type routes the intent to the system
        // installer. NEW_TASK lets a non-Activity context start it.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void startUninstall(Context ctx, String pkg) {
        // ACTION_DELETE with a "package:" URI opens the system uninstall confirmation, and the
        // user still has to accept it.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Hands the "msg" part of a server response, {total, noticelist[]}, to the push service as
     * notifications, and removes it from the response so that only package entries remain.
     */
    public static void addMsgNotification(Context ctx, JSONObject serverResponse) {
        // JSONObject.remove returns the removed value, or null when the key is absent. The
        // response is changed in place even if starting the service fails below.
        Object msg = serverResponse.remove("msg");
        if (msg == null) {
            return;
        }
        Intent intent = new Intent(ctx, NotificationsPushService.class);
        intent.setAction(NotificationsPushService.NOTIFICATION_MSG_TYPE);
        // The message travels as its JSON text, so the service has to parse it again.
        intent.putExtra("notifictionsData", msg.toString());
        try {
            // A failure to start the service is logged and swallowed, so the caller's handling of
            // the response goes on.
            ctx.startService(intent);
        } catch (Exception e) {
            LogUtils.e("start push service failed", e);
        }
    }

    // ------------------------------------------------------------------ 包信息

    public static boolean isAppInstalled(Context ctx, String pkg) {
        // An unknown package makes getPackageInfo throw NameNotFoundException. That, and any other
        // failure, becomes false.
        try {
            return ctx.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAPPCanLaunch(Context ctx, String pkg) {
        // A package can be installed without a launcher entry, so this can be false where
        // isAppInstalled is true.
        return ctx.getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    /**
     * Every installed package, system ones included; null if the package manager fails.
     */
    public static List<PackageInfo> getInstalledPackageInfoList(Context ctx) {
        try {
            // On failure the result is null, not an empty list, so callers must check before
            // iterating.
            return ctx.getPackageManager().getInstalledPackages(0);
        } catch (Exception e) {
            LogUtils.e("getInstalledPackages failed", e);
            return null;
        }
    }

    public static AppInfo getAppInfo(Context ctx, String pkg) {
        // Both a failed lookup and a package without applicationInfo end as null.
        try {
            return getAppInfo(ctx, ctx.getPackageManager().getPackageInfo(pkg, 0));
        } catch (Exception e) {
            return null;
        }
    }

    public static AppInfo getAppInfo(Context ctx, PackageInfo packageInfo) {
        // applicationInfo is checked because fillAppInfo reads its label and sourceDir.
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return null;
        }
        return fillAppInfo(ctx, packageInfo, new AppInfo());
    }

    /**
     * Null unless the package is a launchable, non-system app other than this one.
     */
    public static GameBoosterAPP getGameBoosterAPPInfo(Context ctx, PackageInfo packageInfo) {
        // The tests run in order: null package or info, the system flag set, this app's own
        // package, no launch intent. Any one of them returns null.
        if (packageInfo == null || packageInfo.applicationInfo == null
                || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || packageInfo.packageName.equals(ctx.getPackageName())
                || !isAPPCanLaunch(ctx, packageInfo.packageName)) {
            return null;
        }
        return fillAppInfo(ctx, packageInfo, new GameBoosterAPP());
    }

    /**
     * Null when the package is not installed (or not a booster candidate).
     */
    public static GameBoosterAPP getGameBoosterAPPInfo(Context ctx, String pkg) {
        try {
            return getGameBoosterAPPInfo(ctx, ctx.getPackageManager().getPackageInfo(pkg, 0));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generic, so one filler serves AppInfo and its GameBoosterAPP subclass and returns the
     * caller's own type. It sets only package name, label, versionName and APK path; other fields
     * keep their defaults.
     */
    private static <T extends AppInfo> T fillAppInfo(Context ctx, PackageInfo packageInfo, T info) {
        info.setPackageName(packageInfo.packageName);
        info.setAppName(packageInfo.applicationInfo.loadLabel(ctx.getPackageManager()).toString());
        info.setVersionName(packageInfo.versionName);
        info.setAppPath(packageInfo.applicationInfo.sourceDir);
        return info;
    }

    public static int getVersionCode(Context ctx) {
        // Looks up the running app's own package.
        return getVersionCode(ctx, ctx.getPackageName());
    }

    /**
     * 0 when the package is not installed.
     */
    public static int getVersionCode(Context ctx, String pkg) {
        try {
            // An uninstalled package throws inside getPackageInfo and ends in the catch as 0.
            return ctx.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context ctx) {
        return PackageUtil.getVersionName(ctx);
    }

    /**
     * MD5 hex of the installed package's first signing certificate, or null.
     */
    public static String getAppSignature(Context ctx, String pkg) {
        try {
            // GET_SIGNATURES is what fills info.signatures. Without it the array stays null and
            // signatureToString returns null.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            return signatureToString(info.signatures);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MD5 hex of the APK file's first signing certificate, or null; comparable with
     * getAppSignature.
     */
    public static String getAPKSignatures(String apkPath) {
        try {
            // Uses the application singleton's PackageManager, since there is no Context
            // parameter. getPackageArchiveInfo returns null for a file it cannot parse, and that
            // is passed on as null.
            PackageInfo info = BrivoViaApplication.getInstance().getPackageManager()
                    .getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            return info == null ? null : signatureToString(info.signatures);
        } catch (Exception e) {
            return null;
        }
    }

    private static String signatureToString(Signature[] signatures) {
        // Only signatures[0] is hashed. Any further certificates do not affect the result.
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        // toByteArray gives the encoded certificate, and its MD5 becomes 32 lower-case hex
        // characters.
        return md5Hex(signatures[0].toByteArray());
    }

    public static boolean isNpkApp(App app) {
        // Only the exact value 1 counts; any other value gives false.
        return app.hasNpk == 1;
    }

    /**
     * True for a completed download whose package is not installed, or is installed at a lower
     * versionCode than the download.
     */
    public static boolean isDownloadRecordNotInstall(Context ctx, DownloadRecord record) {
        // A null record or one in any other state gives false before any package lookup.
        if (record == null || record.state != 3) {
            return false;
        }
        if (!isAppInstalled(ctx, record.pkgName)) {
            return true;
        }
        // Worked example: a record at versionCode 12 with 10 installed gives true; with 12 or 13
        // installed it gives false.
        return getVersionCode(ctx, record.pkgName) < record.versionCode;
    }

    /**
     * One record per entry of the package's FileName array: url = BaseUrl[i] (or BaseUrl[0]) +
     * RelativeUrl[i], dest = external storage/OBBPath/FileName[i], signature = CRC32[i] (the key of
     * table obb_info), state 0. Empty when there are no files. The directory is made here.
     */
    public static List<ObbRecord> getObbListByNPK(NPK npk) {
        // The four JSON arrays are read in parallel by index i.
        List<ObbRecord> list = new ArrayList<ObbRecord>();
        JSONArray fileNames = npk.getFileName();
        if (fileNames == null) {
            return list;
        }
        JSONArray baseUrls = npk.getObbBaseUrl();
        JSONArray relativeUrls = npk.getObbUrls();
        JSONArray crc32s = npk.getObbCRC32();
        // The OBB path is relative to the external storage root. mkdirs also creates missing
        // parent directories, and its result is not checked.
        File obbDir = new File(Environment.getExternalStorageDirectory(), npk.getObbBaseLocalPath());
        obbDir.mkdirs();
        for (int i = 0; i < fileNames.length(); i++) {
            String baseUrl = "";
            if (baseUrls != null && baseUrls.length() > 0) {
                // Worked example: base URLs ["A", "B"] and three file names give A, B and then A
                // again, because index 2 falls back to 0. With null or empty base URLs, baseUrl
                // stays "".
                baseUrl = baseUrls.optString(i < baseUrls.length() ? i : 0);
            }
            // optString returns "" for an index past the end, so a missing relative URL leaves
            // only the base.
            String url = baseUrl + (relativeUrls != null ? relativeUrls.optString(i) : "");
            String dest = new File(obbDir, fileNames.optString(i)).getAbsolutePath();
            String signature = crc32s != null ? crc32s.optString(i) : "";
            list.add(new ObbRecord(npk.getPackageName(), url, dest, signature, 0, 0, 0));
        }
        return list;
    }

    public static boolean isServiceRunning(Context ctx, String className) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list. The match compares the fully qualified
        // class name only, in any package.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ 设备信息

    public static String getAppUUID(Context ctx) {
        // These getters delegate to BusinessUtil. getWifiMacAddress does not use ctx.
        return BusinessUtil.getAppUUID(ctx);
    }

    public static String getChannelId(Context ctx) {
        return BusinessUtil.getChannelId(ctx);
    }

    public static String getIMEI(Context ctx) {
        return BusinessUtil.getDeviceIMEI(ctx);
    }

    public static String getWifiMacAddress(Context ctx) {
        return BusinessUtil.getLocalMacAddress();
    }

    /**
     * A new random id, one per request.
     */
    public static String getUUID() {
        // Each call gives a new random 36-character UUID string.
        return UUID.randomUUID().toString();
    }

    public static String getLanguage() {
        // getLanguage gives a code such as "en"; getRegionStr gives the country, such as "US", or
        // "" when the default locale has none.
        return Locale.getDefault().getLanguage();
    }

    public static String getRegionStr() {
        return Locale.getDefault().getCountry();
    }

    public static String getPlatformStr() {
        return "android";
    }

    /**
     * Same value as getIMEI.
     */
    public static String getIM(Context ctx) {
        return getIMEI(ctx);
    }

    /**
     * The Android id.
     */
    public static String getAIM(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Total memory in MB.
     */
    public static String getRAM(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Worked example: totalMem 3221225472 bytes / 1024 / 1024 = 3072. Integer division drops
        // any remainder.
        return String.valueOf(mi.totalMem / 1024 / 1024);
    }

    public static String getCPU(Context ctx) {
        // CPU_ABI is the primary ABI name, such as "armeabi-v7a".
        return Build.CPU_ABI;
    }

    /**
     * Screen resolution in px, e.g. "1080x1920".
     */
    public static String getSR(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Width comes first, and the metrics follow orientation, so a landscape screen gives
        // "1920x1080".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * Screen density in dpi, e.g. "480".
     */
    public static String getDensity(Context ctx) {
        return String.valueOf(ctx.getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * The fixed part of the user agent: app, version, system and model.
     */
    public static String gennerateUserAgent(Context ctx) {
        // Worked example: version "2.1" on release "4.4.2" gives the app prefix + "/2.1 (Linux;
        // Android 4.4.2; " + model + ")".
        return "BrivoViaGameCenter/" + getVersionName(ctx) + " (Linux; Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + ")";
    }

    /**
     * Appends the parts that can change while the app runs: network type and language.
     */
    public static void getUserAgentExtra(Context ctx, StringBuilder sb) {
        // Appends without a leading separator, so the caller adds one. The result looks like
        // "net/<type>; lang/en".
        sb.append("net/").append(BusinessUtil.getNetworkType(ctx));
        sb.append("; lang/").append(getLanguage());
    }

    /**
     * The first account that is an email address, or "" when there is none.
     */
    public static String getAndroidAccount(Context ctx) {
        try {
            // The first email-shaped name wins, in the order the account manager returns them. A
            // thrown exception, such as a missing permission, ends in "".
            for (Account account : AccountManager.get(ctx).getAccounts()) {
                if (isLegalEmail(account.name)) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            LogUtils.e("getAccounts failed", e);
        }
        return "";
    }

    public static boolean isLegalEmail(String email) {
        // matches() requires the whole name to be an address, not just to contain one.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The recommended category worked out by RecommSysHelper; "" when there is none yet.
     */
    public static String getRecomSystemStr() {
        // Read from RecommSysHelper's preferences under PRE_KEY_MAX_CATEGORY.
        return RecommSysHelper.getDefaultSharedPreferences().getString(RecommSysHelper.PRE_KEY_MAX_CATEGORY, "");
    }

    // ------------------------------------------------------------------ 硬件开关（省电模式）

    public static boolean isGPSOPen(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Reports whether the GPS provider is switched on, not whether a position fix is
        // available.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isGPRSOpen(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isDataEnabled();
    }

    public static boolean isWifiOpen(Context ctx) {
        // The application context is used so that the WifiManager is not tied to an Activity
        // context.
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    public static boolean isBlutToothOpen(Context ctx) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter is null on a device without Bluetooth, and that counts as off.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Throws a SecurityException where the system does not let apps switch GPS.
     */
    public static void toggleGPSModule(Context ctx, boolean open) {
        Settings.Secure.setLocationProviderEnabled(ctx.getContentResolver(), LocationManager.GPS_PROVIDER, open);
    }

    /**
     * Throws a SecurityException where the system does not let apps switch mobile data.
     */
    public static void toggleGPRS(Context ctx, boolean open) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        tm.setDataEnabled(open);
    }

    public static void toggleWifi(Context ctx, boolean open) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(open);
    }

    public static void toggleBlueTooth(Context ctx, boolean open) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter there is nothing to switch. enable and disable work asynchronously,
        // so isBlutToothOpen may still report the old state right after.
        if (adapter != null) {
            if (open) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        }
    }

    /**
     * Available memory in MB.
     */
    public static long getAvailMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Worked example: 1610612736 bytes give 1536 MB. This returns a long, while getRAM returns
        // a String.
        return mi.availMem / 1024 / 1024;
    }

    /**
     * Kills the background processes of every running app that is not in the foreground, except
     * this one.
     */
    public static void clearMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Importance numbers grow as a process matters less, so > IMPORTANCE_FOREGROUND
            // selects every process below foreground. Each package in a shared process is killed
            // by name, but this app's package is skipped. killBackgroundProcesses needs the
            // KILL_BACKGROUND_PROCESSES permission.
            if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null) {
                for (String pkg : process.pkgList) {
                    if (!pkg.equals(ctx.getPackageName())) {
                        am.killBackgroundProcesses(pkg);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ 格式化

    /**
     * e.g. 512 -> "512B", 1536 -> "1.5KB", 12900000 -> "12.3MB".
     */
    public static String getFileSizeStr(long bytes) {
        // Only the GB branch shows two decimals: 2147483648 gives "2.00GB". Locale.US keeps "." as
        // the decimal separator.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.2fGB", bytes / (1024f * 1024f * 1024f));
    }

    /**
     * e.g. 950 -> "950", 12345 -> "12.3K", 2500000 -> "2.5M".
     */
    public static String getDownloadCountStr(int count) {
        // Negative counts fall into the first branch unchanged. Worked example: 1000000 gives
        // "1.0M".
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            return String.format(Locale.US, "%.1fK", count / 1000f);
        }
        return String.format(Locale.US, "%.1fM", count / 1000000f);
    }

    /**
     * "yyyy-MM-dd HH:mm", like a comment's createTime.
     */
    public static String formatTimeNormal(Date date) {
        // A new SimpleDateFormat on each call, because instances are not thread-safe. It uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    /**
     * e.g. "09:05 PM".
     */
    public static String formatTimeAmPm(Date date) {
        // "hh" counts hours from 01 to 12, and "a" prints AM or PM in English because of
        // Locale.US.
        return new SimpleDateFormat("hh:mm a", Locale.US).format(date);
    }

    /**
     * Milliseconds to "yyyy-MM-dd".
     */
    public static String timestamp2Date(long timeMillis) {
        // Formatted in the default time zone, so the same instant can give a different date on
        // devices in other zones.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
    }

    /**
     * Doubles every single quote for use inside '...' in SQL; null gives "".
     */
    public static String escapeDBSingleQuotes(String value) {
        // Worked example: "It's" becomes "It''s".
        return value == null ? "" : value.replace("'", "''");
    }

    public static String urlEncode(String value) {
        try {
            // Form encoding turns a space into "+", not "%20". UTF-8 is supported on every Java
            // platform.
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * MD5 hex of key: lower-case letters and digits only, so it is a valid disk cache key.
     */
    public static String hashKeyForDisk(String key) {
        try {
            // The UTF-8 bytes are hashed, so non-ASCII keys give the same result on every device.
            return md5Hex(key.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode());
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            // The digest is 16 bytes, giving 32 hex characters. b & 0xff turns the signed byte
            // into 0..255, so -1 prints "ff" rather than a sign-extended value.
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is present on every Java platform, so the checked exception is wrapped in an
            // unchecked one and callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new, empty builder on every call, so it is never shared between callers or threads.
     */
    public static StringBuilder getThreadSafeStringBuilder() {
        return new StringBuilder();
    }

    // ------------------------------------------------------------------ IO

    /**
     * Close failures are printed and swallowed so that cleanup in finally blocks never throws.
     */
    public static void closeCloseable(Closeable obj) {
        // A null argument is ignored.
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeHttpEntity(HttpEntity en) {
        if (en != null) {
            try {
                // consumeContent reads out any remaining body so the client can release the
                // underlying connection.
                en.consumeContent();
            } catch (IOException e) {
                // The failure is logged with an empty message and not rethrown.
                LogUtils.e("", e);
            }
        }
    }

    public static boolean rename(String from, String to) {
        // renameTo reports failure by returning false rather than throwing, for example when the
        // two paths are on different filesystems.
        return new File(from).renameTo(new File(to));
    }

    /**
     * BusinessUtil.getApksFilesDir, or files/cache/apks in internal storage when there is no
     * external storage.
     */
    public static File getApksCacheDir(Context ctx) {
        File dir = BusinessUtil.getApksFilesDir(ctx);
        // A null from BusinessUtil triggers the internal fallback. mkdirs creates both "cache" and
        // "apks" under getFilesDir(), and its result is not checked.
        if (dir == null) {
            dir = new File(new File(ctx.getFilesDir(), "cache"), "apks");
            dir.mkdirs();
        }
        return dir;
    }
}
