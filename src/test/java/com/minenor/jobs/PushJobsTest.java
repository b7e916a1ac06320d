/*
 * Checks what incoming pushes do in the running app: messages reaching an open chat, the chats
 * list and a notification; a notification for two chats opening the chats list; a single log-out
 * from a screen over the main one; a login on a second device closing this session; and a ban
 * showing its countdown. Each test gets a prepared device, logs in through TestDevice and has Peer
 * users act on the backend, then pumps the driver until the UI reflects the push. Helpers from
 * CallsJobsTest supply a friend and open a chat; send posts a direct message as a peer, visit
 * opens and backs out of a screen, and text reads a visible TextView.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.BannedUserActivity;
import com.minenor.activities.BlockedUsersActivity;
import com.minenor.activities.ChatActivity;
import com.minenor.activities.DuplicateSessionClosedActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.LoginActivity;
import com.minenor.activities.RouletteFiltersActivity;
import com.minenor.activities.SplashActivity;
import com.minenor.util.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Jobs 16 (receiving), 26, 28 and 33: what pushes do in the app. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Posting here with the logged-in user's provider id and a new device id makes the backend see
     * a second device.
     */
    private static final String ACCESS_AUTH = "https://api.candyapp.example/service/access-auth/";

    @BeforeClass
    public static void backend() throws Exception {
        // Set before the start so the started backend can read it; aBanShowsItsCountdown logs in
        // with this provider id to issue the ban.
        System.setProperty("backend.moderators", "moderator-1");
        Backend.start();
    }

    @Before
    public void device() {
        // Runs before each test, so every test starts from a prepared device.
        TestDevice.prepare();
    }

    @Test
    public void aMessageShowsInTheOpenChatInTheChatsListAndAsANotification() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Elena Gil", "female");
        Peer friend = CallsJobsTest.friendOf(driver, main);
        ChatActivity chat = CallsJobsTest.openChat(driver, main, friend);

        send(friend, main, "Hola Elena");
        assertTrue(driver.runUntil(() -> driver.texts().contains("Hola Elena"), 20000));

        // back in the chats list: the conversation with one unread message
        chat.findViewById(R.id.back_button_in_private_chat).performClick();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 10000));
        main.findViewById(R.id.chatsToggleButton).performClick();
        send(friend, main, "Vienes?");
        // A one-element array lets the lambda keep the list it finds, since a lambda may only
        // capture effectively final locals.
        RecyclerView[] chats = new RecyclerView[1];
        // Needs exactly one row whose last message is the new one and whose unread badge reads
        // "1"; text returns null for a hidden badge, so a hidden badge fails the wait.
        assertTrue(driver.runUntil(() -> (chats[0] = main.findViewById(R.id.recycler_friend_chats_list_fragment)) != null
                && chats[0].getChildCount() == 1
                && "Vienes?".equals(text(chats[0].getChildAt(0), R.id.last_msj))
                && "1".equals(text(chats[0].getChildAt(0), R.id.hotlist_hoty)), 20000));

        // the app closed: a notification, which opens the chat (messages are kept by their time in whole
        // seconds, so the next one comes a second later)
        driver.closeAll();
        driver.run(1100);
        send(friend, main, "Te llamo luego");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's chat notification is looked up by id 69.
        assertTrue(driver.runUntil(() -> shadowOf(notifications).getNotification(69) != null, 20000));
        Notification shown = shadowOf(notifications).getNotification(69);
        // The newest message comes first, each line prefixed with the sender's display name; the
        // message sent while the list was open is still listed because it was not read.
        assertEquals("Bea Amiga: Te llamo luego\nBea Amiga: Vienes?",
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Starting the notification's saved intent stands in for tapping it; the chat it opens
        // must be with the friend.
        driver.start(shadowOf(shown.contentIntent).getSavedIntent(), null);
        ChatActivity opened = driver.waitFor(ChatActivity.class, 30000);
        assertEquals(friend.id, opened.chatOpponentMongoID);
        assertTrue(driver.runUntil(() -> driver.texts().contains("Te llamo luego"), 20000));
        friend.close();
    }

    @Test
    public void messagesFromTwoChatsOpenTheChatsListOnlyOnce() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Hugo Leon", "male");
        CallsJobsTest.appUser(driver, main);
        Peer ana = Peer.register("Ana Uno", "female");
        Peer bruno = Peer.register("Bruno Dos", "male");
        // The app is closed before the messages arrive, so they become notifications.
        driver.closeAll();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        send(ana, main, "Hola");
        assertTrue(driver.runUntil(() -> shadowOf(notifications).getNotification(69) != null, 20000));
        send(bruno, main, "Buenas");
        // Both chats share notification 69; the second message updates it rather than adding
        // another.
        assertTrue(driver.runUntil(() -> shadowOf(notifications).getNotification(69).extras
                .getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Buenas"), 20000));

        // the notification of two chats opens the chats list
        driver.start(shadowOf(shadowOf(notifications).getNotification(69).contentIntent).getSavedIntent(), null);
        LoggedInActivity opened = driver.waitFor(LoggedInActivity.class, 30000);
        TabLayout tabs = opened.findViewById(R.id.main_three_tablayout);
        // With two chats in the notification, the tap lands on the main screen with the chats tab,
        // index 0, selected.
        assertTrue(driver.runUntil(() -> tabs.getSelectedTabPosition() == 0, 10000));
        // the user goes on to the settings and a screen of them: back from it, the settings stay in front
        tabs.getTabAt(3).select();
        visit(driver, opened, R.id.blockedUsersLayout, BlockedUsersActivity.class);
        // After coming back from the blocked-users screen, tab 3 must stay selected rather than
        // falling back to the tab the notification asked for.
        assertEquals(3, tabs.getSelectedTabPosition());
    }

    @Test
    public void signingOutFromTheRouletteFiltersLogsOutOnce() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Ines Mora", "female");
        // a screen opened over the main screen and closed again
        visit(driver, main, R.id.rouletteFilters, RouletteFiltersActivity.class);
        main.findViewById(R.id.rouletteFilters).performClick();
        driver.waitFor(RouletteFiltersActivity.class, 5000).findViewById(R.id.action_log_out).performClick();
        // the log-out is handled once: one splash screen is started
        shadowOf(Looper.getMainLooper()).idle();
        int splashes = 0;
        // getNextStartedActivity removes each intent it returns, so the loop drains the list and
        // stops at null; exactly one splash start means the log-out ran once.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            splashes += SplashActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, splashes);
        driver.closeAll();
    }

    @Test
    public void loggingInOnASecondDeviceClosesTheSessionHere() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Fran Vidal", "male");
        CallsJobsTest.appUser(driver, main);

        // A new Peer logs in with this user's provider id and a random device id, as a second
        // phone would.
        new Peer().call("POST", ACCESS_AUTH, "provider_id", PreferencesHelper.readString(main, "provider_id", ""),
                "name", "Fran Vidal", "device_id", UUID.randomUUID().toString(), "device", "android");
        DuplicateSessionClosedActivity closed = driver.waitFor(DuplicateSessionClosedActivity.class, 20000);
        assertNotNull(closed);
        // The session has been cleared here: the stored user id is empty.
        assertEquals("", PreferencesHelper.readString(closed, "_id", ""));
        closed.findViewById(R.id.ok_button_in_duplicate_login_activity).performClick();
        assertNotNull(driver.waitFor(LoginActivity.class, 20000));
    }

    @Test
    public void aBanShowsItsCountdown() throws Exception {
        // a phone of its own: the ban also bans the device
        PreferencesHelper.writeString(RuntimeEnvironment.getApplication(), "device_id", UUID.randomUUID().toString());
        // The device id is written before logIn so the session is tied to that fresh id.
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Gonzalo Rey", "male");
        Peer me = CallsJobsTest.appUser(driver, main);

        Peer moderator = new Peer();
        JSONObject auth = moderator.call("POST", ACCESS_AUTH, "provider_id", "moderator-1", "name", "Mod",
                "device_id", UUID.randomUUID().toString(), "device", "android");
        // The token and id come from the login reply, so the ban call below authenticates as the
        // moderator.
        moderator.token = auth.getString("session_token");
        moderator.id = auth.getJSONObject("user").getString("_id");
        moderator.call("POST", Peer.BE + "users-auth/ban", "sender_id", moderator.id, "receiver_id", me.id, "reason", "0");

        BannedUserActivity banned = driver.waitFor(BannedUserActivity.class, 20000);
        assertNotNull(banned);
        TextView timer = banned.findViewById(R.id.short_timer_view);
        String before = timer.getText().toString();
        // The pattern accepts 23 or 24 hours, so just after the ban about a day is left.
        assertTrue(before, before.matches("2[34]:\\d\\d:\\d\\d"));
        driver.run(2000);
        // Two seconds later the text has changed, which shows the countdown ticks.
        assertNotEquals(before, timer.getText().toString());
        // The label below the timer repeats the timer's current text.
        assertEquals("You are temporarily banned. Time left: " + timer.getText(),
                text(banned.getWindow().getDecorView(), R.id.textview_debajo_chupeta));
    }

    /** Opens a screen from the settings tab and goes back from it to the main screen. */
    private static void visit(AppDriver driver, LoggedInActivity main, int item, Class<?> screen) {
        main.findViewById(item).performClick();
        // Waits on the top activity's type, then backs out of it; the main screen must come back
        // within 5 s.
        assertTrue(driver.runUntil(() -> screen.isInstance(driver.top()), 5000));
        driver.top().onBackPressed();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 5000));
    }

    private static void send(Peer friend, LoggedInActivity main, String text) throws Exception {
        // Posts as the peer to the app user's stored id, so the app receives it as an incoming
        // push.
        friend.call("POST", Peer.BE + "auth/directMessage", "sender_id", friend.id,
                "receiver_id", PreferencesHelper.readString(main, "_id", ""), "message_body", text);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Returns null for a missing or hidden view, so wait conditions fail instead of throwing.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
