/*
 * Hosts three tabs (friends, chats and friend requests) and shows the chosen child fragment inside
 * R.id.friends_content. Each toggle's click listener swaps the child fragment, records the tab in
 * statusScreen, reports the screen to analytics and refreshes the unread-messages badge, and the
 * analytics and badge both read statusScreen. A swap requested while the fragment is paused is
 * kept in mFragmentTransaction, flagged by perCommit, and committed in onResume. A request to open
 * the chat tab that arrives before the view exists is stored in moveTochat and run again in
 * onViewCreated.
 */
package com.minenor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.managers.ChatManager;
import com.minenor.util.LollipopTextView;

/**
 * The fragment for friends and chat tab.
 */
public class FriendsAndChatFragment extends Fragment {

    /**
     * The object to manage fragments.
     */
    FragmentTransaction mFragmentTransaction;
    /**
     * Button for switching to friendsListFragment.
     */
    private LollipopTextView mFriendsToggleButton;
    /**
     * Button for switching to chatsFragment.
     */
    private LollipopTextView mChatsToggleButton;
    /**
     * Button for switching to requestsFragment.
     */
    private LollipopTextView mRequestToggleButton;
    /**
     * Inner TextView for show the unreads messages .
     */
    public TextView internalTxtUnreadMessages;
    /**
     * Variable to indicate whether the tab is shown or not.
     */
    public boolean isVisible = true;
    /**
     * Variable to indicate whether a fragment transaction
     * is still waiting to be committed on resume.
     */
    public boolean perCommit = false;
    /**
     * Null until the first toggle click. onCreateView always clicks the friends toggle, so it is
     * FRIENDS once the view is built.
     */
    public StatusScreen statusScreen;

    public enum StatusScreen {
        FRIENDS,
        CHATS,
        REQUEST
    }

    /**
     * Set when moveToChatTabs runs before onCreateView has found the buttons, and cleared in
     * onViewCreated after the chat tab is opened.
     */
    private boolean moveTochat = false;

    /**
     * Clicking the toggle runs the whole tab switch, including the child fragment, status,
     * analytics and badge, instead of repeating those steps here.
     */
    public void moveToChatTabs(){
        if(mChatsToggleButton != null){
            mChatsToggleButton.callOnClick();
        }else {
            moveTochat = true;
        }
    }

