/*
 * Pull-to-refresh task for the user mosaic. In the background it resets MosaicManager paging,
 * empties the shared user list, sets the request flag and loads the first page through
 * getDataFromApi. Back on the UI thread it adds the phone's user to the adapter, redraws the list
 * and stops the refresh spinner.
 */
package com.minenor.fragments;

import android.support.v4.widget.SwipeRefreshLayout;

import com.minenor.adapters.MosaicRecyclerViewAdapter;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.MosaicManager;
import com.minenor.util.MosaicEndlessRecyclerViewScrollListener;

import java.util.ArrayList;

class RefreshItemsTask extends MosaicTask {

    private SwipeRefreshLayout swipeView;

    RefreshItemsTask(ArrayList<User> u, MosaicRecyclerViewAdapter adapter,
                     MosaicEndlessRecyclerViewScrollListener mScrollListener, SwipeRefreshLayout
                             swipeView) {
        super(u, adapter, mScrollListener);
        this.swipeView = swipeView;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        MosaicManager.getInstance().resetPage();
        users.clear();
        // Setting this flag to true before the fetch lets getDataFromApi keep paging when the
        // first page comes back full.
        MosaicManager.getInstance().setVipOnRequest(true);
        getDataFromApi();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        onRefreshItemsLoadComplete();
    }

    private void onRefreshItemsLoadComplete() {
        // Runs on the UI thread after the background fetch. The phone user is added after the
        // fetched users, and the adapter is notified once for both.
        adapter.addPhoneUserToList();
        adapter.notifyDataSetChanged();
        swipeView.setRefreshing(false);
    }
}
