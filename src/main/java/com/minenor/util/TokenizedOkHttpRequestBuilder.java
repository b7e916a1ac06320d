/*
 * Request builder that comes pre-filled with a Bearer session-token header and a userId header,
 * both read from the managers when it is constructed.
 */
package com.minenor.util;

import com.minenor.managers.RequestManager;
import com.minenor.managers.UserManager;

import okhttp3.Request;

public class TokenizedOkHttpRequestBuilder extends  Request.Builder {

    public TokenizedOkHttpRequestBuilder() {

        header("Authorization", "Bearer " + RequestManager.getInstance().getSessionToken());
        header("userId", UserManager.getUserMongoId());

    }
}
