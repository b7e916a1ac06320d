/*
 * Volley request whose response body is parsed as a JSON array. The charset and the cache entry
 * both come from the response headers. A decoding or JSON failure becomes a ParseError for the
 * error listener, and a parsed array goes to the listener. The params map is handed to Volley
 * through getParams.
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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Volley request whose response body must be a JSON array. params are supplied through getParams.
 */
public class InsecureJsonArrayRequest extends Request<JSONArray> {

    private Response.Listener<JSONArray> listener;
    private Map<String, String> params;

    public InsecureJsonArrayRequest(int requestMethod, String url, Map<String, String> params,
                                    Response.Listener<JSONArray> listener,
                                    Response.ErrorListener errorListener) {
        super(requestMethod, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley reads these through getBody and form-encodes them for requests that carry a body,
        // such as POST and PUT.
        return params;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // parseCacheHeaders builds the cache entry from the response headers, so caching
            // follows what the server sends.
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        // Volley delivers here after a successful parse, on the main thread when the default
        // request queue is used.
        listener.onResponse(response);
    }
}
