// Stands in for QuickBlox's WebRTC client: makes and receives the video-call sessions of the chat
// user. Their signals go as "signal" messages through the chat's signaling (QBWebRTCSignaling) to
// the QuickBlox stand-in server, which relays them to the other users' apps. An incoming call is
// taken once prepareToProcessCalls was called. The camera is a stand-in device (LocalCamera) whose
// events go to the handler set with setCameraErrorHendler. Callbacks run on the main looper.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBRTCClient {

    private static QBRTCClient instance;

    final Handler main = new Handler(Looper.getMainLooper());
    final LocalCamera camera = new LocalCamera(main);
    final Set<QBRTCSessionEventsCallback> callbacks = new CopyOnWriteArraySet<>();
    private final Map<String, QBRTCSession> sessions = new HashMap<>();
    private volatile QBWebRTCSignaling signaling;
    private volatile boolean processCalls;

    public static synchronized QBRTCClient getInstance(Context context) {
        if (instance == null) {
            instance = new QBRTCClient();
        }
        return instance;
    }

    public synchronized void addSignaling(QBWebRTCSignaling newSignaling) {
        if (newSignaling == signaling) {
            return;
        }
        signaling = newSignaling;
        newSignaling.addMessageListener(new QBWebRTCSignaling.MessageListener() {
            @Override
            public void onMessage(final JSONObject message) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        receive(message);
                    }
                });
            }
        });
    }

    public void addSessionCallbacksListener(QBRTCSessionEventsCallback callback) {
        callbacks.add(callback);
    }

    public void removeSessionsCallbacksListener(QBRTCSessionEventsCallback callback) {
        callbacks.remove(callback);
    }

    public void prepareToProcessCalls() {
        processCalls = true;
    }

    public void setCameraErrorHendler(CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        camera.eventsHandler = eventsHandler;
    }

    /**
     * conferenceType is ignored here, though QuickBlox's client uses it to make either an
     * audio-only or a video call.
     */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        QBWebRTCSignaling current = signaling;
        if (current == null) {
            throw new IllegalStateException("The chat is not logged in");
        }
        QBRTCSession session = new QBRTCSession(this, UUID.randomUUID().toString(), current.getUserId(),
                new ArrayList<>(opponents), true, new HashMap<String, String>());
        synchronized (this) {
            sessions.put(session.getSessionID(), session);
        }
        return session;
    }

    /**
     * Hangs up the sessions still open; the client keeps taking calls afterwards.
     */
    public void destroy() {
        List<QBRTCSession> open;
        synchronized (this) {
            open = new ArrayList<>(sessions.values());
        }
        for (QBRTCSession session : open) {
            session.hangUp(new HashMap<String, String>());
        }
    }

    public void releaseEglContext() {
        // No EGL here: the renderers are plain views.
    }

    synchronized void remove(QBRTCSession session) {
        sessions.remove(session.getSessionID());
    }

    void send(QBRTCSession session, String type, Collection<Integer> to, Map<String, String> info) {
        QBWebRTCSignaling current = signaling;
        if (current == null || to.isEmpty()) {
            return;
        }
        try {
            current.send(new JSONObject()
                    .put("type", type)
                    .put("sessionID", session.getSessionID())
                    .put("callerID", session.getCallerID())
                    .put("opponents", new JSONArray(session.getOpponents()))
                    .put("to", new JSONArray(to))
                    .put("userInfo", new JSONObject(info == null ? new HashMap<String, String>() : info)));
        } catch (JSONException e) {
            Log.e("QBRTCClient", "signal " + type + ": " + e);
        }
    }

    private void receive(JSONObject message) {
        String type = message.optString("type");
        Map<String, String> info = new HashMap<>();
        JSONObject json = message.optJSONObject("userInfo");
        for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, json.optString(key));
        }
        QBRTCSession session;
        boolean isNew = false;
        synchronized (this) {
            session = sessions.get(message.optString("sessionID"));
            if (session == null && "call".equals(type) && processCalls) {
                List<Integer> opponents = new ArrayList<>();
                JSONArray array = message.optJSONArray("opponents");
                for (int i = 0; array != null && i < array.length(); i++) {
                    opponents.add(array.optInt(i));
                }
                session = new QBRTCSession(this, message.optString("sessionID"), message.optInt("callerID"), opponents, false, info);
                sessions.put(session.getSessionID(), session);
                isNew = true;
            }
        }
        if (isNew) {
            for (QBRTCSessionEventsCallback callback : callbacks) {
                if (callback instanceof QBRTCClientSessionCallbacks) {
                    ((QBRTCClientSessionCallbacks) callback).onReceiveNewSession(session);
                }
            }
        } else if (session != null) {
            session.receive(type, message.optInt("from"), info);
        }
    }
}
