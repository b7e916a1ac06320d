/*
 * Drives friends, friend requests, private chats and blocking. Peer objects change server state
 * directly, the app is then awaited with runUntil, and the server is checked again afterwards.
 * friendsTab brings one of tab 0's lists forward, and row finds a shown row by its name. menu,
 * confirm, longPress and pullAndScroll act as a user would. chatFromMosaic and message use
 * MosaicJobsTest to open a chat from a profile and to catch the push a peer receives.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.BlockedUsersActivity;
import com.minenor.activities.ChatActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.UserDescriptionActivity;
import com.minenor.managers.RequestManager;
import com.minenor.util.PreferencesHelper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Jobs 13 to 16 and 21: friends, friend requests, private chats, the chat screen and blocked users. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /** Tab 0 with one of its lists (friends, chats, requests) in front. */
    static RecyclerView friendsTab(AppDriver driver, LoggedInActivity main, int toggle, int list) {
        ((TabLayout) main.findViewById(R.id.main_three_tablayout)).getTabAt(0).select();
        // Each toggle needs 300 ms before its list is looked up; the returned list is null if the
        // id is not found.
        driver.run(300);
        main.findViewById(toggle).performClick();
        driver.run(300);
        return main.findViewById(list);
    }

    /** The shown row of a list whose text view nameId reads name, or null. */
    static View row(RecyclerView list, int nameId, String name) {
        // Only rows currently laid out as children are searched, not every adapter item; a null
        // list just gives null. contentEquals compares the text's characters, whatever type the
        // label holds.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(nameId);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the chat menu item if the menu shows it; tells whether it did. */
    static boolean menu(AppDriver driver, ChatActivity chat, int item) {
        driver.run(300);
        Menu menu = ((Toolbar) chat.findViewById(R.id.include)).getMenu();
        // The && stops a hidden item from being performed, so the result is false for it;
        // otherwise the result is whether the menu handled the item.
        return menu.findItem(item).isVisible() && menu.performIdentifierAction(item, 0);
    }

    /** The user keeps a finger on the view past the long-press time, then lifts it. */
    static void longPress(AppDriver driver, View view) {
        long t = SystemClock.uptimeMillis();
        // The press is at (5, 5) inside the view. Running past the long-press timeout lets it fire
        // before the up event, which keeps the same down time.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        driver.run(ViewConfiguration.getLongPressTimeout() + 500);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The user pulls the list down to refresh it and scrolls on before the new page is in. */
    static void pullAndScroll(RecyclerView list) throws Exception {
        // The list's parent must be the SwipeRefreshLayout. setRefreshing(true) shows the spinner
        // but does not call the listener, so the private listener is read by reflection and called
        // directly.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Scrolls 3000 px down while the reload is still running.
        list.scrollBy(0, 3000);
    }

    static void confirm(AppDriver driver) {
        // button1 is the positive button of the latest AlertDialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        driver.run(300);
    }

    static ChatActivity chatFromMosaic(AppDriver driver, LoggedInActivity main, String name) {
        // The profile is opened from the mosaic, and its chat icon opens the private chat.
        UserDescriptionActivity profile = MosaicJobsTest.openProfile(driver, main, name);
        profile.findViewById(R.id.chatWithUserImageView).performClick();
        return driver.waitFor(ChatActivity.class, 5000);
    }

    static void send(AppDriver driver, ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_mensaje)).setText(text);
        chat.findViewById(R.id.send_message_button_in_private_chat).performClick();
        driver.run(300);
    }

    static JSONObject message(AppDriver driver, Peer peer) {
        // The one-element array lets the lambda hand back the push, since captured locals must be
        // effectively final; it stays null if no MESSAGE_SENT push comes within 15 s.
        JSONObject[] push = new JSONObject[1];
        driver.runUntil(() -> (push[0] = MosaicJobsTest.awaitPush(peer, "MESSAGE_SENT")) != null, 15000);
        return push[0];
    }

    @Test
    public void requestAcceptedMakesFriendsAndChatMenuEndsIt() throws Exception {
        Peer ana = Peer.register("Ana Amiga", "female");
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Dani Device", "male");
        String me = PreferencesHelper.readString(main, "_id", "");
        // The peer asks to befriend the app's user, which puts a request in the app's requests
        // list.
        ana.call("GET", Peer.BE + "ajax-auth/addToFriends/" + ana.id + "/" + me);

        RecyclerView requests = friendsTab(driver, main, R.id.requestToggleButton, R.id.recycler_friends_request_list);
        assertTrue(driver.runUntil(() -> row(requests, R.id.textview_user_name_in_item, "Ana Amiga") != null, 15000));
        row(requests, R.id.textview_user_name_in_item, "Ana Amiga").findViewById(R.id.accept_button_in_item).performClick();
        // Accepting must show on the server: the peer's friends list contains the app user's id.
        assertTrue(driver.runUntil(() -> MosaicJobsTest.get(ana, "users-auth/" + ana.id + "/friends/0").contains(me), 10000));

        RecyclerView friends = friendsTab(driver, main, R.id.friendsToggleButton, R.id.recycler_friends_list_fragment);
        assertTrue(driver.runUntil(() -> row(friends, R.id.textview_user_name_in_item, "Ana Amiga") != null, 15000));
        row(friends, R.id.textview_user_name_in_item, "Ana Amiga").performClick();
        ChatActivity chat = driver.waitFor(ChatActivity.class, 5000);
        assertNotNull(chat);

        // The delete_friend item must be visible, because they are now friends. After confirming,
        // the chat finishes and the friendship is gone from the server.
        assertTrue(menu(driver, chat, R.id.delete_friend));
        confirm(driver);
        assertTrue(driver.runUntil(chat::isFinishing, 10000));
        assertFalse(MosaicJobsTest.get(ana, "users-auth/" + ana.id + "/friends/0").contains(me));
    }

    @Test
    public void privateChatSendsStoresListsAndResends() throws Exception {
        // Made with MosaicJobsTest.near so that chatFromMosaic can find the name in the mosaic.
        Peer bea = MosaicJobsTest.near("Bea Buzon", "1995-05-20", "40.4168");
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Eva Emisora", "female");
        String me = PreferencesHelper.readString(main, "_id", "");
        ChatActivity chat = chatFromMosaic(driver, main, "Bea Buzon");
        send(driver, chat, "Hola Bea");
        JSONObject got = message(driver, bea);
        // The peer's push carries the text and the app user's id, and the bubble is shown in the
        // chat.
        assertEquals("Hola Bea", got.optString("message_body"));
        assertEquals(me, got.optString("sender_id"));
        RecyclerView bubbles = chat.findViewById(R.id.lista_chatcontacto);
        assertNotNull(row(bubbles, R.id.textViewBodyMessage_1, "Hola Bea"));

        // the server refuses a message while the receiver blocks the sender: it waits to be sent again
        bea.call("POST", Peer.BE + "users-auth/" + bea.id + "/blocked/" + me);
        driver.run(1000); // the chat keeps one message per second
        send(driver, chat, "Sigues ahi?");
        // The refused message has to land in the "not_sended_messages" set in preferences; the
        // null check covers an empty store.
        assertTrue(driver.runUntil(() -> {
            Set<String> unsent = PreferencesHelper.getStringArray(chat, "not_sended_messages");
            return unsent != null && unsent.toString().contains("Sigues ahi?");
        }, 10000));
        // The block is lifted before the chat is reopened, so the resend can succeed.
        bea.call("DELETE", Peer.BE + "users-auth/" + bea.id + "/blocked/" + me);
        chat.onBackPressed();
        // Back twice, chat to profile to main, is the path chatFromMosaic came in by.
        driver.waitFor(UserDescriptionActivity.class, 5000).onBackPressed();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 5000));

        RecyclerView chats = friendsTab(driver, main, R.id.chatsToggleButton, R.id.recycler_friend_chats_list_fragment);
        assertTrue(driver.runUntil(() -> row(chats, R.id.username_text, "Bea Buzon") != null, 5000));
        View conversation = row(chats, R.id.username_text, "Bea Buzon");
        // The conversation row shows the unsent message as the last one.
        assertEquals("Sigues ahi?", ((TextView) conversation.findViewById(R.id.last_msj)).getText().toString());

        // opening the chat again sends what was not sent
        conversation.performClick();
        ChatActivity again = driver.waitFor(ChatActivity.class, 5000);
        assertEquals("Sigues ahi?", message(driver, bea).optString("message_body"));
        // Two items: the first message and the one just resent.
        assertEquals(2, again.listAdapter.getItemCount());
        again.onBackPressed();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 5000));

        assertTrue(driver.runUntil(() -> row(chats, R.id.username_text, "Bea Buzon") != null, 5000));
        // a long press offers to delete the conversation and opens nothing
        longPress(driver, row(chats, R.id.username_text, "Bea Buzon"));
        // Within 3 s no ChatActivity may open; the long press only offers deletion.
        assertFalse(driver.runUntil(() -> driver.top() instanceof ChatActivity, 3000));
        confirm(driver);
        // After deleting, the chats list has no items.
        assertEquals(0, chats.getAdapter().getItemCount());
    }

    @Test
    public void requestsAndFriendsScrolledWhileTheyRefresh() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Gala Grande", "female");
        String me = PreferencesHelper.readString(main, "_id", "");
        // more requests than the screen shows
        List<Peer> others = new ArrayList<>();
        // Twelve peers each send a request to the app's user.
        for (int i = 0; i < 12; i++) {
            Peer other = Peer.register("Amigo " + i, "male");
            other.call("GET", Peer.BE + "ajax-auth/addToFriends/" + other.id + "/" + me);
            others.add(other);
        }
        RecyclerView requests = friendsTab(driver, main, R.id.requestToggleButton, R.id.recycler_friends_request_list);
        // All twelve are loaded and at least one row is laid out, so the list can scroll.
        assertTrue(driver.runUntil(() -> requests.getAdapter().getItemCount() == 12 && requests.getChildCount() > 0, 15000));
        pullAndScroll(requests);
        // After refreshing while scrolled, the count must be twelve again: nothing lost and
        // nothing added twice.
        assertTrue(driver.runUntil(() -> requests.getAdapter().getItemCount() == 12, 15000));

        // The app's user sends the reverse request to each of the twelve; the friends list then
        // expects all twelve.
        Peer device = Peer.of(me, RequestManager.getInstance().getSessionToken());
        for (Peer other : others) {
            device.call("GET", Peer.BE + "ajax-auth/addToFriends/" + me + "/" + other.id);
        }
        RecyclerView friends = friendsTab(driver, main, R.id.friendsToggleButton, R.id.recycler_friends_list_fragment);
        assertTrue(driver.runUntil(() -> friends.getAdapter().getItemCount() == 12 && friends.getChildCount() > 0, 15000));
        pullAndScroll(friends);
        assertTrue(driver.runUntil(() -> friends.getAdapter().getItemCount() == 12, 15000));
    }

    @Test
    public void chatMenuBefriendsAndBlocksThenSettingsUnblocks() throws Exception {
        Peer carl = MosaicJobsTest.near("Carl Cerrado", "1995-05-20", "40.4168");
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Fran Firme", "male");
        String me = PreferencesHelper.readString(main, "_id", "");
        // The endpoint a peer uses to load its own mosaic, called as the peer with its _id.
        String carlsMosaic = "users-auth/getUsersByRegion";
        ChatActivity chat = chatFromMosaic(driver, main, "Carl Cerrado");

        // add_friend must put the app user's id in the peer's incoming requests. block_friend must
        // close the chat and drop the app user from the peer's mosaic.
        assertTrue(menu(driver, chat, R.id.add_friend));
        assertTrue(driver.runUntil(() -> MosaicJobsTest.get(carl, "users-auth/" + carl.id + "/friends/request/to/0").contains(me), 10000));
        assertTrue(menu(driver, chat, R.id.block_friend));
        assertTrue(driver.runUntil(chat::isFinishing, 10000));
        assertFalse(carl.call("POST", Peer.BE + carlsMosaic, "_id", carl.id).toString().contains(me));
        driver.waitFor(UserDescriptionActivity.class, 5000).onBackPressed();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 5000));

        // the blocked user leaves the mosaic
        RecyclerView grid = MosaicJobsTest.mosaic(driver, main);
        // The mosaic is pulled to refresh. The wait needs the blocked peer gone and at least one
        // item, so an empty list does not pass.
        MosaicJobsTest.pull(driver, (SwipeRefreshLayout) grid.getParent());
        assertTrue(driver.runUntil(() -> MosaicJobsTest.cell(grid, "Carl Cerrado") == null && grid.getAdapter().getItemCount() > 0, 10000));

        ((TabLayout) main.findViewById(R.id.main_three_tablayout)).getTabAt(3).select();
        driver.run(300);
        // Settings, then blocked users: deleting the peer's row and confirming must empty the list
        // and bring the app user back into the peer's mosaic.
        main.findViewById(R.id.blockedUsersLayout).performClick();
        BlockedUsersActivity blocked = driver.waitFor(BlockedUsersActivity.class, 5000);
        RecyclerView list = blocked.findViewById(R.id.recycler_blocked_list);
        assertTrue(driver.runUntil(() -> row(list, R.id.textview_user_name_in_item, "Carl Cerrado") != null, 10000));
        row(list, R.id.textview_user_name_in_item, "Carl Cerrado").findViewById(R.id.deleteButton).performClick();
        confirm(driver);
        assertTrue(driver.runUntil(() -> list.getAdapter().getItemCount() == 0, 10000));
        assertTrue(carl.call("POST", Peer.BE + carlsMosaic, "_id", carl.id).toString().contains(me));
    }
}
