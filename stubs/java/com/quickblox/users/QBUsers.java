// Stands in for QuickBlox's QBUsers: sign-up and sign-in against the QuickBlox stand-in server.
// Both leave the session signed in as that user (QBSessionManager listeners get onSessionUpdated);
// a sign-up of a login that exists fails with 422, a wrong password with 401.
package com.quickblox.users;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;

public class QBUsers {

    public static Performer<QBUser> signUp(QBUser user) {
        return account("/users.json", user);
    }

    public static Performer<QBUser> signIn(QBUser user) {
        return account("/login.json", user);
    }

    private static Performer<QBUser> account(final String path, final QBUser user) {
        return new Performer<QBUser>() {
            @Override
            protected QBUser run() throws Exception {
                JSONObject credentials = new JSONObject().put("login", user.getLogin()).put("password", user.getPassword());
                JSONObject answer = post(path, new JSONObject().put("user", credentials));
                QBSessionManager.getInstance().setSession(answer.getJSONObject("session"));
                JSONObject json = answer.getJSONObject("user");
                QBUser result = new QBUser();
                result.setId(json.getInt("id"));
                result.setLogin(json.optString("login"));
                result.setPassword(user.getPassword());
                return result;
            }
        };
    }
}
