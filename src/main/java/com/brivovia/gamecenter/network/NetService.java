/*
 * Wraps the client's HTTP calls to the game-center API host. Each public method builds a request
 * URL, sends it through the shared client or a connection from HttpClientWrapper, reads the whole
 * body into memory and turns it into a JSONObject, an NPK, a boolean or a file. Most URLs start
 * from buildUrl, which appends device and app query parameters, while several methods assemble a
 * shorter query by hand. Bodies that carry lists are gzipped, and for some endpoints also passed
 * through BusinessUtil.m9Encode, which readGzippedAndM9DecodeInputStreamAsString reverses on
 * replies. Errors are caught and reported as null or false, and the only shared state is the
 * upgradable-apps cache behind one lock.
 */
package com.brivovia.gamecenter.network;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.GZIP;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;
import static com.brivovia.gamecenter.util.GZIP.gzipByteArray;
import static com.brivovia.gamecenter.util.Util.closeCloseable;
import static com.brivovia.gamecenter.util.Util.closeHttpEntity;
import com.brivovia.gpndbooster.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members, so callers use the methods directly without creating an instance.
 */
public class NetService {

    /**
     * Callback that downloadFile invokes on its own thread after each buffer read, with the
     * running byte total and the Content-Length value, or 0 when that header is absent.
     */
    public static interface OnProgressUpdateListener {

        /**
         * Handle progress update event.
         *
         * @param downloadedBytes downloaded bytes.
         * @param totalBytes      total bytes that will be downloaded.
         */
        public void onProgressUpdate(long downloadedBytes, long totalBytes);
    }

    /**
     * Last parsed reply from getUpgradableApps, returned while mUpgradableAppsCacheTimestamp is
     * nonzero and within the timeout; read and written only inside the SYNC_UPGRADABLE_APPS_OBJECT
     * lock.
     */
    private static JSONObject mUpgradableAppsCache;

    /**
     * Wall-clock milliseconds of the last successful fetch; 0 means no usable cache, and non-200
     * replies or exceptions reset it to 0 so the next call fetches again.
     */
    private static long mUpgradableAppsCacheTimestamp;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms; a cache older than this is fetched again.
     */
    private static final long UPGRADABLE_APPS_CACHE_TIMEOUT = 30 * 60 * 1000L; // 30 min.

    /**
     * Lock that serializes getUpgradableApps, so concurrent callers wait for one network round
     * trip and then find its cached result.
     */
    private static final Object SYNC_UPGRADABLE_APPS_OBJECT = new Object();


    /**
     * Return a string builder to construct the Url to access 9Game which contains device info and platform info.
     */

    public static StringBuilder buildUrl(Context ctx, String apiPath) {
        // The URL is the host from the application instance, then the API path, then a fixed set
        // of query parameters; callers may append more before sending.
        StringBuilder urlBuffer = new StringBuilder(BrivoViaApplication.getInstance().getApiHost());
        urlBuffer.append(apiPath);
        urlBuffer.append("?platform=android");
        // Current time in ms, so consecutive URLs differ in this value.
        urlBuffer.append("&t=").append(System.currentTimeMillis());
        urlBuffer.append("&version=").append(Util.getVersionName(ctx));
        urlBuffer.append("&uuid=").append(BusinessUtil.getAppUUID(ctx));
        urlBuffer.append("&ch=").append(BusinessUtil.getChannelId(ctx));
        urlBuffer.append("&imei=").append(BusinessUtil.getDeviceIMEIM9EncodedBase64(ctx));
        urlBuffer.append("&imsi=").append(BusinessUtil.getDeviceIMSI(ctx));
        // The parameter is always present but its value is empty.
        urlBuffer.append("&mac_address=").append("");
        // Only the model is URL-encoded here, since model strings can contain spaces; the other
        // values are appended as their helpers return them.
        urlBuffer.append("&model=").append(Util.urlEncode(Build.MODEL));
        urlBuffer.append("&systemversion=").append(Build.VERSION.RELEASE);
        urlBuffer.append("&network=").append(NetworkUtil.getNetworkState(ctx).getName());
        // The build label comes from the app's string resources.
        urlBuffer.append("&build=").append(ctx.getString(R.string.build));
        urlBuffer.append("&country=").append(BusinessUtil.getCountry(ctx));
        urlBuffer.append("&api_level=").append(Build.VERSION.SDK_INT);
        urlBuffer.append("&app_name=jy_gamemanager");
        urlBuffer.append("&app_flag=0");
        urlBuffer.append("&version_code=").append(Util.getVersionCode(ctx));

        // Returns the builder rather than a string so that callers such as getUpgradableApps can
        // add &tags= before use.
        return urlBuffer;
    }

