/*
 * Asks the server, off the main thread, to consume credits for an action. It stores the returned
 * remaining-credit count in preferences and notifies an optional listener. isConsumeSuccess does
 * the storing and calls onConsume, so that success path runs on the worker thread. The failure
 * path (an analytics event plus consumeFail) runs in onPostExecute on the main thread.
 */
package com.minenor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.managers.AnalyticsManager;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.RequestManager;
import com.minenor.util.PreferencesHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class ConsumeCreditsTask extends AsyncTask <Void, Void, Boolean>{
    private static final String TAG = ConsumeCreditsTask.class.getSimpleName();

    private HashMap<String,Object> params;
    private String action;
    private CreditsManager.CreditListener listener;

    public ConsumeCreditsTask(String action, CreditsManager.CreditListener listener) {
        this.action = action;
        this.listener = listener;
        this.params = null;
    }

    public ConsumeCreditsTask(String action, HashMap<String, Object> params, CreditsManager.CreditListener listener) {
        this.action = action;
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Boolean doInBackground(Void... objects) {
        // consume is dereferenced straight away, so consumeCredit must return a non-null object.
        JSONObject consume = RequestManager.getInstance().consumeCredit(this.action,params);
        Crashlytics.log(Log.DEBUG, "CREDITS_CONSUME", " ---> consumeCreditTask " + consume.toString());
        return isConsumeSuccess(consume);
    }

        @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
            // A success needs nothing here, because the count and the listener were already
            // updated in doInBackground.
            if(!success) {
                AnalyticsManager.getInstance().logConsumeCreditsError(action);
                if (listener!=null) listener.consumeFail();
            }
    }

    /**
     * Any non-empty reply counts as success. For example, {"creditsLeft":7} stores 7 and calls
     * onConsume(7). A non-empty reply without that key stores 0 through optInt's default. An empty
     * {} returns false and writes nothing.
     */
    private boolean isConsumeSuccess(JSONObject consume){
       boolean success;
       if(consume.length()>0) {
           int credits_left = consume.optInt("creditsLeft");
           Crashlytics.log(Log.DEBUG, "CREDITS_CONSUME", " ---> updating CREDITS: " + consume.optInt("creditsLeft"));
           PreferencesHelper.writeInteger(MyApplication.getContext(), "credits", credits_left);
           // Called from the background thread, so a listener that touches views must post to the
           // main thread itself.
           if(listener!=null)listener.onConsume(credits_left);
           success = true;
       } else {
           success = false;
       }
        return success;
    }
}
