/*
 * Volley request that carries a fixed parameter map and parses the response body into a
 * JSONObject. Volley calls getParams while building the request. It then calls
 * parseNetworkResponse on its worker thread to turn the raw bytes into a success or error result.
 * On success it calls deliverResponse, which hands the object to the stored listener; parse
 * failures go to the error listener passed to the superclass.
 */
package com.minenor.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InsecureJsonObjectRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;


    public InsecureJsonObjectRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        // Without a method argument the request is sent as a GET.
        this(Method.GET, url, params, listener, errorListener);
    }


    public InsecureJsonObjectRequest(int requestMethod, String url, Map<String, String> params,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        super(requestMethod, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response resp = null;
        try {
            // The charset comes from the Content-Type header; Volley falls back to ISO-8859-1 when
            // the header names none.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // A body that is valid JSON but not an object, such as [1,2], throws JSONException
            // here and becomes a ParseError. The cache entry is derived from the response headers.
            resp = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            resp = Response.error(new ParseError(e));
        } catch (JSONException je) {
            resp = Response.error(new ParseError(je));
        }
        return resp;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
