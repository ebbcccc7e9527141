/*
 * Keeps the home-page index JSON and the images it references in an app-private resource
 * directory, seeded from bundled assets and refreshed from the network. readDefaultJson supplies
 * the first copy: if the channel JSON is missing it calls runSyncInitializations, which extracts
 * the asset index.zip when ver.txt is absent or records an older app version code, and a raw
 * resource is the last fallback. requestOnce runs when called directly, through
 * requestIfNetworkAvailable, or hourly from the main-thread Handler timer; it fetches fresh JSON
 * on a background task and hands it to decodeJsonWithNetwork. That method prunes cached images the
 * new index no longer lists, downloads up to 35 listed ones through Volley into the
 * DiskCacheHelper, and saves the JSON when its version changes. displayImage reads back from the
 * same disk cache, falling back to Volley, and all paths share the resource directory, the
 * DiskCacheHelper and the preference keys for version, data and new-user flags.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.imageload.DiskCacheHelper;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gpndbooster.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeIndexDataHelper {
    public static final String DEFAULT_ASSETS_INDEX_ZIP_FILE_NAME = "index.zip";
    /**
     * Static, so extraction and version-file checks in runSyncInitializations are serialized
     * across every instance of this helper, not just within one.
     */
    private static final Object INITIALIZATION_LOCK = new Object();
    private static final String VERSION_FILE = "ver.txt";
    /**
     * Caps how many image URLs from a freshly fetched index are downloaded per refresh; with 50
     * URLs found, only the first 35 in document order are saved.
     */
    private static final int maxImageCount = 35;
    /**
     * 定时时间3600*1000ms=1h
     */
    private static final int SCHEDULE_TIME = 1000 * 60 * 60;
    private Context mContext;
    private DiskCacheHelper mDiskCacheHelper;
    /**
     * Stays 0 until a request has produced JSON; requestOnce resets it to 0 when it starts and
     * sets it to 1 on success, and requestIfNetworkAvailable fetches only while it is 0.
     */
    private int hasData;
    /**
     * True between startTimerTask and stopTimerTask; the handler reads it after each run to decide
     * whether to post the next hourly message.
     */
    private boolean isTaskStart;
    private final int WHAT_TASK = 1;
    /**
     * Number of attempts requestOnce makes per call; the attempts follow each other with no delay
     * between them.
     */
    private final int maxRetryCount = 3;
    /**
     * Bound to the main looper, so timer messages and the isTaskStart check happen on the UI
     * thread while the fetch itself runs in a background task.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_TASK) {
                requestOnce();
                if (isTaskStart) {
                    // requestOnce only queues the fetch, so the next message is posted one hour
                    // after this one was handled, however long the fetch takes.
                    mHandler.sendEmptyMessageDelayed(WHAT_TASK, SCHEDULE_TIME);
                }
            }
        }
    };

    /**
     * getResourcesDir creates files/resource before the DiskCacheHelper is built over it, so the
     * exists() log normally reports true.
     */
    public HomeIndexDataHelper(Context context) {
        mContext = context;
        String dirPath = getResourcesDir(context);
        File diskCacheDir = new File(dirPath);
        LogUtils.v(dirPath + " exists? " + diskCacheDir.exists());
        mDiskCacheHelper = new DiskCacheHelper(new DiskCacheHelper.ImageCacheParams(dirPath), context);
    }

    /**
     * 递归解析json
     *
     * @param json    json对象
     * @param imgDomain 图片域名
     */
    private List<String> decodeChildJSONObject(JSONObject json, String imgDomain) {
        // Collects image URLs prefixed with imgDomain by walking nested "data" members. An object
        // with "data" recurses into it, whether it is an array of objects or a single object, and
        // ignores its own keys. An object without "data" contributes at most one URL, from the
        // first of iconurl, imageurl or imageUrl met in key order. Example:
        // {"data":[{"iconurl":"a.png"},{"imageUrl":"b.png"}]} with domain D gives [Da.png,
        // Db.png].
        List<String> imgurl = new ArrayList<String>();
        if (json != null) {
            try {
                if (!json.has("data")) {
                    Iterator<String> its = json.keys();
                    while (its.hasNext()) {
                        String key = its.next();
                        if (("iconurl".equals(key) || "imageurl".equals(key) || "imageUrl".equals(key))) {
                            String url = json.optString(key);
                            if (!TextUtils.isEmpty(url)) {
                                imgurl.add(imgDomain + url);
                            }
                            // Returns on the first matching key even when its value is empty, so
                            // an object with an empty iconurl and a filled imageUrl yields nothing
                            // if iconurl comes first in key order.
                            return imgurl;
                        }
                    }
                } else {
                    JSONArray jsonArray = json.optJSONArray("data");
                    JSONObject childJsonObject = null;
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // getJSONObject throws when an element is not an object; the catch
                            // below then ends this level, and the URLs gathered from earlier
                            // elements are still returned.
                            childJsonObject = jsonArray.getJSONObject(i);
                            List<String> subimgs = decodeChildJSONObject(childJsonObject, imgDomain);
                            if (subimgs != null && subimgs.size() > 0) {
                                imgurl.addAll(subimgs);
                            }
                        }
                    } else {
                        // Reached when "data" is not an array or the array is empty; the value is
                        // then tried as a single object.
                        childJsonObject = json.optJSONObject("data");
                        if (childJsonObject != null) {
                            List<String> subimgs = decodeChildJSONObject(childJsonObject, imgDomain);
                            if (subimgs != null && subimgs.size() > 0) {
                                imgurl.addAll(subimgs);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return imgurl;
    }

    /**
     * 将bitmap存储到sdcard
     *
     * @param url 图片链接
     */
    private void saveBitmapToDisk(final String url) {
        // Skips URLs already in the disk cache. Otherwise it starts the Volley load on the UI
        // thread and writes a non-null result into the disk cache from a background task. Load
        // errors are ignored, so the image stays uncached until a later decodeJsonWithNetwork call
        // tries again.
        if (!TextUtils.isEmpty(url)) {
            // 访问图片
            Bitmap diskBitmap = mDiskCacheHelper.getBitmapFromDiskCache(url);
            if (diskBitmap == null) {
                // This method is called from the background task in decodeJsonWithNetwork, so the
                // load is posted to the UI thread first.
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VolleyImageLoaderUitl.getInstance(mContext).loadImageForCallback(url, new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                                final Bitmap bitmap = imageContainer.getBitmap();
                                // Responses without a bitmap are skipped; only a decoded bitmap is
                                // written to disk.
                                if (bitmap != null) {
                                    TaskExecutor.executeTask(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDiskCacheHelper.addBitmapToCache(url, bitmap);
                                            LogUtils.i("save bitmap from volly--->" + url);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                            }
                        });
                    }
                });
            } else {
                LogUtils.v("bitmap is exists in the disk--->" + url);
            }
        }
    }

    /**
     * 显示图片，无缩放
     */
    public void displayImage(final ImageView imageView, final String url) {
        // Delegates with reqWidth and reqHeight of 0, which the overload passes on unchanged to
        // the disk cache and to Volley.
        displayImage(imageView, url, 0, 0);
    }

    /**
     * 显示图片,带缩放
     */
    public void displayImage(final ImageView imageView, final String url, final int reqWidth, final int reqHeight) {

        // Tries the disk cache at the requested size first and shows a hit at once, setting
        // imageView on the calling thread. On a miss it asks Volley and shows its bitmap when one
        // arrives. When a response has no bitmap, it looks for the file directly in the resource
        // directory on a background thread and posts any decoded result back to the UI thread.
        Bitmap bitmap = mDiskCacheHelper.getBitmapFromDiskCache(url, reqWidth, reqHeight);
        if (bitmap == null) {
            VolleyImageLoaderUitl.getInstance(mContext).loadImageForCallback(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    if (imageContainer.getBitmap() != null) {
                        imageView.setImageBitmap(imageContainer.getBitmap());
                        LogUtils.v("displayImage from volly--->" + url);
                    } else {
                        TaskExecutor.executeTask(new Runnable() {
                            @Override
                            public void run() {
                                // The name is the hashed URL plus ".0" inside the directory the
                                // DiskCacheHelper was built on, so a file stored there under that
                                // name can still be shown when the lookup above found nothing.
                                String tempUrl = Util.hashKeyForDisk(url);
                                String filePath = getResourcesDir(mContext) + File.separator + tempUrl
                                        + ".0";
                                File file = new File(filePath);
                                if (file.exists()){
                                    final Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromFileName(filePath, reqWidth, reqHeight);
                                    if (bitmap != null) {
                                        // Posted back because this code runs on a background task
                                        // and the view must be updated on the UI thread.
                                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (imageView != null) {
                                                    imageView.setImageBitmap(bitmap);
                                                }
                                            }
                                        });
                                    }
                                }

                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }, reqWidth, reqHeight);
        } else {
            imageView.setImageBitmap(bitmap);
            LogUtils.v("displayImage from disk--->" + url);
        }
    }


    /**
     * All the work runs in a background task, and the synchronized modifier covers only queuing
     * it. Images dropped from the index are removed from the disk cache before new ones are
     * fetched. The JSON itself is saved last, and only for a status-200 response whose non-empty
     * ver differs from the stored one.
     */
    public synchronized void decodeJsonWithNetwork(final JSONObject jsonObject) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                if (jsonObject != null) {
                    int status = jsonObject.optInt("status");
                    String ver = jsonObject.optString("ver");
                    // Version stored by the last successful writeJson2Disk or readDefaultJson; it
                    // is empty if none has been stored.
                    String localVer = Prefs.getSharedPreferences().getString("pref_key_home_index_ver", "");
                    // 获得当前json中图片路径中的前maxImageCount张图
                    List<String> currntImageUrlList = decodeImageUrlInJson(jsonObject);
                    if (currntImageUrlList != null && currntImageUrlList.size() > 0) {
                        LogUtils.v("current image list-->" + currntImageUrlList.size());
                        // The previously saved index, used only to find which cached images the
                        // new index no longer needs.
                        JSONObject localJson = readDiskJson();
                        /**
                         * 将本地image－list与网络的lst对比，不同的list删除
                         */
                        if (localJson != null) {
                            List<String> localImageUrlList = decodeImageUrlInJson(localJson);
                            if (localImageUrlList == null) {
                                localImageUrlList = new ArrayList<>();
                            }
                            if (localImageUrlList.size() > 0) {
                                LogUtils.v("local image list-->" + localImageUrlList.size());

                                // Local URLs absent from the new list. Example: local [a, b, c]
                                // and current [b, c, d] give [a], so only a is removed and b and c
                                // stay cached.
                                List<String> unionList = union(localImageUrlList,
                                        currntImageUrlList);
                                LogUtils.d("union image list-->" + unionList.size());
                                for (int i = 0; i < unionList.size(); i++) {
                                    String url = unionList.get(i);
                                    boolean flag = mDiskCacheHelper.remove(url);
                                    LogUtils.v("remove-->" + url + "---" + flag);
                                }
                                // Flushes once after all removals rather than after each entry.
                                mDiskCacheHelper.flush();
                            }
                        }

                        // subList is a view of the first min(size, 35) URLs; with 12 URLs all are
                        // kept, and with 40 only indices 0 to 34 are kept.
                        List<String> subList = currntImageUrlList.subList(0, currntImageUrlList.size() <= maxImageCount ? currntImageUrlList.size() : maxImageCount);

                        for (String url : subList) {
                            // saveBitmapToDisk skips URLs already cached, so repeated refreshes
                            // download only what is new.
                            saveBitmapToDisk(url);
                        }

                    }
                    // The image pruning and downloads above run whatever the status and version
                    // are; only saving the JSON depends on this check.
                    if (status == 200 && !TextUtils.isEmpty(ver) && !ver.equals(localVer)) {
                        writeJson2Disk(jsonObject);
                    }
                }
            }
        });
    }

    /**
     * An index without an imgdomain value yields an empty list, so its images are neither
     * downloaded nor considered for removal.
     */
    private List<String> decodeImageUrlInJson(JSONObject jsonObject) {
        List<String> urls = new ArrayList<>();
        if (jsonObject != null) {
            String domain = jsonObject.optString("imgdomain");
            if (!TextUtils.isEmpty(domain)) {
                urls.addAll(decodeChildJSONObject(jsonObject, domain));
            }
        }
        return urls;
    }

    /**
     * Writes the JSON to the channel file. On success it records the version and marks data as
     * present. It also sends the 00_home_pre_save stat with the current new-user flag, which is 1
     * if never set, and then sets that flag to 0. When the file already exists, the text goes to a
     * "_temp" sibling first, and the old file is replaced only if that write succeeded.
     */
    public boolean writeJson2Disk(JSONObject jsonObject) {
        boolean status = false;
        if (jsonObject == null) {
            return status;
        }
        String jsonPath = getDiskJsonPath();
        File jsonFile = new File(jsonPath);
        if (jsonFile.exists()) {
            String tempPath = jsonPath + "_temp";
            boolean flag = FileUtil.writeTextToSdCard(jsonObject.toString(), tempPath);
            File tempJsonFile = new File(tempPath);
            if (flag) {
                // Deleting first lets renameTo move the temp file onto the original name; status
                // reflects only whether the temp file was written.
                jsonFile.delete();
                tempJsonFile.renameTo(new File(jsonPath));
            } else {
                if (tempJsonFile.exists()) {
                    tempJsonFile.delete();
                }
            }
            status = flag;
        } else {
            status = FileUtil.writeTextToSdCard(jsonObject.toString(), getDiskJsonPath());
        }

        if (status) {
            Prefs.putObj("pref_key_home_index_ver", jsonObject.opt("ver")); // 版本号
            Prefs.putObj("pref_key_home_index_data", 1);
            LogUtils.v("write json success");

            int newUserFlag = Prefs.getSharedPreferences().getInt("pref_key_home_index_newuser", 1);
            BrivoViaApplication application = BrivoViaApplication.getInstance();
            application.addStat("00_home_pre_save", application.getNetworkState().getName(), "", String.valueOf(newUserFlag));
            Prefs.putObj("pref_key_home_index_newuser", 0);
        }
        return status;
    }

    /**
     * Returns the elements of lst1 that equal no element of lst2, in lst1's order, and drops every
     * occurrence of a matching value. Example: [a, b, a, c] and [a] give [b, c]. Neither input
     * list is modified.
     */
    public List union(List lst1, List lst2) {
        // Collections.copy needs a destination at least as long as the source, so the list is
        // pre-filled with lst1.size() nulls that the copy then overwrites.
        List list = new ArrayList(Arrays.asList(new Object[lst1.size()]));
        Collections.copy(list, lst1);
        list.removeAll(lst2);
        return list;
    }


    /**
     * Chooses the JSON file by channel. A channel id of kd_25 in any letter case maps to
     * kd_25.json, and any other non-empty id maps to kd_27.json. An empty or missing id is put
     * into the name unchanged. Example: "KD_30" becomes kd_27.json.
     */
    public String getDiskJsonPath() {
        String channelId = Util.getChannelId(mContext);
        if (!TextUtils.isEmpty(channelId)) {
            channelId = channelId.toLowerCase();
            if (!channelId.equals("kd_25")) {
                channelId = "kd_27";
            }
        }
        return getResourcesDir(mContext) + File.separator + channelId + ".json";
    }

    /**
     * Creates files/resource on each call when it is missing and returns its absolute path; the
     * constructor and most methods here depend on it for that reason.
     */
    public String getResourcesDir(Context context) {
        File dir = new File(context.getFilesDir(), "resource");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public DiskCacheHelper getDiskCacheHelper() {
        return mDiskCacheHelper;
    }

    /**
     * Returns null when the file is missing or empty or its text is not valid JSON; parse errors
     * are swallowed.
     */
    public JSONObject readDiskJson() {
        String text = FileUtil.readTextFile(getDiskJsonPath());
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(text)) {
            try {
                jsonObject = new JSONObject(text);
            } catch (JSONException e) {
            }
        }
        return jsonObject;
    }

    /**
     * Keeps the resource directory in step with the bundled asset. With no ver.txt, it extracts
     * index.zip there and records the app version code. When ver.txt holds a lower code, it
     * discards the whole directory, including the saved JSON and cached images, then extracts
     * again and rewrites ver.txt. An equal or higher recorded code leaves everything as it is.
     * Errors are only printed.
     */
    public void runSyncInitializations() {
        String resourcesDir = getResourcesDir(mContext);
        synchronized (INITIALIZATION_LOCK) {
            try {
                int versionCode = Util.getVersionCode(mContext);
                File versionFile = new File(resourcesDir + File.separator + VERSION_FILE);
                if (versionFile.exists()) {
                    FileInputStream fstream = new FileInputStream(versionFile);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                    String strLine;
                    int recordedVersionCode = 0;
                    strLine = br.readLine();
                    if (strLine != null) {
                        // An empty file leaves recordedVersionCode at 0, so any positive app
                        // version code triggers extraction. A blank or non-numeric first line
                        // throws, is caught below, and leaves the directory untouched.
                        recordedVersionCode = Integer.parseInt(strLine);
                    }
                    br.close();
                    if (recordedVersionCode < versionCode) {
                        File defaultResourceDir = new File(resourcesDir);
                        File toBeDeleted = new File(defaultResourceDir.getParentFile().getAbsolutePath()
                                + File.separator + ".to_be_deleted");
                        // The directory is moved aside under a sibling name and then deleted, so
                        // the extraction writes into a fresh directory at the original path.
                        defaultResourceDir.renameTo(toBeDeleted);
                        // 删除改名后的旧资源目录
                        FileUtil.deleteFilesRecursively(toBeDeleted, true);
                        FileUtil.unarchiveFile(mContext.getAssets().open(DEFAULT_ASSETS_INDEX_ZIP_FILE_NAME),
                                defaultResourceDir);
                        // Deleting here removes any ver.txt the archive itself extracted, so the
                        // append-mode writer below starts from an empty file.
                        versionFile.delete();
                        FileWriter writer = new FileWriter(versionFile.getAbsoluteFile(), true);
                        BufferedWriter out = new BufferedWriter(writer);
                        out.write(Integer.toString(versionCode) + "\n");
                        out.close();
                    }
                } else {
                    FileUtil.unarchiveFile(mContext.getAssets().open(DEFAULT_ASSETS_INDEX_ZIP_FILE_NAME),
                            new File(resourcesDir));

                    // Opened in append mode, but the file was just found absent, so it ends up
                    // holding only this version line.
                    FileWriter writer = new FileWriter(versionFile.getAbsoluteFile(), true);
                    BufferedWriter out = new BufferedWriter(writer);
                    out.write(Integer.toString(versionCode) + "\n");
                    out.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the index to show before any network data. If the channel JSON is missing, it clears
     * the image cache, runs the asset extraction, resets the data flag to 0 and builds a new
     * DiskCacheHelper. It then reads the channel file if that now exists, and otherwise the
     * bundled raw index resource, and stores the parsed version as current. It throws on read or
     * parse errors and returns null for empty content.
     */
    public JSONObject readDefaultJson() throws Exception {
        String diskJsonPath = getDiskJsonPath();
        File file1 = new File(diskJsonPath);
        if (!file1.exists()) {
            mDiskCacheHelper.clearCache();
            runSyncInitializations();
            Prefs.putObj("pref_key_home_index_data", 0);
            mDiskCacheHelper = new DiskCacheHelper(new DiskCacheHelper.ImageCacheParams(getResourcesDir(mContext)), mContext);
        }
        // Checked again because the extraction above may have produced the channel file.
        File file2 = new File(diskJsonPath);
        InputStream in;
        if (file2.exists()) {
            in = new FileInputStream(diskJsonPath);
        } else {
            in = mContext.getResources().openRawResource(R.raw.index);
        }
        int length = in.available();
        byte[] buffer = new byte[length];
        in.read(buffer);
        String res = EncodingUtils.getString(buffer, "UTF-8");
        in.close();
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(res)) {
            jsonObject = new JSONObject(res);
            if (jsonObject != null) {
                Prefs.putObj("pref_key_home_index_ver", jsonObject.opt("ver")); // 版本号
            }
        }
        return jsonObject;
    }

    /**
     * Does nothing while already started, so repeated calls never queue extra messages; the first
     * refresh comes one hour after the call, not immediately.
     */
    public void startTimerTask() {
        if (!isTaskStart) {
            isTaskStart = true;
            mHandler.sendEmptyMessageDelayed(WHAT_TASK, SCHEDULE_TIME);
        }
    }

    /**
     * Removes any pending message and clears the flag. A message being handled at that moment
     * posts no successor, because handleMessage checks the flag after requestOnce.
     */
    public void stopTimerTask() {
        mHandler.removeMessages(WHAT_TASK);
        isTaskStart = false;
    }

    /**
     * 获取sd卡上bitmap的个数
     *
     * @return bitmap count
     */
    public synchronized int getDiskBitmapCount() {
        // Counts every entry in the resource directory and subtracts one each for ver.txt and the
        // channel JSON when they exist, so any other file there, such as a _temp file, is counted
        // too. Example: 20 entries with both files present give 18.
        int count = 0;
        File file = new File(getResourcesDir(mContext));
        if (file.exists()) {
            File[] fileList = file.listFiles();
            count = fileList.length;
            if (new File(file, VERSION_FILE).exists()) {
                count--;
            }
            if (new File(getDiskJsonPath()).exists()) {
                count--;
            }
        }
        LogUtils.d("bitmap count--->" + count);
        return count;
    }

    public void requestIfNetworkAvailable() {
        // hasData is reset to 0 when a request starts, so a call made while a fetch is in flight
        // starts another fetch.
        if (hasData == 0) {
            requestOnce();
        }
    }

    /**
     * Fetches the index on a background task with up to three back-to-back attempts, each sending
     * a 00_home_pre_request stat. The new-user flag is set to 0 after the attempts, whether or not
     * any succeeded. On success hasData becomes 1 and the JSON goes to decodeJsonWithNetwork,
     * which queues its own task.
     */
    public void requestOnce() {
        hasData = 0;
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = null;
                int retryCount = 0;
                while (retryCount < maxRetryCount) {
                    retryCount++;
                    // 预加载网络请求统计
                    BrivoViaApplication application = BrivoViaApplication.getInstance();
                    int newUserFlag = Prefs.getSharedPreferences().getInt("pref_key_home_index_newuser", 1);
                    application.addStat("00_home_pre_request", application.getNetworkState().getName(), "", String.valueOf(newUserFlag));

                    // A null result counts as a failed attempt; after the third null the fetch
                    // gives up without touching the cached data.
                    jsonObject = NetService.getMainPageJson(mContext, "");
                    if (jsonObject != null) {
                        break;
                    }
                }

                Prefs.putObj("pref_key_home_index_newuser", 0);
                if (jsonObject != null) {
                    hasData = 1;
                    decodeJsonWithNetwork(jsonObject);
                }
            }
        });
    }
}
