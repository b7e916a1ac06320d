package com.minenor.qb;

/**
 * FIXME Refactor and remove me
 * */
@Deprecated
public interface IncomeCallFragmentCallbackListener {

    /**
     * Accept and reject both act on the current session and take no session argument.
     */
    void onAcceptCurrentSession();

    void onRejectCurrentSession();
}
