/*
 * Sends a Volley JSON request whose headers carry a bearer token from RequestManager and the
 * user's id from UserManager, both read anew each time Volley asks for headers.
 */
package com.minenor.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.minenor.managers.RequestManager;
import com.minenor.managers.UserManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * InsecureJsonObjectRequest that also carries the session token and the user id, as
 * TokenizedOkHttpRequestBuilder does.
 */
public class TokenizedJsonObjectRequest extends InsecureJsonObjectRequest {

    public TokenizedJsonObjectRequest(int requestMethod, String url, Map<String, String> params,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        super(requestMethod, url, params, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map with no call to super.getHeaders(), so any headers the parent class would
        // add are replaced by just these two.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + RequestManager.getInstance().getSessionToken());
        headers.put("userId", UserManager.getUserMongoId());
        return headers;
    }
}