    /**
     * Read string from Inputstream using UTF-8 encoding.
     *
     * @param is input stream
     * @return string containing the read data, or null if no data was read.
     * @throws IOException
     */
    public static String readInputStreamAsString(InputStream is) throws IOException {
        // Collects the whole stream in memory; the caller owns the stream and closes it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int lenRead;
        // read returns -1 only at end of stream; a zero-length read writes nothing and the loop
        // continues.
        while ((lenRead = is.read(bytes)) != -1) {
            if (lenRead > 0) {
                baos.write(bytes, 0, lenRead);
            }
        }

        // An empty stream yields null rather than an empty string, and callers test for null
        // before parsing JSON.
        if (baos.size() > 0) {
            return baos.toString("utf-8");
        }

        return null;
    }

    /**
     * True when more than the timeout has passed since ts; a timestamp taken 31 minutes ago gives
     * 1,860,000 > 1,800,000, so the cache counts as stale.
     */
    private static boolean hasCacheExpired(long ts) {
        return (System.currentTimeMillis() - ts > UPGRADABLE_APPS_CACHE_TIMEOUT);
    }

    /**
     * Get upgradable apps from server.
     *
     * @param version       platform version
     * @param uuid          uuid in shared preference
     * @param channelId     channel id in Manifest
     * @param candidateApps the candidate apps, posted gzipped to the server as a JSON array.
     * @param context       application context object
     * @return the server's JSON object with the upgradeable apps' info, or null if the request fails.
     */
    public static JSONObject getUpgradableApps(String version, String uuid, String channelId, JSONArray candidateApps,
                                               Context context) {
        // The whole method, network request included, runs under the lock, so a second caller
        // blocks until the first finishes and then usually gets the fresh cache.
        synchronized (SYNC_UPGRADABLE_APPS_OBJECT) {
            // For this one channel id, compared ignoring case and read from the application
            // context rather than the channelId argument, the method returns null with no request
            // and no change to the cache.
            if ("KD_25".equalsIgnoreCase(Util.getChannelId(BrivoViaApplication.getInstance()
                    .getApplicationContext()))) {
                return null;
            }

            // While the timestamp is set and within the timeout, the stored field is returned as
            // it is, with no request.
            if (mUpgradableAppsCacheTimestamp > 0L && !hasCacheExpired(mUpgradableAppsCacheTimestamp)) {
                return mUpgradableAppsCache;
            }

            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                // Targets /update.html with the buildUrl parameters, plus recommendation tags when
                // Util supplies a non-empty string.
                StringBuilder urlBuilder = buildUrl(context, "/update.html");
                String recommandSystemString = Util.getRecomSystemStr();
                if (!TextUtils.isEmpty(recommandSystemString)) {
                    urlBuilder.append("&tags=").append(recommandSystemString);
                }

                LogUtils.v(urlBuilder.toString());

                // Uses an HttpURLConnection from HttpClientWrapper instead of the shared
                // HttpClient that the other methods use.
                conn = HttpClientWrapper.getConnection(urlBuilder.toString());
                byte[] rawData = candidateApps.toString().getBytes("utf-8");

                // Method and output mode must be set before connect(); HttpURLConnection rejects
                // setDoOutput once connected.
                conn.setRequestMethod(HttpPost.METHOD_NAME);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.connect();
                // The JSON array bytes are gzipped as they stream out; closing the
                // GZIPOutputStream writes the gzip trailer and closes the connection's output
                // stream, and this must happen before the response code is read.
                OutputStream os = new GZIPOutputStream(conn.getOutputStream());
                os.write(rawData);
                os.close();
                // Any status other than 200 clears the timestamp so the next call tries the
                // request again.
                if (conn.getResponseCode() == HttpStatus.SC_OK) {
                    is = conn.getInputStream();
                    int lenRead;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] bytes = new byte[8192];

                    while ((lenRead = is.read(bytes)) > 0) {
                        if (lenRead > 0) {
                            baos.write(bytes, 0, lenRead);
                        }
                    }

                    // A non-empty body becomes the new cache and is time-stamped; a body that is
                    // not valid JSON throws into the catch below, which clears the timestamp.
                    if (baos.size() > 0) {
                        String jsonStr = baos.toString("utf-8");
                        mUpgradableAppsCache = new JSONObject(jsonStr);
                        mUpgradableAppsCacheTimestamp = System.currentTimeMillis();
                        return mUpgradableAppsCache;
                    } else {
                        // An empty 200 body drops the cached object and falls through to return
                        // null.
                        mUpgradableAppsCache = null;
                    }
                } else {
                    mUpgradableAppsCacheTimestamp = 0;
                }
            } catch (Exception e) {
                // I/O, JSON and other errors are swallowed and invalidate the cache timestamp.
                mUpgradableAppsCacheTimestamp = 0;
            } finally {
                // Also runs after the return of a freshly parsed result, so the stream and
                // connection are released on every path through the try.
                closeCloseable(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }
    }