    /**
     * Each time this fragment becomes visible to the user, the current tab is reported again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            sendAnalyticsScreen();
        }
    }

    /**
     * Reports only while the fragment is visible and a tab is chosen. For friends and requests it
     * also asks the child fragment to refresh, but only if that child is found by tag, has a view
     * and that view is shown on screen.
     */
    private void sendAnalyticsScreen(){
        if(getUserVisibleHint() && getStatusScreen()!=null){
            switch (getStatusScreen()){
                case FRIENDS:
                    MyApplication.getInstance().reportNewScreenToAnalytics("Friends -> Amigos");
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("FriendsListInternalFragment") != null
                            && getActivity().getSupportFragmentManager().findFragmentByTag("FriendsListInternalFragment").getView()!= null
                            && getActivity().getSupportFragmentManager().findFragmentByTag("FriendsListInternalFragment").getView().isShown()){
                        final FriendsListInternalFragment friendsListInternalFragment = (FriendsListInternalFragment)getActivity().getSupportFragmentManager().findFragmentByTag("FriendsListInternalFragment");
                        friendsListInternalFragment.callRequestIfIsNeedIt("sendAnalyticsScreen");
                    }

                    break;
                case CHATS:
                    MyApplication.getInstance().reportNewScreenToAnalytics("Friends -> Chats");
                    break;
                case REQUEST:
                    MyApplication.getInstance().reportNewScreenToAnalytics("Friends -> Requests");
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("MyRequestsInternalFragment") != null
                            && getActivity().getSupportFragmentManager().findFragmentByTag("MyRequestsInternalFragment").getView()!= null
                            && getActivity().getSupportFragmentManager().findFragmentByTag("MyRequestsInternalFragment").getView().isShown()) {
                        final MyRequestsInternalFragment myRequestsInternalFragment = (MyRequestsInternalFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MyRequestsInternalFragment");
                        myRequestsInternalFragment.fetchFriendRequestsIfNeeded("sendAnalyticsScreen");
                    }
                    break;
            }
        }
    }

    /**
     * The badge counts unread chats only while the user is on another tab. With 3 unread chats,
     * the friends tab shows "3", and switching to chats hides the badge.
     */
    public void showUnreadMessagesOnChatFragment() {
        int cant_messages;
        if (getStatusScreen() != null) {
            cant_messages = ChatManager.getInstance().getUnreadChat();
            switch (getStatusScreen()) {
                case FRIENDS:
                case REQUEST:
                    setInnerTxtUnreadMessages(cant_messages);
                    break;
                case CHATS:
                    setInnerTxtUnreadMessages(0);
                    break;
            }
        }
    }

    /**
     * A count of zero or less makes the badge INVISIBLE, so it keeps its layout space. The null
     * check covers calls made before onCreateView has found the view.
     */
    public void setInnerTxtUnreadMessages(int unreadMessages) {
        if (internalTxtUnreadMessages != null) {
            if (unreadMessages > 0) {
                internalTxtUnreadMessages.setText(Integer.toString(unreadMessages));
                internalTxtUnreadMessages.setVisibility(View.VISIBLE);

            } else {
                internalTxtUnreadMessages.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // inflatting layout
        View mView = inflater.inflate(R.layout.fragment_friends_and_chat, container, false);

        // set objects
        mFriendsToggleButton = mView.findViewById(R.id.friendsToggleButton);
        mChatsToggleButton = mView.findViewById(R.id.chatsToggleButton);
        mRequestToggleButton = mView.findViewById(R.id.requestToggleButton);
        internalTxtUnreadMessages = mView.findViewById(R.id.inner_unread_messages);

        // set listeners
        mFriendsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle for this button
                replaceActiveToggleButton(view);

                // start fragment
                if (getActivity().getSupportFragmentManager().findFragmentByTag("FriendsListInternalFragment") == null) {
                    // Reuses the instance already registered under this tag so its state survives
                    // switching tabs, and creates a new one only if none exists.
                    changefragment(new FriendsListInternalFragment(), "FriendsListInternalFragment");
                } else {
                    changefragment(getActivity().getSupportFragmentManager().findFragmentByTag("FriendsListInternalFragment"), "FriendsListInternalFragment");

                }
                // The status must be set before the analytics and badge calls, because both of
                // them branch on it.
                setStatusScreen(StatusScreen.FRIENDS);
                sendAnalyticsScreen();
                showUnreadMessagesOnChatFragment();
            }
        });
        mChatsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle for this button
                replaceActiveToggleButton(view);

                // start fragment
                if (getActivity().getSupportFragmentManager().findFragmentByTag("PrivateChatsFragment") == null) {
                    changefragment(new PrivateChatsFragment(), "PrivateChatsFragment");
                } else {
                    changefragment(getActivity().getSupportFragmentManager().findFragmentByTag("PrivateChatsFragment"), "PrivateChatsFragment");
                }
                setStatusScreen(StatusScreen.CHATS);
                sendAnalyticsScreen();
                showUnreadMessagesOnChatFragment();
            }
        });
        mRequestToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle for this button
                replaceActiveToggleButton(view);

                // start fragment
                if (getActivity().getSupportFragmentManager().findFragmentByTag("MyRequestsInternalFragment") == null) {
                    changefragment(new MyRequestsInternalFragment(), "MyRequestsInternalFragment");
                } else {
                    changefragment(getActivity().getSupportFragmentManager().findFragmentByTag("MyRequestsInternalFragment"), "MyRequestsInternalFragment");
                }
                setStatusScreen(StatusScreen.REQUEST);
                sendAnalyticsScreen();
                showUnreadMessagesOnChatFragment();
            }
        });


        // simulate click to generate highlight and fragment view
        perCommit = false;
        // perCommit is cleared first so no stale pending transaction is kept. The simulated click
        // then makes friends the starting tab and commits at once, since isVisible is still true.
        mFriendsToggleButton.performClick();

        return mView;
    }

    /**
     * This runs after onCreateView has already shown the friends tab, so a stored chat request
     * replaces it with the chat tab.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(moveTochat){
            moveToChatTabs();
            moveTochat = false;
        }
    }

    /**
     * Change view of this fragment to desired internal fragment.
     *
     * @param fragment The desired internal fragment.
     */
    public void changefragment(Fragment fragment, String TAG) {
        // The transaction is kept in a field so onResume can commit it if it cannot be committed
        // now.
        mFragmentTransaction = getFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.friends_content, fragment, TAG);

        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment HELLO MAN getActivity().isFinishing():" + getActivity().isFinishing());

        // perCommit stays true only while the fragment is paused. A second call during the pause
        // overwrites mFragmentTransaction, so onResume commits only the most recent switch.
        this.perCommit = true;
        if (this.isVisible) {
            // We can perform transaction immediately
            this.perCommit = false;
            Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment changefragment perCommit");
            mFragmentTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * Make activated a certain fragment button.
     *
     * @param v The active button.
     */
    private void replaceActiveToggleButton(View v) {
        // All three toggles are enabled first and then only the clicked one is disabled. The
        // disabled state marks the active tab and stops it from being clicked again.
        mFriendsToggleButton.setEnabled(true);
        mChatsToggleButton.setEnabled(true);
        mRequestToggleButton.setEnabled(true);
        v.setEnabled(false);
    }


    @Override
    public void onPause() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onPause ");
        // Cleared before super.onPause, so any changefragment call from here on is deferred until
        // onResume.
        this.isVisible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onResume ");

        super.onResume();
        // The deferred transaction is committed after super.onResume, and isVisible is set true
        // only afterwards. It uses commit, not commitAllowingStateLoss.
        if (this.perCommit) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment onResume perCommit");
            this.perCommit = false;
            mFragmentTransaction.commit();

        }
        this.isVisible = true;
    }

    /**
     * Getter method that returns the StatusScreen value that represents
     * the current screen in which the user is viewing.
     *
     * @return the StatusScreen value that represents the current screen
     * in which the user is viewing.
     */
    public StatusScreen getStatusScreen() {
        return statusScreen;
    }

    /**
     * Setter method that sets the StatusScreen value that represents
     * the current screen in which the user is viewing.
     *
     * @param statusScreen The StatusScreen value that represents
     *                     the current screen in which the user is viewing.
     */
    public void setStatusScreen(StatusScreen statusScreen) {
        this.statusScreen = statusScreen;
    }

}
