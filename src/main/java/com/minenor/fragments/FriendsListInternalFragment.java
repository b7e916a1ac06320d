/*
 * Shows the user's friends in a RecyclerView backed by the friends list, which the adapter
 * displays and which each RequestUsersTasks run receives together with the FRIEND kind. Page
 * position is kept by UserManager, not by this class. Pull-to-refresh clears the list and resets
 * the page. Scrolling near the end asks for the next page. onResume reloads from the first page
 * when ChatManager says a request is required. Every load turns the refresh spinner on, and its
 * finish callback refreshes the adapter, stops the spinner and updates the empty-list layout. View
 * creation also checks Google Play services, and the results of that dialog are only logged.
 */
package com.minenor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.adapters.FriendsListAdapter;
import com.minenor.interfaces.EmptyList;
import com.minenor.interfaces.Pageable;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.ChatManager;
import com.minenor.managers.UserManager;
import com.minenor.repository.UserRepository;
import com.minenor.sql.table.FriendTable;
import com.minenor.tasks.RequestUsersTasks;
import com.minenor.util.SimpleDividerItemDecoration;
import com.minenor.util.UserEndlessRecyclerViewScrollListener;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class FriendsListInternalFragment extends Fragment implements Pageable, EmptyList {
    /**
     * Ties the Play services error dialog to the matching branch in onActivityResult.
     */
    private static final int GPS_REQUEST_CODE = 1000;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerFriendsList;
    private FriendsListAdapter mFriendsListAdapter;
    private FriendTable mFriendTable;
    private View myView;
    public ProgressBar friendsListProgressBar;
    public static final String TAG = "FriendsListInternalFragment";
    /**
     * The adapter and every task share this one instance, so it must be changed in place and never
     * reassigned, or the adapter would stop seeing updates.
     */
    ArrayList<User> friends = new ArrayList<>();
    private LinearLayout connectionErrorMessageLayout;
    private UserEndlessRecyclerViewScrollListener scrollListener;

    /**
     * Refresh order matters: clearing and notifying first removes old rows, and resetting the page
     * makes getNextPage fetch from the start rather than append after the last page.
     */
    private SwipeRefreshLayout.OnRefreshListener makeOnRefreshListener(){
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                friends.clear();
                mFriendsListAdapter.notifyDataSetChanged();
                UserManager.getInstance().resetPage();
                getNextPage();
            }
        };
    }

    // verify that Google Play services are available, offering a fix if the user can resolve it
    public void verificationOfGps(){
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int errorCheck = api.isGooglePlayServicesAvailable(getActivity());
        // The dialog appears only when the error is one the user can resolve; for success or other
        // errors nothing happens.
        if (errorCheck != ConnectionResult.SUCCESS && api.isUserResolvableError(errorCheck)) {
            api.showErrorDialogFragment(getActivity(), errorCheck, GPS_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_internal_friends_list, container, false);
        mSwipeRefreshLayout = myView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(makeOnRefreshListener());
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent);
        recyclerFriendsList = myView.findViewById(R.id.recycler_friends_list_fragment);
        recyclerFriendsList.setHasFixedSize(true);
        recyclerFriendsList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        recyclerFriendsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerFriendsList.setItemAnimator(new DefaultItemAnimator());
        friendsListProgressBar = myView.findViewById(R.id.progress_circular);
        connectionErrorMessageLayout = myView.findViewById(R.id.sorry);

        MyApplication.setTypeface(getActivity(), Typeface.ITALIC,
                myView.findViewById(R.id.no_friends_big_textview),
                myView.findViewById(R.id.no_requests_big_textview),
                myView.findViewById(R.id.could_not_connect_to_server_text_view));

        verificationOfGps();
        // If FriendTable throws SQLiteException, the adapter is not created or attached, and only
        // the stack trace is printed.
        try {
            mFriendTable = new FriendTable();
            // Load items In list
            mFriendsListAdapter = new FriendsListAdapter(friends, this);
            recyclerFriendsList.setAdapter(mFriendsListAdapter);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // The page number and count passed to onLoadMore are not used; getNextPage relies on
        // UserManager's page state instead.
        scrollListener = new UserEndlessRecyclerViewScrollListener(recyclerFriendsList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                getNextPage();
            }
        };
        // Adds the scroll listener to RecyclerView
        recyclerFriendsList.addOnScrollListener(scrollListener);
        return myView;
    }

    /*** Get the next page of friends */
    @Override
    @DebugLog
    public void getNextPage() {
        // The spinner is shown for every load, including scroll-triggered ones, and is turned off
        // only in the finish callback.
        mSwipeRefreshLayout.setRefreshing(true);
        RequestUsersTasks task = new RequestUsersTasks(friends, UserRepository.KIND.FRIEND, new RequestUsersTasks.onFinishTask() {
            @Override
            public void onFinish(List newPageFriendsList) {
                // The list passed to onFinish is not read; the adapter is refreshed from friends,
                // the list handed to the task.
                mFriendsListAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
                // Rechecked after every page. For example, a refresh that clears the list and gets
                // no friends back leaves the size at 0 and shows the no-friends layout.
                toggleEmptyView();
            }
        });

        task.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        callRequestIfIsNeedIt("onResume");
    }

    /** Reload from the first page when the chat manager says a request is required. */
    public void callRequestIfIsNeedIt(String reason){
        // All three checks must pass. The view and activity checks keep a reload from starting
        // before the view exists or after the fragment has detached, and ChatManager decides from
        // the adapter whether a reload is needed.
        if(getView() != null && getActivity() != null && ChatManager.getInstance().isRequestRequired(mFriendsListAdapter)){
            UserManager.getInstance().resetPage();
            getNextPage();
        }
    }

    @Override
    public void toggleEmptyView() {
        // A size of 0 shows layout_no_friends; any loaded friend hides it again with GONE.
        if(friends.size() <= 0){
            myView.findViewById(R.id.layout_no_friends).setVisibility(View.VISIBLE);
        }else{
            myView.findViewById(R.id.layout_no_friends).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Play services request code is handled, and both outcomes only write a log line.
        if(requestCode == GPS_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                Crashlytics.log(Log.DEBUG, "FUCK", "UPDATE");
            }else{
                Crashlytics.log(Log.DEBUG, "FUCK", "UPDATE2");
            }
        }
    }

}