    /**
     * Sends device identifiers to /init.html and returns true only for a 200 reply; the body is
     * released unread, and any exception gives false.
     */
    public static boolean postDeviceSpecs(String version, String uuid, String channelId, String imei, String imsi,
                                          String model, String mac) {
        boolean result = false;
        try {
            // Values are joined without encoding; the string is then gzipped, Base64-encoded and
            // sent as the single form field data.
            StringBuilder postData = new StringBuilder();
            postData.append("imei=").append(imei);
            postData.append("&imsi=").append(imsi);
            postData.append("&model=").append(model);
            postData.append("&mac=").append(mac);

            byte[] datas = GZIP.compressToByte(postData.toString());
            // Base64 flag 0 is Base64.DEFAULT, which wraps long output with line breaks.
            StringEntity formParametersEntity = new StringEntity("data=" + new String(Base64.encode(datas, 0)));
            formParametersEntity.setContentType("application/x-www-form-urlencoded");

            // Unlike buildUrl, only platform, version, uuid and channel go on the query, and they
            // come from the arguments.
            StringBuilder url = new StringBuilder(BrivoViaApplication.getInstance().getApiHost() + "/init.html");
            url.append("?platform=android");
            url.append("&version=").append(version);
            url.append("&uuid=").append(uuid);
            url.append("&ch=").append(channelId);

            HttpPost httpPost = new HttpPost(URI.create(url.toString()));
            httpPost.setEntity(formParametersEntity);

            // Executed through the HttpClient shared via HttpClientWrapper.
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpPost);
            StatusLine status = response.getStatusLine();
            result = (status.getStatusCode() == HttpStatus.SC_OK);
            // Releases the entity so the shared client can reuse the connection.
            closeHttpEntity(response.getEntity());
        } catch (Exception e) {
            LogUtils.e("", e);
        }
        return result;
    }

    /**
     * Get the downloading information of a game.
     *
     * @param gameID the game ID.
     * @return a json object which contains the downloading information of the game.
     */
    public static JSONObject getDownloadInfo(String gameID) {
        // Entity and stream are declared outside the try so the finally block can release them
        // after any return.
        HttpEntity entity = null;
        InputStream is = null;

        try {
            String apiHost = BrivoViaApplication.getInstance().getApiHost();
            // gameID is concatenated without encoding; URI.create throws for characters not
            // allowed in a URI, and the catch turns that into null.
            HttpGet httpGet = new HttpGet(URI.create(apiHost + "/downloadinfo.html?gameId=" + gameID));
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpGet);
            StatusLine sl = response.getStatusLine();
            entity = response.getEntity();

            // Only 200 bodies are read; other statuses fall through to null, and the entity is
            // still released in finally.
            if (sl.getStatusCode() == HttpStatus.SC_OK) {
                is = entity.getContent();

                int lenRead;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];

                while ((lenRead = is.read(bytes)) != -1) {
                    if (lenRead > 0) {
                        baos.write(bytes, 0, lenRead);
                    }
                }

                if (baos.size() > 0) {
                    // A body of exactly {} means no data and gives null instead of an empty
                    // object.
                    if (new String(baos.toByteArray()).equals("{}")) {
                        return null;
                    }
                    return new JSONObject(new String(baos.toByteArray(), "utf-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCloseable(is);
            closeHttpEntity(entity);
        }

        return null;
    }

    /**
     * Fetches install details for one game from the URL built by Api.getNPKUrl and maps the reply
     * fields onto a new NPK; gives null for id 0, a non-200 status, an empty body, a missing data
     * object or any exception.
     */
    public static NPK getNPKGameInfo(Context context, int gameId) {
        // Id 0 is treated as no game and no request is sent.
        if (gameId == 0) {
            return null;
        }

        // Api is built with the application's custom user-agent string.
        Api api = new Api(context, BrivoViaApplication.getInstance().getCustomUA());
        // The int id becomes a string by concatenation, e.g. 123 gives "123".
        String url = api.getNPKUrl(context, false, gameId + "");

        org.apache.http.client.methods.HttpGet httpGet = new org.apache.http.client.methods.HttpGet(url);
        HttpEntity entity = null;

        try {
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpGet);
            // The entity is captured before the status check so finally releases it even when the
            // status is not 200.
            entity = response == null ? null : response.getEntity();
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                // This endpoint's body is gzipped and then m9-encoded, so it goes through the
                // combined decoder rather than readInputStreamAsString.
                String result = readGzippedAndM9DecodeInputStreamAsString(entity.getContent());
                if (result == null) {
                    return null;
                }
                JSONObject json = new JSONObject(result);
                LogUtils.v("json ==== \n" + json.toString());
                NPK npk = new NPK();
                // getInt throws when status is missing or not numeric, which ends in the catch and
                // a null result.
                npk.setStatus(json.getInt("status"));

                // A missing data object gives null even though status was read.
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    return null;
                }
                String name = data.optString("Name");
                String iconUrl = data.optString("Icon");
                String dscp = data.optString("Description");
                JSONObject appinfo = data.optJSONObject("appinfo");
                JSONObject apkinfo = data.optJSONObject("apkinfo");
                JSONObject dpkinfo = data.optJSONObject("dpkinfo");

                // If appinfo, apkinfo or dpkinfo is absent, the calls on it throw and the catch
                // returns null, so all three objects are needed for a result.
                String packageName = appinfo.optString("PackageName");
                long totalFileSize = appinfo.optLong("FileSize");
                int versionCode = appinfo.optInt("VersionCode");
                String versionName = appinfo.optString("VersionName");

                long apkFileSize = apkinfo.optLong("FileSize");
                String apkName = apkinfo.optString("APKName");
                String apkDownloadUrl = apkinfo.optString("DownloadUrl");
                String apkCRC32 = apkinfo.optString("CRC32");
                String signature = apkinfo.optString("signature");

                String obbLocalPath = dpkinfo.optString("OBBPath");
                String zipLocalPath = dpkinfo.optString("ZIPPath");
                // FileName, BaseUrl, RelativeUrl and CRC32 are handed to NPK as JSONArray values;
                // optJSONArray gives null for a missing key.
                JSONArray objFileName = dpkinfo.optJSONArray("FileName");
                JSONArray objBaseUrl = dpkinfo.optJSONArray("BaseUrl");
                JSONArray objRelativeUrl = dpkinfo.optJSONArray("RelativeUrl");
                JSONArray objCRC32 = dpkinfo.optJSONArray("CRC32");
                int dpkValid = dpkinfo.optInt("DpkValid");

                // 填充NPK 对象的各项信息
                npk.setName(name);
                npk.setIconUrl(iconUrl);
                npk.setDescription(dscp);
                npk.setPackageName(packageName);
                npk.setTotalFileSize(totalFileSize);
                npk.setApkFileSize(apkFileSize);
                npk.setApkName(apkName);
                npk.setApkDownloadUrl(apkDownloadUrl);
                npk.setApkCRC32(apkCRC32);
                npk.setObbBaseLocalPath(obbLocalPath);
                npk.setZipLocalPath(zipLocalPath);
                npk.setFileName(objFileName);
                npk.setObbBaseUrl(objBaseUrl);
                npk.setObbUrls(objRelativeUrl);
                npk.setObbCRC32(objCRC32);
                npk.setVersionCode(versionCode);
                npk.setVersionName(versionName);
                npk.setSignature(signature);
                // DpkValid is an int flag: any nonzero value, e.g. 1, marks the package valid,
                // while 0 or a missing key gives false.
                npk.setDpkValid(dpkValid != 0);

                return npk;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeHttpEntity(entity);
        }

        return null;

    }

    /**
     * Asks /upgrade.html whether a newer client exists and returns the parsed body, or null for a
     * non-200 status, an empty or {} body, or any error.
     */
    public static JSONObject checkNewVersion(String version, String uuid, String channelId, String apiLevel,
                                             int versionCode, HttpGet httpGet) {
        HttpEntity entity = null;
        InputStream is = null;

        try {
            StringBuilder urlBuffer = new StringBuilder();
            urlBuffer.append(BrivoViaApplication.getInstance().getApiHost());
            urlBuffer.append("/upgrade.html?platform=android");
            urlBuffer.append("&version=").append(version);
            urlBuffer.append("&uuid=").append(uuid);
            urlBuffer.append("&ch=").append(channelId);
            urlBuffer.append("&api_version=").append(apiLevel);
            urlBuffer.append("&vc=").append(versionCode);
            // The stored preference defaults to 0 when never set and is sent as client_origin.
            int upgradeFlag = Prefs.getSharedPreferences().getInt("pref_isclient_down_from_gp", 0);
            urlBuffer.append("&client_origin=").append(upgradeFlag);

            // The caller supplies the HttpGet and only its URI is set here, so the caller holds
            // the same request object that executes.
            httpGet.setURI(URI.create(urlBuffer.toString()));

            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpGet);
            StatusLine sl = response.getStatusLine();
            entity = response.getEntity();

            if (sl.getStatusCode() == HttpStatus.SC_OK) {
                is = entity.getContent();

                int lenRead;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];

                while ((lenRead = is.read(bytes)) != -1) {
                    if (lenRead > 0) {
                        baos.write(bytes, 0, lenRead);
                    }
                }

                if (baos.size() > 0) {
                    if (new String(baos.toByteArray()).equals("{}")) {
                        return null;
                    }
                    return new JSONObject(new String(baos.toByteArray(), "utf-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCloseable(is);
            closeHttpEntity(entity);
        }

        return null;
    }

    /**
     * Copies a URL's body into destFile while reporting progress per buffer; returns true only
     * after a 200 reply has been copied to the end.
     */
    public static boolean downloadFile(String srcUrl,
                                       File destFile,
                                       OnProgressUpdateListener listener) {
        HttpEntity entity = null;
        InputStream is = null;
        OutputStream os = null;

        try {
            HttpGet httpGet = new HttpGet(URI.create(srcUrl));
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpGet);
            StatusLine sl = response.getStatusLine();
            entity = response.getEntity();

            if (sl.getStatusCode() == HttpStatus.SC_OK) {
                is = entity.getContent();
                // The destination is opened, and truncated if it exists, only after a 200 status,
                // so other statuses leave an existing file untouched.
                os = new FileOutputStream(destFile);

                int lenRead;
                byte[] buffer = new byte[8192];
                long totalDownloadedBytes = 0, fileLength = 0;
                Header lengthHeader = response.getFirstHeader("Content-Length");
                // Without a Content-Length header fileLength stays 0, and the listener receives 0
                // as the total.
                String fileLengthStr = lengthHeader != null ? lengthHeader.getValue() : null;

                if (fileLengthStr != null) {
                    // Integer.parseInt accepts values up to 2,147,483,647; a larger length throws
                    // NumberFormatException, which the catch turns into false.
                    fileLength = Integer.parseInt(fileLengthStr);
                }

                while ((lenRead = is.read(buffer)) != -1) {
                    totalDownloadedBytes += lenRead;
                    // The listener is called before the bytes are written; for reads of 8192 and
                    // 1808 bytes it sees 8192 and then 10000, against a total of 10000.
                    listener.onProgressUpdate(totalDownloadedBytes, fileLength);
                    os.write(buffer, 0, lenRead);
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Streams are closed in finally on this path as well.
            return false;
        } finally {
            closeCloseable(is);
            closeCloseable(os);
            closeHttpEntity(entity);
        }

        // Reached when the status is not 200.
        return false;
    }

    /**
     * Posts free-text feedback to /feedback as one form field; true only for a 200 reply, false
     * for other statuses or any error.
     */
    public static boolean postFeedback(String version, String uuid,
                                       String channelId, String feedback) {
        boolean result = false;

        try {
            StringBuilder urlBuffer = new StringBuilder(BrivoViaApplication.getInstance().getApiHost() + "/feedback");
            urlBuffer.append("?platform=android");
            urlBuffer.append("&version=").append(version);
            urlBuffer.append("&uuid=").append(uuid);
            urlBuffer.append("&ch=").append(channelId);

            StringEntity formParametersEntity = new StringEntity(
                    "feedback=" + Util.urlEncode(feedback));
            formParametersEntity
                    .setContentType("application/x-www-form-urlencoded");

            HttpPost httpPost = new HttpPost(URI.create(urlBuffer.toString()));
            httpPost.setEntity(formParametersEntity);

            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpPost);
            StatusLine sl = response.getStatusLine();
            result = (sl.getStatusCode() == HttpStatus.SC_OK);
            closeHttpEntity(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //过滤游戏包名，得到当前设备上真正的游戏
    public static JSONObject filterGamesFromPackageArray(JSONArray pkgArray, Context context) {
        // Sends the package list through the m9-encoded POST helper with 2 attempts and decodes
        // the reply with the matching gzip and m9 reader; null for a non-200 status, an empty body
        // or any error.
        HttpEntity entity = null;
        InputStream is = null;

        try {
            HttpResponse response = createHttpPostAndPostGzippedM9EncodedData(
                    context
                    , "/tclient/checkappisgame.html",
                    pkgArray.toString().getBytes("utf-8")
                    , 2);

            entity = response == null ? null : response.getEntity();
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                String result = readGzippedAndM9DecodeInputStreamAsString(entity.getContent());
                if (result == null) {
                    return null;
                }

                return new JSONObject(result);
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeCloseable(is);
            Util.closeHttpEntity(entity);
        }

        return null;
    }

    /**
     * POSTs rawData gzipped, with a Content-Encoding: gzip header, to a buildUrl URL, adding
     * recommendation tags when withRecommSys is set; each attempt rebuilds the URL and body.
     * retryCount is clamped to 1..5 and counts attempts, and the first response of any status is
     * returned, or null once every attempt throws.
     */
    private static HttpResponse createHttpPostAndPostGzippedData(Context ctx, String apiPath, byte[] rawData, int retryCount, boolean withRecommSys) {

        // Upper bound on attempts, also used to scale the wait between them.
        final int limit = 5;
        if (retryCount <= 0) {
            retryCount = 1;
        } else if (retryCount > limit) {
            retryCount = limit;
        }

        // The pre-decrement leaves retryCount as the number of attempts still to come, so a value
        // of 2 runs one attempt with 1 left and then one with 0 left.
        while (--retryCount >= 0) {
            try {
                StringBuilder urlBuilder = NetService.buildUrl(ctx, apiPath);
                // add tags
                if (withRecommSys) {
                    String recommandSystemString = Util.getRecomSystemStr();
                    if (!TextUtils.isEmpty(recommandSystemString)) {
                        urlBuilder.append("&tags=").append(recommandSystemString);
                    }
                }

                LogUtils.v("request: " + urlBuilder.toString());

                HttpPost httpPost = new HttpPost(urlBuilder.toString());
                byte[] gzippedArray = gzipByteArray(rawData);

                httpPost.setHeader("Content-Encoding", "gzip");
                httpPost.setEntity(new ByteArrayEntity(gzippedArray));

                // A response of any HTTP status ends the loop; only exceptions such as I/O errors
                // lead to another attempt.
                return HttpClientWrapper.getHttpClient().execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
                if (retryCount > 0) {
                    // Waits (5 - remaining) * 2000 ms; with retryCount 3, failures of the first
                    // and second attempts sleep 6000 ms and 8000 ms, and no sleep follows the
                    // last. SystemClock.sleep ignores interrupts.
                    SystemClock.sleep((limit - retryCount) * 2000);
                }
            }
        }

        return null;
    }

    /**
     * Same attempt and wait scheme as createHttpPostAndPostGzippedData, but the gzipped body also
     * goes through BusinessUtil.m9Encode and is sent as binary/octet-stream without a
     * Content-Encoding header, never with tags, and failed attempts are not logged.
     */
    public static HttpResponse createHttpPostAndPostGzippedM9EncodedData(Context ctx, String apiPath, byte[] rawData, int retryCount) {

        final int limit = 5;
        if (retryCount <= 0) {
            retryCount = 1;
        } else if (retryCount > limit) {
            retryCount = limit;
        }

        while (--retryCount >= 0) {
            try {
                StringBuilder urlBuilder = NetService.buildUrl(ctx, apiPath);
                HttpPost httpPost = new HttpPost(urlBuilder.toString());
                byte[] gzippedArray = gzipByteArray(rawData);
                // Order matters: gzip first, then m9Encode; replies encoded the same way are
                // undone in reverse by readGzippedAndM9DecodeInputStreamAsString.
                byte[] m9EncodedArray = BusinessUtil.m9Encode(gzippedArray);

                httpPost.setHeader("Content-Type", "binary/octet-stream");
                httpPost.setEntity(new ByteArrayEntity(m9EncodedArray));

                return HttpClientWrapper.getHttpClient().execute(httpPost);
            } catch (Exception e) {
                if (retryCount > 0) {
                    // Same wait formula; with retryCount 2 the first failure sleeps (5 - 1) * 2000
                    // = 8000 ms and the second failure ends the loop.
                    SystemClock.sleep((limit - retryCount) * 2000);
                }
            }
        }

        return null;
    }

    // read m9-encoded gzipped stream as utf-8 string
    public static String readGzippedAndM9DecodeInputStreamAsString(InputStream is) throws IOException {
        // Reads the whole stream, lets BusinessUtil.m9Decode locate the gzip data inside the
        // buffer, then gunzips that slice into UTF-8 text; an empty stream gives null, and
        // malformed gzip data throws IOException to the caller.
        int lenRead;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];

        while ((lenRead = is.read(bytes)) != -1) {
            if (lenRead > 0) {
                baos.write(bytes, 0, lenRead);
            }
        }

        if (baos.size() > 0) {
            byte[] m9encodedBytes = baos.toByteArray();
            // The returned pair is used as offset and length of the gzip data within
            // m9encodedBytes.
            int[] offsetAndLength = BusinessUtil.m9Decode(m9encodedBytes);
            ByteArrayInputStream bais = new ByteArrayInputStream(m9encodedBytes, offsetAndLength[0], offsetAndLength[1]);
            InputStream gzipis = new GZIPInputStream(bais);
            // The buffer is reused for the decompressed output; toByteArray above already copied
            // the encoded bytes, so the reset does not affect bais.
            baos.reset();

            while ((lenRead = gzipis.read(bytes)) != -1) {
                if (lenRead > 0) {
                    baos.write(bytes, 0, lenRead);
                }
            }

            // Closing the gzip stream closes only its ByteArrayInputStream; the caller still owns
            // and closes the original stream.
            gzipis.close();

            return baos.toString("utf-8");
        }

        return null;
    }

    /**
     * POSTs the installed-games object gzipped with recommendation tags and up to 3 attempts, and
     * expects a gzipped JSON reply; null for a non-200 status, a null or empty body, or any error.
     */
    public static JSONObject getGamePropertiesForInstalledGames(Context context,
                                                                JSONObject installedGamesInfo) {
        HttpEntity entity = null;
        InputStream is = null;

        try {
            HttpResponse response = createHttpPostAndPostGzippedData(context, "/tclient/getgameidforpkg.html",
                    installedGamesInfo.toString().getBytes("utf-8"),
                    3,
                    true);

            LogUtils.v("request post data: " + installedGamesInfo);

            entity = response == null ? null : response.getEntity();
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                if ((is = entity.getContent()) == null) {
                    return null;
                }

                GZIPInputStream gzipIs = new GZIPInputStream(is);

                // When the gzip stream reports no available data, the method returns null without
                // reading.
                if (gzipIs != null && gzipIs.available() > 0) {
                    String result = readInputStreamAsString(gzipIs);
                    LogUtils.v("result: " + result);

                    if (result == null) {
                        return null;
                    }

                    return new JSONObject(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeHttpEntity(entity);
        }

        return null;
    }

    /**
     * Requests details for a list of game ids from /getgameinfos.html with a gzipped body, no tags
     * and up to 2 attempts, then gunzips the reply; an empty reply, a non-200 status or any error
     * gives null.
     */
    public static JSONObject getGameInfo(JSONArray gameIdArr, Context context) {
        HttpEntity entity = null;

        try {
            HttpResponse response = createHttpPostAndPostGzippedData(
                    context
                    , "/getgameinfos.html"
                    , gameIdArr.toString().getBytes("utf-8")
                    , 2
                    , false);

            entity = response == null ? null : response.getEntity();
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                String result = readInputStreamAsString(new GZIPInputStream(entity.getContent()));
                if (result == null) {
                    return null;
                }

                return new JSONObject(result);
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeHttpEntity(entity);
        }

        return null;
    }

    /**
     * Sends the apps object m9-encoded to /booster/appfilter.html with up to 2 attempts; unlike
     * filterGamesFromPackageArray, the reply is read as plain UTF-8 text with no gzip or m9
     * decoding.
     */
    public static JSONObject getFilterGamePkgs(JSONObject appsObject, Context context) {
        HttpEntity entity = null;

        try {
            HttpResponse response = createHttpPostAndPostGzippedM9EncodedData(
                    context
                    , "/booster/appfilter.html"
                    , appsObject.toString().getBytes("utf-8")
                    , 2);
            entity = response == null ? null : response.getEntity();
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                String result = readInputStreamAsString(entity.getContent());
                if (result == null) {
                    return null;
                }

                return new JSONObject(result);
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeHttpEntity(entity);
        }

        return null;
    }

    /**
     * 得到首页的json数据
     */
    public static JSONObject getMainPageJson(Context context, String ver) {
        // The URL comes from Api.getMainPageJsonUrl with the fixed arguments 1, 10 and 1 around
        // ver, and the body is parsed as in getDownloadInfo, where {} or an empty body gives null.
        HttpEntity entity = null;
        InputStream is = null;

        try {
            Api mApi = new Api(context, BrivoViaApplication.getInstance().getCustomUA());
            HttpGet httpGet = new HttpGet(mApi.getMainPageJsonUrl(context, 1, 10, ver, 1));
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpGet);
            StatusLine sl = response.getStatusLine();
            entity = response.getEntity();

            if (sl.getStatusCode() == HttpStatus.SC_OK) {
                is = entity.getContent();

                int lenRead;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];

                while ((lenRead = is.read(bytes)) != -1) {
                    if (lenRead > 0) {
                        baos.write(bytes, 0, lenRead);
                    }
                }

                if (baos.size() > 0) {
                    if (new String(baos.toByteArray()).equals("{}")) {
                        return null;
                    }
                    return new JSONObject(new String(baos.toByteArray(), "utf-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCloseable(is);
            closeHttpEntity(entity);
        }

        return null;
    }

    /**
     * Submit the score of the current game to the server.
     *
     * @param gameId the game's id.
     * @param score  the game's high score.
     * @return whether or not the submit is successful.
     */
    public static boolean submitScore(int gameId, float score) {
        // Reports a score with a GET to /score.html; success is true only when the body is exactly
        // the text 1, so 0, an empty body, a non-200 status or any error leave it false.
        boolean success = false;
        HttpEntity entity = null;
        InputStream is = null;

        try {
            String apiHost = BrivoViaApplication.getInstance().getApiHost();
            String referUrlPara = "?game_id=" + gameId;
            // The float is appended in Java's float format, e.g. 1500f becomes 1500.0 and 1.0E7
            // appears in exponent form.
            String highScorePara = "&score=" + score;
            StringBuilder sb = new StringBuilder();
            sb.append(apiHost);
            sb.append("/score.html");
            sb.append(referUrlPara);
            sb.append(highScorePara);
            // platform_id is fixed at 2 for every submission.
            sb.append("&platform_id=2");

            HttpGet httpGet = new HttpGet(URI.create(sb.toString()));
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpGet);
            StatusLine sl = response.getStatusLine();
            entity = response.getEntity();

            if (sl.getStatusCode() == HttpStatus.SC_OK) {
                is = entity.getContent();

                int lenRead;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];

                while ((lenRead = is.read(bytes)) != -1) {
                    if (lenRead > 0) {
                        baos.write(bytes, 0, lenRead);
                    }
                }

                if (baos.size() > 0) {
                    String s = new String(baos.toByteArray());
                    if (TextUtils.isEmpty(s)) {
                        success = false;
                    } else if (s.equals("1")) {
                        success = true;
                    } else {
                        success = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCloseable(is);
            closeHttpEntity(entity);
        }

        return success;
    }

    /**
     * 得到 新的推荐系统所需要的数据格式
     */
    public static JSONObject getRecommSysData(String ver) {
        // Fetches a JSON object from /portal/behaviordef.html with ver appended without encoding;
        // the body is read like the other GET helpers, and {}, an empty body, a non-200 status or
        // any error gives null.
        HttpEntity entity = null;
        InputStream is = null;

        try {
            String apiHost = BrivoViaApplication.getInstance().getApiHost();
            String paraVer = "?ver=" + ver;

            StringBuilder sb = new StringBuilder();
            sb.append(apiHost);
            sb.append("/portal/behaviordef.html");
            sb.append(paraVer);

            HttpGet httpGet = new HttpGet(URI.create(sb.toString()));
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpGet);
            StatusLine sl = response.getStatusLine();
            entity = response.getEntity();

            if (sl.getStatusCode() == HttpStatus.SC_OK) {
                is = entity.getContent();

                int lenRead;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];

                while ((lenRead = is.read(bytes)) != -1) {
                    if (lenRead > 0) {
                        baos.write(bytes, 0, lenRead);
                    }
                }

                if (baos.size() > 0) {
                    if (new String(baos.toByteArray()).equals("{}")) {
                        return null;
                    }
                    return new JSONObject(new String(baos.toByteArray(), "utf-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCloseable(is);
            closeHttpEntity(entity);
        }

        return null;
    }

}
