package com.minenor.fragments;

import android.view.View;
import android.widget.RelativeLayout;

import com.minenor.adapters.MosaicRecyclerViewAdapter;
import com.minenor.kotlin.base.data.User;
import com.minenor.util.MosaicEndlessRecyclerViewScrollListener;

import java.util.ArrayList;

/**
 * The type Fill mosaic task.
 */
class FillMosaicTask extends MosaicTask {
    private RelativeLayout primary_progress_bar;

    /**
     * Instantiates a new Fill mosaic task.
     *
     * @param users       the users
     * @param adapter     the adapter
     * @param scrollListener the scroll listener
     * @param loadedView  the primary progress bar
     */
    FillMosaicTask(ArrayList<User> users, MosaicRecyclerViewAdapter adapter, MosaicEndlessRecyclerViewScrollListener scrollListener, RelativeLayout loadedView) {
        super(users, adapter, scrollListener);
        this.primary_progress_bar = loadedView;
    }


    @Override
    protected Void doInBackground(Void... unused) {
        getDataFromApi();
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        primary_progress_bar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }


}
