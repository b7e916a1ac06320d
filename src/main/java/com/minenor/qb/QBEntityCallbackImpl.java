/*
 * Implements the QuickBlox entity callback with empty success and error handlers, so only Hugo's
 * @DebugLog method logging runs; subclasses may override either handler.
 */
package com.minenor.qb;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import hugo.weaving.DebugLog;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {

    @Override
    @DebugLog
    public void onSuccess(T result, Bundle params) {
    }

    @Override
    @DebugLog
    public void onError(QBResponseException responseException) {

    }
}
