// Stands in for QuickBlox's QBAuth: creates a session (without a user) on the QuickBlox stand-in
// server.
package com.quickblox.auth;

import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.core.server.Performer;

import org.json.JSONObject;

public class QBAuth {

    public static Performer<QBSession> createSession() {
        return new Performer<QBSession>() {
            @Override
            protected QBSession run() throws Exception {
                return QBSessionManager.getInstance().setSession(post("/session.json", new JSONObject()).getJSONObject("session"));
            }
        };
    }
}
