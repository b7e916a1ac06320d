// Stand-in for a Facebook Graph request: a real HTTP GET to https://graph.facebook.com (the sign-in server,
// stubs/server/routes/signin.js) with the access token and the parameters; the callback runs on the main looper.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.SignInService;

import java.io.IOException;

import org.json.JSONObject;

public class GraphRequest {

    private static final String GRAPH_URL = "https://graph.facebook.com/v2.8/";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * This returns nothing, whereas Facebook's SDK returns the GraphRequestAsyncTask that runs the
     * request.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response.getJSONObject(), response);
                        }
                    }
                });
            }
        }, "GraphRequest").start();
    }

    private GraphResponse execute() {
        Uri.Builder url = Uri.parse(GRAPH_URL + graphPath).buildUpon();
        for (String key : parameters.keySet()) {
            url.appendQueryParameter(key, String.valueOf(parameters.get(key)));
        }
        if (accessToken != null) {
            url.appendQueryParameter("access_token", accessToken.getToken());
        }
        try {
            JSONObject json = SignInService.request("GET", url.build().toString(), null, null);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                // The status is always 400 here, whatever the server answered, whereas Facebook's
                // SDK records the actual HTTP status of the response.
                return new GraphResponse(null, new FacebookRequestError(400, error.optInt("code"),
                        error.optString("type"), error.optString("message")));
            }
            return new GraphResponse(json, null);
        } catch (IOException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, -1, "IOException", e.toString()));
        }
    }
}
