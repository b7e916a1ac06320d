// Stands in for QuickBlox's QBSession: a session token of the QuickBlox stand-in server and the
// user signed in on it (null for a session without a user).
package com.quickblox.auth.session;

public class QBSession {

    private final String token;
    private final Integer userId;

    QBSession(String token, Integer userId) {
        this.token = token;
        this.userId = userId;
    }

    String getToken() {
        return token;
    }

    Integer getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "QBSession{userId=" + userId + "}";
    }
}
