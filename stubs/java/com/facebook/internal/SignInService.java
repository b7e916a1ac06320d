// Stand-in shared by the Facebook / Account Kit / Google sign-in stand-ins: reads the sign-in account of this
// machine (system property signin.account = path of a properties file) and talks to the server that plays
// those services (stubs/server/routes/signin.js).
package com.facebook.internal;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInService {

    /** The account of the properties file named by -Dsignin.account, as JSON. */
    public static JSONObject account() throws IOException {
        String path = System.getProperty("signin.account");
        if (path == null || path.isEmpty()) {
            throw new IOException("system property signin.account is not set");
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(new InputStreamReader(in, "UTF-8"));
        }
        JSONObject account = new JSONObject();
        try {
            for (String key : props.stringPropertyNames()) {
                account.put(key, props.getProperty(key).trim());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return account;
    }

    /** Registers the account with the service (facebook, accountkit, google); the answer holds the token. */
    public static JSONObject signIn(String url, JSONObject body) throws IOException {
        return request("POST", url, body.toString(), null);
    }

    public static JSONObject request(String method, String url, String jsonBody, String bearer) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (bearer != null) {
            conn.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (jsonBody != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonBody.getBytes("UTF-8"));
            }
        }
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
        }
        String text = buf.toString("UTF-8");
        try {
            JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
            if (status >= 400 && !json.has("error")) {
                json.put("error", "HTTP " + status);
            }
            return json;
        } catch (JSONException e) {
            throw new IOException("HTTP " + status + ": " + text);
        }
    }
}
