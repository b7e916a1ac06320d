package com.minenor.v2.backend;

import com.minenor.kotlin.base.data.User;

/**
 * Holds the user being logged in, between the sign-in interactors and LoginInteractor.
 */
public class SessionManager {

    private static SessionManager instance;
    private User user;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
