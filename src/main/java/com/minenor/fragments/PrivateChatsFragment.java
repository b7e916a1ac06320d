/*
 * Lists the user's private conversations, read from the local ConversationTable. The adapter is
 * rebuilt from the table on every onResume and on every local "pushNotification" broadcast that
 * arrives while the fragment is resumed. The broadcast receiver is created in onViewCreated,
 * registered in onResume and unregistered in onPause, so updates arrive only while the fragment is
 * in the foreground. When the activity is created, the host's main view pager is moved to its
 * first page.
 */
package com.minenor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.adapters.ChatFriendsListAdapter;
import com.minenor.interfaces.EmptyList;
import com.minenor.sql.model.Conversation;
import com.minenor.sql.table.ConversationTable;
import com.minenor.util.SimpleDividerItemDecoration;

import java.util.List;

public class PrivateChatsFragment extends Fragment implements EmptyList {

    public static final String TAG = "PrivateChatsFragment";
    Context context;
    public ProgressBar friendsListProgressBar;
    private RecyclerView recyclerFriendsList;
    private ChatFriendsListAdapter mFriendsListAdapter;
    private View myView;
    private BroadcastReceiver privateMessagesBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_private_chats,
                container, false);
        // The item animator is set later in updateUI, not here, so it is applied again on every
        // refresh.
        recyclerFriendsList = myView.findViewById(R.id.recycler_friend_chats_list_fragment);

        recyclerFriendsList.setHasFixedSize(true);

        recyclerFriendsList.addItemDecoration(new SimpleDividerItemDecoration(
                getActivity() // Context parameter
        ));

        recyclerFriendsList.setLayoutManager(new LinearLayoutManager(getActivity())); // Layout Manager

        friendsListProgressBar = myView.findViewById(R.id.progress_circular);

        MyApplication.setTypeface(
                getActivity(),
                Typeface.ITALIC,
                myView.findViewById(R.id.no_friends_big_textview),
                myView.findViewById(R.id.no_requests_big_textview),
                myView.findViewById(R.id.could_not_connect_to_server_text_view)
        );
        Crashlytics.log(Log.DEBUG, "FUCK", "--->LoggedInActivity onCreate Thread id: " + Thread.currentThread().getId());

        return myView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created in onViewCreated, which runs before onResume, so the receiver exists by the time
        // onResume registers it.
        privateMessagesBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The IntentFilter already limits deliveries to this action, so this check only
                // repeats it.
                if (intent.getAction().equals("pushNotification")) {
                    updateUI();
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume, so pushes are not handled while paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(privateMessagesBroadcastReceiver);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->onPause PrivateChatsFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->onResume PrivateChatsFragment");
        // Reloads once on resume before registering, so the list is current even if pushes arrived
        // while paused.
        updateUI();
        // register the private messages receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(privateMessagesBroadcastReceiver,
                new IntentFilter("pushNotification"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The cast assumes the host is a LoggedInActivity, and it throws ClassCastException under
        // any other activity.
        super.onActivityCreated(savedInstanceState);
        // reset the main viewpager to its first page

        if (((LoggedInActivity) getActivity()).getMainThreeViewPager() != null) {
            ((LoggedInActivity) getActivity()).getMainThreeViewPager().setCurrentItem(0, false);
        }
    }

    /**
     * Builds a new ChatFriendsListAdapter from a fresh table read each time, instead of updating
     * the existing adapter.
     */
    private void updateUI() {
        try {
            ConversationTable conversationTable = new ConversationTable();
            List<Conversation> conversations = conversationTable.getConversationsList();

            // Reads the conversation list a second time only to log its size.
            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + conversationTable.getConversationsList().size());

            friendsListProgressBar.setVisibility(View.GONE);

            mFriendsListAdapter = new ChatFriendsListAdapter(conversations, this);
            recyclerFriendsList.setAdapter(mFriendsListAdapter);
            // Must run after the new adapter is set, because toggleEmptyView reads the item count
            // from mFriendsListAdapter.
            toggleEmptyView();
            recyclerFriendsList.setItemAnimator(new DefaultItemAnimator());
            mFriendsListAdapter.notifyDataSetChanged();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void toggleEmptyView() {
        // Depends on mFriendsListAdapter, which is first assigned in updateUI.
        myView.findViewById(R.id.layout_no_friends).setVisibility(mFriendsListAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
