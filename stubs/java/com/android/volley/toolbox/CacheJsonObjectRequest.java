/*
 * Stand-in for CacheJsonObjectRequest, an outside addition to Volley that the Volley library
 * itself does not ship. It is a Volley JSON object request that can carry its own User-Agent
 * header. The response is parsed by JsonObjectRequest.parseNetworkResponse, which builds the
 * cache entry with HttpHeaderParser.parseCacheHeaders, so Volley's cache keeps and serves answers
 * as their cache headers allow.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CacheJsonObjectRequest extends JsonObjectRequest {
    private String mUserAgent;

    /**
     * The only constructor: a second one with a String body would make a literal null body
     * ambiguous.
     */
    public CacheJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Sent as the User-Agent header; null or never set sends the HTTP stack's own.
     */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        if (mUserAgent == null) {
            return headers;
        }
        Map<String, String> result = new HashMap<String, String>(headers);
        result.put("User-Agent", mUserAgent);
        return result;
    }
}
