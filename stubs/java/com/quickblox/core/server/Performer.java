// Stands in for QuickBlox's request object: perform() runs the request on the calling thread,
// performAsync() on a thread of its own with the answer on the main looper. Requests go to the
// QuickBlox stand-in server (stubs/server/routes/qb.js) on api.quickblox.com.
package com.quickblox.core.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class Performer<T> {

    private static final String API = "https://api.quickblox.com";

    protected abstract T run() throws Exception;

    public T perform() throws QBResponseException {
        try {
            return run();
        } catch (QBResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new QBResponseException(0, String.valueOf(e));
        }
    }

    public void performAsync(final QBEntityCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = perform();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result, new Bundle());
                        }
                    });
                } catch (final QBResponseException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * POSTs a JSON body with the current session token; a status of 400 or more throws with the
     * server's "errors".
     */
    protected static JSONObject post(String path, JSONObject body) throws Exception {
        // Unlike QuickBlox's REST API, requests carry no application id or auth signature, only
        // the session token when one is held.
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        String token = QBSessionManager.getInstance().getToken();
        if (token != null) {
            connection.setRequestProperty("QB-Token", token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        JSONObject answer = text.size() == 0 ? new JSONObject() : new JSONObject(text.toString("UTF-8"));
        if (status >= 400) {
            JSONArray errors = answer.optJSONArray("errors");
            StringBuilder message = new StringBuilder("HTTP " + status);
            for (int i = 0; errors != null && i < errors.length(); i++) {
                message.append(i == 0 ? ": " : ", ").append(errors.optString(i));
            }
            throw new QBResponseException(status, message.toString());
        }
        return answer;
    }
}
