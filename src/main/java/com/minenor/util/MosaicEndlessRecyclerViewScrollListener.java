package com.minenor.util;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Endless scroll for the mosaic grid: asks for the next page near the end while more users
 * exist, hides the settings button while scrolling down and shows it scrolling up.
 */
public abstract class MosaicEndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public interface MosaicCallBack {
        void hideBecomeVIP();

        void showBecomeVIP();

        void hideFabButton();

        void showFabButton();

        void showArcLoadedLayout();

        void hideArcLoadedLayout();
    }

    // Rows left below the last visible item before the next page is asked for
    private static final int VISIBLE_THRESHOLD_ROWS = 3;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    // Set by MosaicTask from a worker thread
    private volatile boolean noMoreUsers = false;
    private final GridLayoutManager layoutManager;
    private final MosaicCallBack callBack;

    public MosaicEndlessRecyclerViewScrollListener(GridLayoutManager layoutManager, MosaicCallBack callBack) {
        this.layoutManager = layoutManager;
        this.callBack = callBack;
    }

    public void setNoMoreUsers(boolean noMoreUsers) {
        this.noMoreUsers = noMoreUsers;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (dy > 0) {
            callBack.hideFabButton();
        } else if (dy < 0) {
            callBack.showFabButton();
        }

        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // The grid was emptied (a refresh or a new tab): start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        boolean nearEnd = lastVisibleItemPosition + VISIBLE_THRESHOLD_ROWS * layoutManager.getSpanCount() > totalItemCount;
        if (noMoreUsers) {
            // Reaching the end with nothing more to load offers the VIP upgrade.
            if (dy > 0 && lastVisibleItemPosition == totalItemCount - 1) {
                callBack.showBecomeVIP();
            }
        } else if (!loading && dy > 0 && nearEnd) {
            currentPage++;
            callBack.showArcLoadedLayout();
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
