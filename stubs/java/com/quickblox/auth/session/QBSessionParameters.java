// Stands in for QuickBlox's QBSessionParameters: what a session update tells its listeners.
package com.quickblox.auth.session;

public class QBSessionParameters {

    private final Integer userId;

    QBSessionParameters(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}
