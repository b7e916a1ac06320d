// Stand-in for OneSignal push (the service cannot be reached here). The device's player id is a UUID kept in
// SharedPreferences; a socket.io connection to https://onesignal.com/push (stubs/server/routes/push.js) is
// registered under it and gives the registration id; idsAvailable reports both on the main looper. Every payload
// pushed there (ctx.sendPush) goes to the handler set with setNotificationReceivedHandler on the main looper
// (logged while none is set).
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {

    private static final String TAG = "OneSignal";
    private static final String PUSH_URL = "https://onesignal.com/push";

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface NotificationReceivedHandler {
        /**
         * Gets the raw pushed JSON, where OneSignal's own received handler gets an OSNotification.
         */
        void notificationReceived(JSONObject payload);
    }

    private static Socket socket;
    private static String playerId;
    private static String registrationId;
    private static final List<IdsAvailableHandler> waiting = new ArrayList<>();
    private static NotificationReceivedHandler notificationReceivedHandler;

    public static synchronized void setNotificationReceivedHandler(NotificationReceivedHandler handler) {
        notificationReceivedHandler = handler;
    }

    /**
     * Needs no prior init, unlike OneSignal: the context comes from application(). A changed
     * stored player id drops the old socket and registration, and handlers wait in waiting until
     * the register ack, after which each gets one report.
     */
    public static synchronized void idsAvailable(IdsAvailableHandler handler) {
        String id = playerId(application());
        if (socket != null && !id.equals(playerId)) {
            // another app data (e.g. a fresh install): register anew
            socket.off();
            socket.disconnect();
            socket = null;
            registrationId = null;
        }
        playerId = id;
        if (registrationId != null) {
            report(handler, id, registrationId);
            return;
        }
        waiting.add(handler);
        if (socket == null) {
            connect(id);
        }
    }

    private static void connect(final String id) {
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(PUSH_URL, options);
        } catch (Exception e) {
            Log.e(TAG, "push socket", e);
            return;
        }
        final Socket mySocket = socket;
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject register = new JSONObject();
                try {
                    register.put("player_id", id);
                } catch (JSONException ignored) {
                }
                mySocket.emit("register", new Object[]{register}, new Ack() {
                    @Override
                    public void call(Object... args) {
                        JSONObject answer = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                        synchronized (OneSignal.class) {
                            if (mySocket != socket) {
                                return;
                            }
                            // A missing registration_id is reported as null, and the user id
                            // handed out is the locally made UUID, not an id assigned by
                            // OneSignal's servers.
                            registrationId = answer.optString("registration_id", null);
                            Log.d(TAG, "registered player " + id + " registration " + registrationId);
                            for (IdsAvailableHandler handler : waiting) {
                                report(handler, id, registrationId);
                            }
                            waiting.clear();
                        }
                    }
                });
            }
        });
        socket.on("notification", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length == 0 || !(args[0] instanceof JSONObject)) {
                    return;
                }
                final JSONObject payload = (JSONObject) args[0];
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationReceivedHandler handler;
                        synchronized (OneSignal.class) {
                            handler = notificationReceivedHandler;
                        }
                        if (handler != null) {
                            handler.notificationReceived(payload);
                        } else {
                            Log.d(TAG, "notification (no handler set): " + payload);
                        }
                    }
                });
            }
        });
        socket.connect();
    }

    private static void report(final IdsAvailableHandler handler, final String userId, final String registrationId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(userId, registrationId);
            }
        });
    }

    private static String playerId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        String id = prefs.getString("player_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("player_id", id).apply();
        }
        return id;
    }

    /** The SDK is not initialised with a context by the app: take the running application's. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
