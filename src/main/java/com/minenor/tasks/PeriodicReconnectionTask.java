/*
 * An AsyncTask bound to a LoggedInActivity whose background step returns null at once; its
 * callbacks only write debug log lines when it completes or is cancelled.
 */
package com.minenor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.activities.LoggedInActivity;

public class PeriodicReconnectionTask extends AsyncTask<Void, Integer, Void> {

    LoggedInActivity actividadMadre = null;

    public PeriodicReconnectionTask(LoggedInActivity actividadClon) {
        this.actividadMadre = actividadClon;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void  result) {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->UNIX onPostExecute->"+result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->UNIX onCancelled");

    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->UNIX onCancelled->"+aVoid);
    }
}
