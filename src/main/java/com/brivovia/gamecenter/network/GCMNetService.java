/*
 * Sends push-registration requests to the backend as GET URLs built by NetService.buildUrl, with
 * extra query parameters added. All three public calls go through getJSONObject, which returns
 * null on any failure. A call counts as successful only when both the HTTP status and the JSON
 * "status" field are 200.
 */
package com.brivovia.gamecenter.network;

import android.content.Context;
import android.text.TextUtils;

import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * The push-registration calls on the app's backend. Every call blocks, so callers run them off
 * the main thread.
 */
public class GCMNetService {

    /**
     * @param invalidSendIds comma-separated sender ids the server should not hand out again, or
     *                       null.
     * @return the comma-separated sender ids, or null when the request fails.
     */
    public static String getGCMSendIds(Context ctx, String invalidSendIds) {
        StringBuilder url = NetService.buildUrl(ctx, "/gcm/senderids.html");
        // The parameter is added only when it is non-empty, so a null or "" list sends the request
        // without it.
        if (!TextUtils.isEmpty(invalidSendIds)) {
            url.append("&invalidSendIds=").append(Util.urlEncode(invalidSendIds));
        }
        JSONObject json = getJSONObject(url.toString());
        if (json != null && json.optInt("status") == HttpStatus.SC_OK) {
            // optString gives "" when the key is missing, so a 200 reply that has no senderIds
            // returns "" and not null.
            return json.optString("senderIds");
        }
        return null;
    }

    public static boolean registerGCM(Context ctx, String regId, String sendId, String oldRegId) {
        StringBuilder url = NetService.buildUrl(ctx, "/gcm/register.html");
        // Each value is URL-encoded so that reserved characters in an id cannot break up the query
        // string.
        url.append("&regId=").append(Util.urlEncode(regId));
        url.append("&sendId=").append(Util.urlEncode(sendId));
        url.append("&oldRegId=").append(Util.urlEncode(oldRegId));
        return isStatusOK(getJSONObject(url.toString()));
    }

    public static boolean updateRegisterGCM(Context ctx, String newRegId, String oldRegId, String oldSendId,
                                            String newSendId) {
        StringBuilder url = NetService.buildUrl(ctx, "/gcm/update.html");
        url.append("&newRegId=").append(Util.urlEncode(newRegId));
        url.append("&oldRegId=").append(Util.urlEncode(oldRegId));
        url.append("&oldSendId=").append(Util.urlEncode(oldSendId));
        url.append("&newSendId=").append(Util.urlEncode(newSendId));
        return isStatusOK(getJSONObject(url.toString()));
    }

    private static boolean isStatusOK(JSONObject json) {
        return json != null && json.optInt("status") == HttpStatus.SC_OK;
    }

    private static JSONObject getJSONObject(String url) {
        HttpEntity entity = null;
        try {
            LogUtils.v("request: " + url);
            // Runs on the client that HttpClientWrapper supplies and blocks until a reply arrives
            // or an exception is thrown.
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(new HttpGet(url));
            entity = response.getEntity();
            // A non-200 HTTP status skips the body and falls through to return null, as does a
            // body that reads as null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = NetService.readInputStreamAsString(entity.getContent());
                if (result != null) {
                    return new JSONObject(result);
                }
            }
        } catch (Exception e) {
            // Any exception, a JSON parse error of the body included, is logged and ends in null.
            LogUtils.e("", e);
        } finally {
            // Runs on every path, the return inside try included. The entity is still null here
            // when execute threw before a response existed.
            Util.closeHttpEntity(entity);
        }
        return null;
    }
}
