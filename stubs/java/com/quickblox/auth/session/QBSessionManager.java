// Stands in for QuickBlox's QBSessionManager: holds the session the QuickBlox stand-in server gave
// and tells the listeners, on the thread of the request, when a session is created (a new token)
// and when it is updated (a user signed in or up on it).
package com.quickblox.auth.session;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBSessionManager {

    public interface QBSessionListener {
        void onSessionCreated(QBSession session);

        void onSessionUpdated(QBSessionParameters parameters);

        void onSessionRestored(QBSession session);

        void onSessionExpired();

        void onSessionDeleted();
    }

    private static QBSessionManager instance;
    private final List<QBSessionListener> listeners = new CopyOnWriteArrayList<>();
    private QBSession session;

    public static synchronized QBSessionManager getInstance() {
        if (instance == null) {
            instance = new QBSessionManager();
        }
        return instance;
    }

    public void addListener(QBSessionListener listener) {
        listeners.add(listener);
    }

    public synchronized String getToken() {
        return session == null ? null : session.getToken();
    }

    /**
     * Takes the server's {"token", "user_id"}.
     */
    public QBSession setSession(JSONObject json) {
        QBSession newSession = new QBSession(json.optString("token"), json.isNull("user_id") ? null : json.optInt("user_id"));
        boolean created;
        synchronized (this) {
            created = session == null || !session.getToken().equals(newSession.getToken());
            session = newSession;
        }
        for (QBSessionListener listener : listeners) {
            if (created) {
                listener.onSessionCreated(newSession);
            }
            if (newSession.getUserId() != null) {
                listener.onSessionUpdated(new QBSessionParameters(newSession.getUserId()));
            }
        }
        return newSession;
    }
}
