package com.minenor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.RequestManager;

import org.json.JSONObject;

/**
 * Asks the server whether the user has credits for an action. When consume is set (the default),
 * a successful check goes on to consume them through ConsumeCreditsTask. The listener may be null.
 */
public class CheckCreditTask extends AsyncTask<Void, Void, Boolean> {

    private String action;
    private CreditsManager.CreditListener listener;
    private boolean consume;

    public CheckCreditTask(String action, CreditsManager.CreditListener listener) {
        this(action, listener, true);
    }

    public CheckCreditTask(String action, CreditsManager.CreditListener listener, boolean consume) {
        this.action = action;
        this.listener = listener;
        this.consume = consume;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        JSONObject check = RequestManager.getInstance().checkCredit(action, null);
        Crashlytics.log(Log.DEBUG, "CREDITS_CHECK", " ---> checkCreditTask " + check.toString());
        return check.optBoolean("success");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            if (listener != null) listener.onCheckSuccess(action);
            if (consume) new ConsumeCreditsTask(action, listener).execute();
        } else if (listener != null) {
            listener.onCheckFailed();
        }
    }
}
