package com.minenor.fragments;

import com.minenor.adapters.MosaicRecyclerViewAdapter;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.MosaicManager;
import com.minenor.util.MosaicEndlessRecyclerViewScrollListener;

import java.util.ArrayList;

/**
 * Reloads the mosaic from its first page after the user changed the avatar, so the own cell at
 * position 0 is drawn again with the new picture. Like RefreshItemsTask, without a spinner.
 */
class AvatarRefreshMosaicTask extends MosaicTask {

    AvatarRefreshMosaicTask(ArrayList<User> u, MosaicRecyclerViewAdapter adapter,
                            MosaicEndlessRecyclerViewScrollListener mScrollListener) {
        super(u, adapter, mScrollListener);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        MosaicManager.getInstance().resetPage();
        users.clear();
        MosaicManager.getInstance().setVipOnRequest(true);
        getDataFromApi();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        adapter.addPhoneUserToList();
        adapter.notifyDataSetChanged();
    }
}
