/*
 * Shows users in a three-column pull-to-refresh grid with endless scrolling, two criteria tabs (1
 * for nearby, 2 for online) and a button that opens the filter screen. One users list, made in the
 * constructor, is shared with the adapter and with the fill, refresh and avatar tasks that load
 * it. The scroll listener calls back through MosaicCallBack to hide or show the button, set the
 * VIP flag and toggle the loading layout. Tab clicks store the criteria in MosaicManager, clear
 * the list and start a refresh; onResume replays the stored tab's click when the manager asks for
 * a refresh, except on the first resume after a profile result.
 */
package com.minenor.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.MosaicFilterActivity;
import com.minenor.adapters.MosaicRecyclerViewAdapter;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.MosaicManager;
import com.minenor.util.MosaicEndlessRecyclerViewScrollListener;

import java.util.ArrayList;

public class MosaicFragment extends Fragment implements MosaicEndlessRecyclerViewScrollListener.MosaicCallBack {

    public static final String TAG = MosaicFragment.class.getSimpleName();

    private MosaicEndlessRecyclerViewScrollListener mScrollListener;

    /**
     * Cleared in place rather than replaced, so the adapter and tasks holding this instance keep
     * seeing the same list.
     */
    private ArrayList<User> users;
    private MosaicRecyclerViewAdapter mMosaicRecyclerViewAdapter;
    private TextView mOnlineToggleButton;
    private TextView mNearbyToggleButton;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    private FloatingActionButton fabSetting;
    private RelativeLayout arcLoadedLayout;

    /**
     * Flipped as soon as an animation starts, not when it ends, so repeated hide or show calls
     * during an animation do nothing.
     */
    private boolean isFabVisible = true;
    /**
     * While true, showFabButton does nothing; hideBecomeVIP clears it first on each tab click,
     * refresh and visible screen report.
     */
    private boolean becomeVip;
    /**
     * Stays "" until a tab is clicked, so no screen is reported before then, though the button and
     * VIP resets still run.
     */
    private String analyticsValue = "";
    /**
     * False only between a profile result in onActivityResult and the next onResume, which resets
     * it.
     */
    private boolean notCommingFromUserDescription = true;

    /**
     * Kept so onPause and onDestroy can cancel them; each onLoadMore replaces fillMosaic, so only
     * the latest fill task can be cancelled.
     */
    MosaicTask fillMosaic;
    RefreshItemsTask refreshItem;

