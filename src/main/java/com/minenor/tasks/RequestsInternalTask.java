/*
 * Refreshes a fragment's friendship-request list by calling the request manager off the main
 * thread. Back on the main thread, a non-null result records a timestamp string under a
 * preferences key and is loaded into the fragment's list. The loading view is switched off in
 * every case, including a null result. The constructor casts the fragment to
 * MyRequestsInternalFragment, so passing any other fragment type throws ClassCastException.
 */
package com.minenor.tasks;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.fragments.MyRequestsInternalFragment;
import com.minenor.managers.RequestManager;
import com.minenor.util.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class RequestsInternalTask extends AsyncTask<Void, Void, JSONObject> {
    private SwipeRefreshLayout swipeView;
    private MyRequestsInternalFragment myRequestsInternalFragment;

    public RequestsInternalTask(SwipeRefreshLayout swipeView, Fragment fragment) {
        this.swipeView = swipeView;
        myRequestsInternalFragment = (MyRequestsInternalFragment) fragment;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject requestsJsonObject = RequestManager.getInstance().getFriendshipRequests();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestsInternalTask doInBackground Refresh  " + requestsJsonObject);
        return requestsJsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject requestsJsonObject) {
        super.onPostExecute(requestsJsonObject);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestsInternalTask onPostExecute Refresh ");
        if (requestsJsonObject != null) {
            // The pattern gives a fixed-width local timestamp that sorts in time order as text; it
            // uses the device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String currentDateandTime = sdf.format(new Date());
            PreferencesHelper.writeString(myRequestsInternalFragment.getActivity(), "cache_request_friendship", currentDateandTime);
            myRequestsInternalFragment.loadDataToList(requestsJsonObject);
        }
        // Outside the null check, so the refresh indicator stops even when the request returned
        // nothing.
        onRefreshItemsLoadComplete();
    }

    private void onRefreshItemsLoadComplete() {
        // Stop myRequestsFragment refreshing
        myRequestsInternalFragment.desactivateLoadedView();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->RequestsInternalTask Refresh Completed!");
    }
}
