package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.ChatActivity;
import com.minenor.activities.IncomingCallActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.fragments.BaseConversationFragment;
import com.minenor.managers.QBManager;
import com.minenor.managers.RequestManager;
import com.minenor.util.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 17 and 18: private video calls with a friend, placed from the chat and received by push. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Before
    public void device() {
        TestDevice.prepare();
    }

    @Test
    public void callingAFriendFromTheChatRingsThemAndTheirAnswerConnects() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Carla Ruiz", "female");
        Peer friend = friendOf(driver, main);
        friend.qbLogin();
        ChatActivity chat = openChat(driver, main, friend);
        chat.findViewById(R.id.video_call_button_in_chat).performClick();

        // the friend's phone rings with the caller; the app waits on the roulette tab for the answer
        JSONObject ring = friend.awaitPush("CALL_SEND", 20000);
        assertNotNull(ring);
        assertEquals(qbId(main), ring.getInt("sender_qb_id"));
        assertTrue(driver.runUntil(() -> driver.top() == main && main.getCurrentItem() == 2, 20000));
        assertTrue(QBManager.getInstance().isCurrentOpponentPrivate());

        // answering calls back: both are connected in the private conversation
        JSONObject session = friend.callUser(qbId(main));
        assertTrue(driver.runUntil(() -> conversation(main) != null && conversation(main).isVisible(), 20000));
        assertNotNull(friend.awaitSignal("accept", 5000));
        assertTrue(QBManager.getInstance().isCurrentOpponentPrivate());

        // the friend hangs up: the app goes back to the tab the call was made from
        friend.signal("hangup", session);
        assertTrue(driver.runUntil(() -> main.getCurrentItem() == 0 && conversation(main) == null, 20000));
        friend.close();
    }

    @Test
    public void cancellingOrRejectingEndsTheCallOnBothSides() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Diego Sanz", "male");
        Peer friend = friendOf(driver, main);
        String me = PreferencesHelper.readString(main, "_id", "");

        // the user cancels while the friend's phone rings: it stops ringing
        openChat(driver, main, friend).findViewById(R.id.video_call_button_in_chat).performClick();
        assertNotNull(friend.awaitPush("CALL_SEND", 20000));
        View cancel = main.findViewById(R.id.cancel_call_button_in_roulette);
        assertTrue(driver.runUntil(() -> main.getCurrentItem() == 2 && cancel.isShown(), 20000));
        cancel.performClick();
        assertNotNull(friend.awaitPush("CALL_END", 20000));
        assertTrue(driver.runUntil(() -> main.getCurrentItem() == 0, 10000));
        assertFalse(QBManager.getInstance().isCurrentOpponentPrivate());

        // the friend calls and the user rejects: the friend is told
        friend.call("POST", Peer.BE + "auth/directCall", "receiver_id", me, "notification_category", "CALL_SEND");
        assertTrue(driver.runUntil(main::isIncomingCallDialogShowing, 20000));
        main.getIncomingCallDialog().getView().findViewById(R.id.reject_call_button_in_dialog).performClick();
        assertNotNull(friend.awaitPush("CALL_END", 20000));

        // the friend calls and gives up: the app stops ringing
        friend.call("POST", Peer.BE + "auth/directCall", "receiver_id", me, "notification_category", "CALL_SEND");
        assertTrue(driver.runUntil(main::isIncomingCallDialogShowing, 20000));
        friend.call("POST", Peer.BE + "auth/directCall", "receiver_id", me, "notification_category", "CALL_END");
        assertTrue(driver.runUntil(() -> !main.isIncomingCallDialogShowing(), 10000)); // before its own 19 s timeout

        // the friend rejects the user's call: the app leaves the waiting screen
        openChat(driver, main, friend).findViewById(R.id.video_call_button_in_chat).performClick();
        JSONObject ring = friend.awaitPush("CALL_SEND", 20000);
        assertTrue(driver.runUntil(() -> main.getCurrentItem() == 2, 20000));
        friend.call("POST", Peer.BE + "auth/directCall", "receiver_qb_id", ring.getString("sender_qb_id"),
                "notification_category", "CALL_END");
        assertTrue(driver.runUntil(() -> main.getCurrentItem() == 0, 10000)); // before the 20 s dial-up timeout
        friend.close();
    }

    @Test
    public void aFriendsCallRingsTheAppAndAnsweringConnects() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Eva Moreno", "female");
        Peer friend = friendOf(driver, main);
        friend.qbLogin();
        String me = PreferencesHelper.readString(main, "_id", "");

        // in front, on the settings tab: a dialog rings; answering calls the friend back and, accepted, connects in private
        ((TabLayout) main.findViewById(R.id.main_three_tablayout)).getTabAt(3).select();
        driver.run(500);
        friend.call("POST", Peer.BE + "auth/directCall", "receiver_id", me, "notification_category", "CALL_SEND");
        assertTrue(driver.runUntil(main::isIncomingCallDialogShowing, 20000));
        main.getIncomingCallDialog().getView().findViewById(R.id.pick_up_call).performClick();
        JSONObject session = signal(driver, friend, "call");
        friend.signal("accept", session);
        assertTrue(driver.runUntil(() -> conversation(main) != null && conversation(main).isVisible(), 20000));
        assertTrue(QBManager.getInstance().isCurrentOpponentPrivate());
        // the friend hangs up: the app goes back to the tab the call was answered on
        friend.signal("hangup", session);
        assertTrue(driver.runUntil(() -> conversation(main) == null && main.getCurrentItem() == 3, 20000));

        // not in front: the incoming call screen rings; answering opens the call
        driver.home();
        friend.call("POST", Peer.BE + "auth/directCall", "receiver_id", me, "notification_category", "CALL_SEND");
        IncomingCallActivity ringing = driver.waitFor(IncomingCallActivity.class, 20000);
        assertNotNull(ringing);
        ringing.findViewById(R.id.pick_up_call).performClick();
        session = signal(driver, friend, "call");
        friend.signal("accept", session);
        assertTrue(driver.runUntil(() -> driver.top() == main && conversation(main) != null && conversation(main).isVisible(), 20000));
        friend.close();
    }

    /** A new user, befriended both ways with the app's user, online, whose pushes reach the app. */
    static Peer friendOf(AppDriver driver, LoggedInActivity main) throws Exception {
        Peer friend = Peer.register("Bea Amiga", "female");
        Peer me = appUser(driver, main);
        friend.call("GET", Peer.BE + "ajax-auth/addToFriends/" + friend.id + "/" + me.id);
        me.call("GET", Peer.BE + "ajax-auth/addToFriends/" + me.id + "/" + friend.id);
        return friend;
    }

    /** The app's user on the REST API, once the app has told the backend its push id (read back with its token). */
    static Peer appUser(AppDriver driver, LoggedInActivity main) {
        Peer me = new Peer();
        me.id = PreferencesHelper.readString(main, "_id", "");
        me.token = RequestManager.getInstance().getSessionToken();
        assertTrue(driver.runUntil(() -> {
            try {
                return !me.call("POST", Peer.BE + "users-auth/updatePushOrQbId", "user_id", me.id)
                        .getJSONObject("user").getString("id_push").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 30000));
        return me;
    }

    /** Keeps the app running until the peer gets a call signal of this type. */
    static JSONObject signal(AppDriver driver, Peer peer, String type) {
        JSONObject[] got = new JSONObject[1];
        driver.runUntil(() -> {
            try {
                return (got[0] = peer.awaitSignal(type, 1)) != null;
            } catch (InterruptedException e) {
                return false;
            }
        }, 20000);
        assertNotNull("no " + type + " signal", got[0]);
        return got[0];
    }

    /** The friends tab (shown anew, so it loads), then a tap on the friend: the chat with them. */
    static ChatActivity openChat(AppDriver driver, LoggedInActivity main, Peer friend) {
        ((TabLayout) main.findViewById(R.id.main_three_tablayout)).getTabAt(0).select();
        driver.run(500);
        main.findViewById(R.id.chatsToggleButton).performClick();
        driver.run(500);
        main.findViewById(R.id.friendsToggleButton).performClick();
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(driver.runUntil(() -> (list[0] = main.findViewById(R.id.recycler_friends_list_fragment)) != null
                && list[0].getChildCount() > 0, 20000));
        list[0].getChildAt(0).performClick();
        ChatActivity chat = driver.waitFor(ChatActivity.class, 20000);
        assertEquals(friend.id, chat.chatOpponentMongoID);
        return chat;
    }

    static int qbId(LoggedInActivity main) {
        return Integer.parseInt(PreferencesHelper.readString(main, "id_quickblox", "0"));
    }

    static BaseConversationFragment conversation(LoggedInActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("conversation_call_fragment");
        return f instanceof BaseConversationFragment && f.isAdded() ? (BaseConversationFragment) f : null;
    }
}