    public MosaicFragment() {
        users = new ArrayList<>();
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            sendAnalyticsScreen();
        }
    }

    private void sendAnalyticsScreen(){
        // Also reached from the tab click handlers, so the check stops work when the fragment
        // isn't visible to the user.
        if (getUserVisibleHint()) {
            showFabButton();
            hideBecomeVIP();
            switch (analyticsValue){
                case "online":
                    MyApplication.getInstance().reportNewScreenToAnalytics("Mosaico -> Online");
                    break;
                case "nearby":
                    MyApplication.getInstance().reportNewScreenToAnalytics("Mosaico -> Nearby");
                    break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The footer is the last item when its id is "". Example: with seven users and the last id "",
     * position 6 is the footer. On an empty list size - 1 is -1, which matches no position, and &&
     * skips the get call.
     */
    public boolean isFooter(int position) {
        return users.size() - 1 == position && users.get(position).getId().equals("");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View retView = inflater.inflate(R.layout.fragment_mosaico, container, false);
        final RecyclerView mMosaicRecyclerView = retView.findViewById(R.id.mosaicoRecyclerView);

        mSwipeRefreshLayout = retView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(makeOnRefreshListener());
        arcLoadedLayout = retView.findViewById(R.id.arcLoadedLayout);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer spans all three columns; every other cell takes one.
                return isFooter(position) ? 3 : 1;
            }
        });
        mMosaicRecyclerView.setLayoutManager(gridLayoutManager);
        mOnlineToggleButton = retView.findViewById(R.id.onlineToggleButton);
        fabSetting = retView.findViewById(R.id.fabSetting);

        fabSetting.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MosaicFilterActivity.class);
                startActivity(intent);
            }
        });

        mOnlineToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsValue = "online";
                sendAnalyticsScreen();
                onTabClickAction(2);
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent);
        mNearbyToggleButton = retView.findViewById(R.id.nearbyToggleButton);
        mNearbyToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                analyticsValue = "nearby";
                sendAnalyticsScreen();
                onTabClickAction(1);
            }
        });

        // Each load-more starts a new fill task on the shared list; the adapter field is read when
        // the callback runs, so it is already set by then.
        mScrollListener = new MosaicEndlessRecyclerViewScrollListener(gridLayoutManager, this) {
            @Override public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                fillMosaic = new FillMosaicTask(users, mMosaicRecyclerViewAdapter, mScrollListener, arcLoadedLayout);
                fillMosaic.execute();
            }
        };

        mMosaicRecyclerView.addOnScrollListener(mScrollListener);
        mMosaicRecyclerViewAdapter = new MosaicRecyclerViewAdapter(users, getActivity());
        mMosaicRecyclerView.setAdapter(mMosaicRecyclerViewAdapter);

        return retView;
    }

    public SwipeRefreshLayout.OnRefreshListener makeOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                refreshItems();
            }
        };
    }

    public void refreshItems() {
        showFabButton();
        hideBecomeVIP();

        // A new refresh starts only if none is running; otherwise the call just resets the button
        // and VIP flag.
        if (refreshItem == null || refreshItem.getStatus() != AsyncTask.Status.RUNNING) {
            // Reset before each refresh the adapter performs.
            mMosaicRecyclerViewAdapter.setCallFakeUserOnlyOneTime(false);
            refreshItem = new RefreshItemsTask(users, mMosaicRecyclerViewAdapter, mScrollListener, mSwipeRefreshLayout);
            refreshItem.execute();
        }
    }

    public void refreshAvatar() {
        showFabButton();
        hideBecomeVIP();
        // Unlike refreshItems, there is no check for an avatar refresh that is already running.
        new AvatarRefreshMosaicTask(users, mMosaicRecyclerViewAdapter, mScrollListener).execute();
    }

    @Override public void onResume() {
        super.onResume();

        // Criteria 1 replays the nearby click and 2 the online click, which reports analytics and
        // reloads through onTabClickAction; any other value does nothing.
        if (MosaicManager.getInstance().isRefreshRequired(mMosaicRecyclerViewAdapter) && notCommingFromUserDescription) {
            switch (MosaicManager.getInstance().getCriteria()) {
                case 1:
                    mNearbyToggleButton.callOnClick();
                    break;
                case 2:
                    mOnlineToggleButton.callOnClick();
                    break;
            }
        }

        notCommingFromUserDescription = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tests the result code, not the request code, so any child returning
        // MosaicManager.ON_SEE_PROFILE_RESULT skips the next resume refresh.
        if(resultCode == MosaicManager.ON_SEE_PROFILE_RESULT){
            notCommingFromUserDescription = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels with interruption; a task that has already finished is left as it is.
        if (fillMosaic != null) fillMosaic.cancel(true);
        if (refreshItem != null) refreshItem.cancel(true);
    }

    @Override public void onPause() {
        super.onPause();
        if (fillMosaic != null) fillMosaic.cancel(true);
        if (refreshItem != null) refreshItem.cancel(true);
    }

    private void onTabClickAction(int criteria) {
        // While a refresh runs the click is ignored here, although the caller has already changed
        // analyticsValue and reported the screen.
        if (refreshItem == null || refreshItem.getStatus() != AsyncTask.Status.RUNNING) {
            // Disables the selected tab so it can't be reselected: criteria 2 disables online and
            // enables nearby.
            mOnlineToggleButton.setEnabled(criteria != 2);
            mNearbyToggleButton.setEnabled(criteria != 1);
            MosaicManager.getInstance().setCriteria(criteria);
            users.clear();
            mMosaicRecyclerViewAdapter.notifyDataSetChanged();
            // The list was just cleared and the adapter told, so the grid is empty until the
            // refresh fills it.
            refreshItems();
            // Shows the spinner for this programmatic refresh, which does not come from a swipe.
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override public void hideBecomeVIP() {
        becomeVip = false;
    }

    @Override public void showBecomeVIP() {
            becomeVip = true;
    }

    @Override public void hideFabButton() {
        if (isFabVisible) {
            Animation animation = AnimationUtils.loadAnimation(MyApplication.getContext(), R.anim.fab_hide);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }

                @Override public void onAnimationEnd(Animation animation) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->onAnimationEnd HIDE");
                    // Clearing the animation and then setting GONE keeps the button hidden once
                    // the animation ends.
                    fabSetting.clearAnimation();
                    fabSetting.setVisibility(View.GONE);
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            fabSetting.startAnimation(animation);
            isFabVisible = false;
        }
    }

    @Override public void showFabButton() {
        // Shows the button only if it is hidden and the VIP flag is off.
        if (!becomeVip && !isFabVisible) {
            Animation animation = AnimationUtils.loadAnimation(MyApplication.getContext(), R.anim.fab_open);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }

                @Override public void onAnimationEnd(Animation animation) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->onAnimationEnd OPEN");
                    fabSetting.clearAnimation();
                    fabSetting.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            fabSetting.startAnimation(animation);
            isFabVisible = true;
        }
    }

    @Override
    public void showArcLoadedLayout() {
        arcLoadedLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideArcLoadedLayout() {
        arcLoadedLayout.setVisibility(View.GONE);
    }
}
