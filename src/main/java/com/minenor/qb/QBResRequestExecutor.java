package com.minenor.qb;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

/**
 * QuickBlox REST requests run in the background (one per app, see MyApplication).
 */
public class QBResRequestExecutor {

    public void signUpNewUser(final QBUser newQbUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signUp(newQbUser).performAsync(callback);
    }
}
