/*
 * Fetches the next page of users from MosaicManager on a background thread, merges them into a
 * list owned by the caller and tells the scroll listener whether more pages may follow. Subclasses
 * supply doInBackground and onPostExecute, and call getDataFromApi from the background step. The
 * list, adapter and scroll listener are shared with the caller and changed in place, so the
 * adapter sees new users only once a subclass notifies it.
 */
package com.minenor.fragments;

import android.os.AsyncTask;

import com.minenor.adapters.MosaicRecyclerViewAdapter;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.MosaicManager;
import com.minenor.strategies.fragments.MosaicFragmentStrategy;
import com.minenor.util.MosaicEndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.List;

abstract class MosaicTask extends AsyncTask<Void, Void, Void> {

    private MosaicEndlessRecyclerViewScrollListener mScrollListener;
    protected MosaicRecyclerViewAdapter adapter;
    protected ArrayList<User> users;

    MosaicTask(ArrayList<User> u,
               MosaicRecyclerViewAdapter adapter,
               MosaicEndlessRecyclerViewScrollListener mScrollListener
    ) {
        users = u;
        this.mScrollListener = mScrollListener;
        this.adapter = adapter;
    }

    /**
     * The listener keeps paging only when the page came back full (at least USERS_PER_PAGE users)
     * and getVipByRequest is true. A short page, an empty page or a false flag all stop paging and
     * may show the footer.
     */
    void getDataFromApi() {
        List<User> newUsers = MosaicManager.getInstance().getNextPageOfUsers();
        if (!newUsers.isEmpty()) {
            addNewUsers(newUsers);
            if (newUsers.size() >= MosaicManager.USERS_PER_PAGE && MosaicManager.getInstance().getVipByRequest()) {
                mScrollListener.setNoMoreUsers(false);
            } else {
                mScrollListener.setNoMoreUsers(true);
                MosaicFragmentStrategy.showMosaicFooterIfNeeded(adapter);
            }
        } else {
            mScrollListener.setNoMoreUsers(true);
            MosaicFragmentStrategy.showMosaicFooterIfNeeded(adapter);
        }
    }

    /**
     * Skips users already in the list, using User.equals through contains. Arrival order is kept,
     * and each check scans the whole list.
     */
    private void addNewUsers(List<User> newUsers) {
        for (User u : newUsers) {
            if (!users.contains(u)) {
                users.add(u);
            }
        }
    }
}
