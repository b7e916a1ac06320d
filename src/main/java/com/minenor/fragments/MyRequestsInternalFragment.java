/*
 * Shows incoming friendship requests in a swipe-to-refresh list that pages in more items as the
 * user scrolls. onCreateView wires the views, resets UserManager paging and loads the first page.
 * Each later page comes from a RequestUsersTasks run that appends into the shared requests list.
 * Swipe refresh, endless scroll and onResume all feed into getNextPage, and onResume reloads only
 * when ChatManager reports that a request is needed. A Google Play Services check may open a
 * resolution dialog, and its result comes back through onActivityResult under GPS_REQUEST_CODE.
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
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.adapters.FriendRequestsListAdapter;
import com.minenor.interfaces.EmptyList;
import com.minenor.interfaces.Pageable;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.ChatManager;
import com.minenor.managers.UserManager;
import com.minenor.repository.UserRepository;
import com.minenor.sql.table.FriendRequestTable;
import com.minenor.tasks.RequestUsersTasks;
import com.minenor.tasks.RequestsInternalTask;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.SimpleDividerItemDecoration;
import com.minenor.util.UserEndlessRecyclerViewScrollListener;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyRequestsInternalFragment extends Fragment implements Pageable, EmptyList {

    public static final String TAG = "MyRequestsInternalFragment";
    /**
     * Links the Play Services error dialog opened in verificationOfGps to the result handled in
     * onActivityResult.
     */
    private static final int GPS_REQUEST_CODE = 1000;
    public ProgressBar friendsListProgressBar;
    private RecyclerView recyclerFriendsRequestList;
    private FriendRequestsListAdapter mFriendsListAdapter;
    private FriendRequestTable mFriendRequestTable;
    private View myView;
    private UserEndlessRecyclerViewScrollListener scrollListener;
    /**
     * The same list instance is handed to the adapter and to each RequestUsersTasks run. It must
     * be cleared or appended to, never reassigned, or those holders would keep the old list.
     */
    private ArrayList<User> requests = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener makeOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared before the page reset so the first page is not merged with
                // stale items.
                requests.clear();
                mFriendsListAdapter.notifyDataSetChanged();
                UserManager.getInstance().resetPage();
                getNextPage();
            }
        };
    }
    private RequestsInternalTask requestsInternalTask;

    /**
     * Does nothing when Play Services is available or the error cannot be resolved by the user.
     * Otherwise it opens the platform's resolution dialog.
     */
    public void verificationOfGps() {
        // Avaliando a disponibilidade do Google Play Services
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int errorCheck = api.isGooglePlayServicesAvailable(getActivity());
        if (errorCheck != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(errorCheck)) {
                api.showErrorDialogFragment(getActivity(), errorCheck, GPS_REQUEST_CODE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_internal_my_requests,
                container, false);
        mSwipeRefreshLayout = myView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(makeOnRefreshListener());
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent);
        recyclerFriendsRequestList = myView.findViewById(R.id.recycler_friends_request_list);
        recyclerFriendsRequestList.setHasFixedSize(true);
        recyclerFriendsRequestList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        recyclerFriendsRequestList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerFriendsRequestList.setItemAnimator(new DefaultItemAnimator());
        friendsListProgressBar = myView.findViewById(R.id.progress_circular);
        MyApplication.setTypeface(getActivity(), Typeface.ITALIC,
                myView.findViewById(R.id.no_friends_big_textview),
                myView.findViewById(R.id.no_requests_big_textview),
                myView.findViewById(R.id.could_not_connect_to_server_text_view));
        verificationOfGps();
        // The endless-scroll callback ignores its page and count arguments because UserManager
        // keeps its own page position.
        scrollListener =
                new UserEndlessRecyclerViewScrollListener(recyclerFriendsRequestList.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        getNextPage();
                    }
                };

        // If FriendRequestTable construction throws SQLiteException, the adapter and scroll
        // listener are never attached, and the exception is only printed.
        try {
            mFriendRequestTable = new FriendRequestTable();
            mFriendsListAdapter = new FriendRequestsListAdapter(requests, this);
            recyclerFriendsRequestList.setAdapter(mFriendsListAdapter);
            recyclerFriendsRequestList.addOnScrollListener(scrollListener);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // Paging restarts from the beginning each time the view is created, so a recreated view
        // does not continue from an old page.
        UserManager.getInstance().resetPage();
        getNextPage();
        return myView;
    }

    @Override
    public void getNextPage() {
        // The spinner stays on until the task's onFinish callback runs.
        mSwipeRefreshLayout.setRefreshing(true);
        RequestUsersTasks task = new RequestUsersTasks(requests, UserRepository.KIND.FRIENDSHIP, new RequestUsersTasks.onFinishTask() {
            @Override
            public void onFinish(List itemsAdded) {
                mSwipeRefreshLayout.setRefreshing(false);
                mFriendsListAdapter.notifyDataSetChanged();
                // This path only shows the empty layout. Hiding it again relies on a later
                // toggleEmptyView call, such as the one in desactivateLoadedView.
                if (requests.isEmpty()) {
                    toggleEmptyView();
                }
            }
        });
        task.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after the first onCreateView, so fetchFriendRequestsIfNeeded
        // only reloads when ChatManager says so.
        fetchFriendRequestsIfNeeded("onResume");
    }

    @DebugLog
    public void fetchFriendRequestsIfNeeded(String reason) {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->MyRequestsInternalFragment fetchFriendRequestsIfNeeded reason: " + reason);

        // Skips the reload while the fragment has no view or is detached, because getNextPage
        // touches the swipe layout and the adapter.
        if (getView() != null
                && getActivity() != null
                && ChatManager.getInstance().isRequestRequired(mFriendsListAdapter)) {
            // Resets the page so the reload fetches from the first page. The list itself is not
            // cleared on this path.
            UserManager.getInstance().resetPage();
            getNextPage();
        }
    }

    @Override
    public void toggleEmptyView() {
        // The empty layout is visible only when requests is empty.
        if (requests.size() <= 0) {
            myView.findViewById(R.id.layout_no_requests).setVisibility(View.VISIBLE);
        } else {
            myView.findViewById(R.id.layout_no_requests).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both outcomes of the Play Services dialog are only logged. Nothing is reloaded or
        // retried.
        if (requestCode == GPS_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->UPDATE");
                    break;
                default:
                    // Resultado de erro ao tentar atualizar os serviços de GPs
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->UPDATE2");
                    break;
            }
        }
    }

    /**
     * Returns true when FriendRequestTable has any rows and then refreshes the adapter. It does
     * not copy those rows into requests, so the adapter still shows only what is already in that
     * list.
     */
    public boolean loadDataFromDB() {
        boolean status = false;
        if (mFriendRequestTable.getFriendRequestsList().size() > 0) {
            status = true;
            mFriendsListAdapter.notifyDataSetChanged();
        }
        return status;
    }

    /**
     * Turns off both loading indicators and brings the empty layout in line with the current list.
     */
    public void desactivateLoadedView() {
        mSwipeRefreshLayout.setRefreshing(false);
        friendsListProgressBar.setVisibility(View.GONE);
        toggleEmptyView();
    }

    @DebugLog
    public void loadDataToList(JSONObject requestsJsonObject) {
        try {
            if (getActivity() != null && PreferencesHelper.readBoolean(getActivity(), "p_status", false)) {
                try {
                    loadDataFromDB();
                } catch (Exception e) {
                    String errorMsg = "JSONException";
                    // Tags the log entry as a possible empty database when the message matches the
                    // JSON conversion failure. The full message is always appended in brackets.
                    if (e.getMessage().contains("String cannot be converted to JSONArray")) {
                        errorMsg += " (Empty DB?)";
                    }
                    errorMsg += " [" + e.getMessage() + "]";

                    Crashlytics.log(Log.ERROR, "JSON Parser", "--->" + errorMsg);
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, "SQLiteException", "--->" + e.getMessage());
        }
    }
}
