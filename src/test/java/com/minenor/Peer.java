package com.minenor;

import com.minenor.strategies.managers.QBStrategy;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Another phone: a second user of the backend replacement, speaking its protocols directly from the test JVM
 * (access-auth, QuickBlox REST and '/qb' signals, push '/push', online status '/app', the roulette pairing and
 * chat sockets). Received events are queued by name: "servidorEnviaIDAmiguito", "incompatibles", "newMessage",
 * "signal:&lt;type&gt;", "push:&lt;notification_category&gt;". The awaits block the calling thread; when the app runs
 * on that thread (a test's main looper), give the peer the AppDriver first so that they keep the app running instead.
 */
public final class Peer {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);
    public static final String BE = "https://api.backend.example/app/";

    public String id;
    public String token;
    public int qbId;
    public String pushId;
    public String name;
    private String qbPassword;
    private final Map<String, BlockingQueue<JSONObject>> events = new ConcurrentHashMap<>();
    private final List<Socket> sockets = new ArrayList<>();
    private Socket pairing, chat, qb;
    private AppDriver driver;

    /** Signs up on the backend and QuickBlox, gives both ids, and is online with its push registered. */
    public static Peer register(String name, String gender) throws Exception {
        Peer p = new Peer();
        p.name = name;
        JSONObject auth = p.call("POST", "https://api.candyapp.example/service/access-auth/",
                "provider_id", "p" + NEXT.incrementAndGet(), "name", name, "gender", gender,
                "birthdate", "05/20/1995", "nameCountry", "Spain", "device_id", UUID.randomUUID().toString(), "device", "android");
        p.token = auth.getString("session_token");
        p.id = auth.getJSONObject("user").getString("_id");
        p.qbPassword = QBStrategy.getProperQBPasswordFromMongoId(p.id);
        JSONObject qbUser = new JSONObject().put("login", QBStrategy.getProperQBLoginFromMongoId(p.id)).put("password", p.qbPassword);
        p.qbId = http("POST", "https://api.quickblox.com/users.json", null, "application/json",
                new JSONObject().put("user", qbUser).toString()).getJSONObject("user").getInt("id");
        p.pushId = UUID.randomUUID().toString();
        p.call("POST", BE + "users-auth/updatePushOrQbId", "user_id", p.id, "user_os", "android",
                "user_qb_id", String.valueOf(p.qbId), "user_push_id", p.pushId);
        Socket push = p.socket("https://onesignal.com/push", null);
        push.on("notification", args -> p.queue("push:" + ((JSONObject) args[0]).optString("notification_category")).add((JSONObject) args[0]));
        push.emit("register", new JSONObject().put("player_id", p.pushId));
        p.socket("https://api.service.example/app", null).emit("userID", p.id);
        return p;
    }

    /** The app's own user on the backend (its id and session token), for reading back what the server holds. */
    public static Peer of(String id, String token) {
        Peer p = new Peer();
        p.id = id;
        p.token = token;
        return p;
    }

    /** A REST call with the session token, the form fields given as key, value, ...; the JSON answer (status in "_status"). */
    public JSONObject call(String method, String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        return http(method, url, token, "application/x-www-form-urlencoded", form.length == 0 ? null : body.toString());
    }

    private static JSONObject http(String method, String url, String token, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        String s = text.toString("UTF-8").trim();
        JSONObject answer = s.startsWith("{") ? new JSONObject(s) : new JSONObject().put("body", s);
        if (status >= 400 && url.contains("quickblox")) {
            throw new IllegalStateException(method + " " + url + ": " + status + " " + s);
        }
        return answer.put("_status", status);
    }

    /** A connected socket whose events of the given names are queued; the others are the caller's to take. */
    private Socket socket(String url, String query, String... queued) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = query;
        Socket s = IO.socket(url, options);
        for (final String event : queued) {
            s.on(event, args -> queue(event).add(args.length > 0 && args[0] instanceof JSONObject
                    ? (JSONObject) args[0] : new JSONObject()));
        }
        synchronized (sockets) {
            sockets.add(s);
        }
        s.connect();
        return s;
    }

    private BlockingQueue<JSONObject> queue(String key) {
        return events.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());
    }

    /** The awaits keep this app running while they wait. */
    public Peer drive(AppDriver appDriver) {
        driver = appDriver;
        return this;
    }

    /** The next event queued under key, or null after ms. */
    public JSONObject await(String key, long ms) throws InterruptedException {
        if (driver == null) {
            return queue(key).poll(ms, TimeUnit.MILLISECONDS);
        }
        JSONObject[] got = new JSONObject[1];
        driver.runUntil(() -> (got[0] = queue(key).poll()) != null, ms);
        return got[0];
    }

    // ---- roulette

    /** Waits on the pairing socket for an opponent (as the app's start_pairing does). */
    public void startPairing() throws Exception {
        if (pairing == null) {
            pairing = socket("https://pairing.roulette.example", null, "servidorEnviaIDAmiguito", "incompatibles");
        }
        pairing.emit("start_pairing", new JSONObject().put("idQB", String.valueOf(qbId)).put("typeDevice", "android")
                .put("enabledChat", true).put("lat", 40.4).put("lon", -3.7));
    }

    public JSONObject awaitOpponent(long ms) throws InterruptedException {
        return await("servidorEnviaIDAmiguito", ms);
    }

    /** Joins the chat room of a pairing, knowing the other member by nickname. */
    public void joinChatRoom(String room, String nickname) throws Exception {
        if (chat == null) {
            chat = socket("https://messaging.example", null, "newMessage");
        }
        chat.emit("joinChatRoom", new JSONObject().put("idChatRoom", room).put("nickname", nickname));
    }

    public void sendChat(String text) {
        chat.emit("sendMessage", text);
    }

    public JSONObject awaitChat(long ms) throws InterruptedException {
        return await("newMessage", ms);
    }

    // ---- QuickBlox

    /** The chat log-in: the '/qb' socket that carries the call signals. */
    public void qbLogin() throws Exception {
        qb = socket("https://api.quickblox.com/qb", "user_id=" + qbId + "&password=" + URLEncoder.encode(qbPassword, "UTF-8"), "logged_in");
        qb.on("signal", args -> {
            JSONObject m = (JSONObject) args[0];
            if ("accept".equals(m.optString("type")) && m.optInt("callerID") == qbId) {
                signal("connected", m);   // the caller confirms, as the app's QBRTCSession does
            }
            queue("signal:" + m.optString("type")).add(m);
        });
        if (await("logged_in", 10000) == null) {
            throw new IllegalStateException("QuickBlox chat login of " + name + " failed");
        }
    }

    public JSONObject awaitSignal(String type, long ms) throws InterruptedException {
        return await("signal:" + type, ms);
    }

    /** Rings the app's QuickBlox user; the session (the signal sent) to accept / hang up with later. */
    public JSONObject callUser(int otherQbId) {
        JSONObject m = new JSONObject();
        try {
            m.put("sessionID", UUID.randomUUID().toString()).put("callerID", qbId)
                    .put("opponents", new JSONArray().put(otherQbId));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return signal("call", m);
    }

    /** Sends a signal (accept, reject, hangup, connected, call) of the session a received signal names. */
    public JSONObject signal(String type, JSONObject session) {
        try {
            int caller = session.getInt("callerID");
            JSONArray to = caller == qbId ? session.getJSONArray("opponents") : new JSONArray().put(caller);
            JSONObject m = new JSONObject().put("type", type).put("sessionID", session.getString("sessionID"))
                    .put("callerID", caller).put("opponents", session.getJSONArray("opponents")).put("to", to)
                    .put("userInfo", new JSONObject());
            qb.emit("signal", m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- push

    public JSONObject awaitPush(String category, long ms) throws InterruptedException {
        return await("push:" + category, ms);
    }

    public void close() {
        synchronized (sockets) {
            for (Socket s : sockets) {
                s.off();
                s.close();
            }
            sockets.clear();
        }
        pairing = chat = qb = null;
    }
}
