/*
 * Drives the logged-in app through the video roulette under Robolectric against a backend started
 * once per class, with Peer objects acting as the users on the other end. openTab and swipe act on
 * the main screen, and settle lets its pagers finish moving. pairWith and meet run a peer's side
 * of a pairing and then wait until the app shows that peer, and inCallWithBob chains these into a
 * live call. Each test stores its driver and activity in fields so that the @After method can move
 * the app off the roulette before the next test logs in.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.LoginActivity;
import com.minenor.activities.RouletteFiltersActivity;
import com.minenor.managers.RequestManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 8 to 10: the video roulette (RouletteCallJobsTest: the in-call actions), a moderator's ban, its filters. */
@RunWith(RobolectricTestRunner.class)
public class RouletteJobsTest {

    /**
     * Each test assigns this; leaveRoulette uses it after the test to run the app's clock.
     */
    private AppDriver driver;
    /**
     * Stays null for a test that never logs in, and leaveRoulette then skips its cleanup.
     */
    private LoggedInActivity main;

    @BeforeClass
    public static void backend() throws Exception {
        // Set before Backend.start so it is in place when the backend starts;
        // moderatorBansTheOpponent signs in with this same e-mail.
        System.setProperty("backend.moderators", "moderator@example.com");
        Backend.start();
    }

    /**
     * The app's singletons outlive a test here (on a phone the app's exit ends the process): the user leaves the
     * roulette, so that it is idle, its camera closed and its pairing socket gone when the next test logs in.
     */
    @After
    public void leaveRoulette() {
        if (main != null) {
            // Tab 0 takes the user off the roulette, which is tab 2, and the 3000 ms run gives the
            // roulette time to wind down.
            openTab(driver, main, 0);
            driver.run(3000);
        }
    }

    static void openTab(AppDriver driver, LoggedInActivity main, int tab) {
        // The tab layout's first child holds one view per tab, so clicking its child at index tab
        // is the user's tap on that tab.
        TabLayout tabs = main.findViewById(R.id.main_three_tablayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        settle(driver, main);
    }

    /** Lets the pagers' scrolling end: it moves on when the screen is drawn, which Robolectric does not do by itself. */
    static void settle(AppDriver driver, LoggedInActivity main) {
        // The first run lets the scroll begin; drawing the whole decor view into a window-sized
        // bitmap gives the pager the draw pass it waits on, and the last 100 ms handle what that
        // pass posts.
        driver.run(800);
        View root = main.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        driver.run(100);
    }

    /** A finger drawn right to left across the roulette's pager, as the swipe to the next user. */
    static void swipe(AppDriver driver, LoggedInActivity main) {
        View pager = main.findViewById(R.id.viewpager_call_activity);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The gesture runs at half the pager's height, from 90% to 10% of its width; for a pager
        // at x 0 and 1000 px wide, it starts at 900 and ends at 100.
        float y = at[1] + pager.getHeight() / 2f, x0 = at[0] + pager.getWidth() * 0.9f, x1 = at[0] + pager.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        View root = main.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // There are ten moves 10 ms apart, each i tenths of the way: at i = 5 the finger is at 900
        // + (100 − 900) · 5 / 10 = 500, at t + 50.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        // The lift comes at x1, 10 ms after the last move, so the whole drag takes 110 ms.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
        settle(driver, main);
    }

    static String shown(LoggedInActivity main, int id) {
        TextView view = main.findViewById(id);
        // Returns null when the view is missing or not on screen, which includes a hidden
        // ancestor; callers compare with equals, so null never matches a name.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }

    /** The peer's side of a pairing with the app: joins the chat room and takes or makes the call. */
    static JSONObject pairWith(Peer peer) throws Exception {
        // Waits up to 30 s for the record of the user the peer was paired with, which is the app's
        // user.
        JSONObject app = peer.awaitOpponent(30000);
        assertNotNull(peer.name + " paired", app);
        peer.joinChatRoom(app.getString("uuid"), app.getString("name"));
        // Exactly one side dials. If the app is first in the room, the peer calls its qb_id;
        // otherwise the peer waits for the app's call signal and accepts it.
        if (app.getBoolean("is_first_in_room")) {
            peer.callUser(app.getInt("qb_id"));
        } else {
            JSONObject call = peer.awaitSignal("call", 30000);
            assertNotNull("the app calls " + peer.name, call);
            peer.signal("accept", call);
        }
        return app;
    }

    /** The peer, waiting on the roulette, and the app, pairing too, are then in a call; the app as the peer sees it. */
    static JSONObject meet(AppDriver driver, LoggedInActivity main, Peer peer) throws Exception {
        JSONObject app = pairWith(peer);
        // The pairing counts only once the app's conversation screen shows this peer's name.
        assertTrue(driver.runUntil(() -> peer.name.equals(shown(main, R.id.opponent_name_textview_in_conversation_fragment)), 30000));
        return app;
    }

    /** Bob, a new peer, waits on the roulette and the app, on its roulette tab, is paired and in a call with him. */
    static Peer inCallWithBob(AppDriver driver, LoggedInActivity main) throws Exception {
        // The peer logs in before the app reaches the roulette, but starts pairing only after the
        // app's swipe.
        Peer bob = Peer.register("Bob Martin", "male").drive(driver);
        bob.qbLogin();
        openTab(driver, main, 2);
        swipe(driver, main);
        bob.startPairing();
        meet(driver, main, bob);
        return bob;
    }

    static View inDialog(int id) {
        // Only the most recent dialog is checked. The result is null while none is showing, so
        // callers can poll with != null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
    }

    @Test
    public void pairedWithAnotherUserAndSwipeToNext() throws Exception {
        driver = new AppDriver();
        main = TestDevice.logIn(driver, "Ana Lopez", "female");
        Peer bob = Peer.register("Bob Martin", "male").drive(driver);
        bob.qbLogin();
        openTab(driver, main, 2);
        swipe(driver, main);
        bob.startPairing();
        JSONObject ana = meet(driver, main, bob);
        // Both sides are checked: the app shows the peer's location, and the peer receives the app
        // user's name and location.
        assertEquals("Spain", shown(main, R.id.opponent_location_textview_in_conversation_fragment));
        assertEquals("Ana Lopez", ana.getString("name"));
        assertEquals("Spain", ana.getString("location"));

        Peer carl = Peer.register("Carl Diaz", "male").drive(driver);
        carl.qbLogin();
        // The second peer is already waiting before the app swipes on, so the swipe can pair with
        // it.
        carl.startPairing();
        swipe(driver, main);
        // The swipe must end the current call: the first peer gets a hangup within 10 s.
        assertNotNull("the swipe hangs up", bob.awaitSignal("hangup", 10000));
        meet(driver, main, carl);
        bob.close();
        carl.close();
    }

    /** The screen is made anew with the roulette chat open (a configuration change): the chat comes back and takes messages. */
    @Test
    public void rouletteChatSurvivesTheScreenMadeAnew() throws Exception {
        driver = new AppDriver();
        main = TestDevice.logIn(driver, "Olga Ros", "female");
        Peer bob = inCallWithBob(driver, main);
        main.findViewById(R.id.tuto_chat_button).performClick();
        driver.run(500);
        // Recreating replaces the activity, so main is taken again from driver.top(); otherwise
        // the lookups below and leaveRoulette would use the destroyed one.
        main.recreate();
        driver.run(2000);
        main = (LoggedInActivity) driver.top();
        // The chat is a framework DialogFragment tagged "Chat". It is looked up in the new
        // activity, so this is the dialog restored after the recreation.
        Dialog chat = ((DialogFragment) main.getFragmentManager().findFragmentByTag("Chat")).getDialog();
        ((EditText) chat.findViewById(R.id.etMensaje)).setText("Sigo aqui");
        chat.findViewById(R.id.bSend).performClick();
        RecyclerView messages = chat.findViewById(R.id.chat_recycler);
        // Exactly one row is expected: the message just sent.
        assertTrue(driver.runUntil(() -> messages.getChildCount() == 1, 5000));
        assertEquals("Sigo aqui", ((TextView) messages.getChildAt(0).findViewById(R.id.textViewBodyMessage_1)).getText().toString());
        bob.close();
    }

    @Test
    public void lockedUserIsToldOnTheRoulette() throws Exception {
        driver = new AppDriver();
        main = TestDevice.logIn(driver, "Ines Gil", "female");
        // The user's server id; each report below is filed against it.
        String me = main.getLoggedUserMongoID();
        // Three distinct users each file a report against this user before the roulette opens;
        // each is closed at once and never pairs.
        for (String name : new String[]{"Pablo Uno", "Pedro Dos", "Pepe Tres"}) {
            Peer p = Peer.register(name, "male");
            assertTrue(p.call("POST", Peer.BE + "users-auth/" + p.id + "/report/" + me + "/2").getBoolean("success"));
            p.close();
        }
        openTab(driver, main, 2);
        swipe(driver, main);
        // Keeps the text before the first colon, or the whole string if it has none, so startsWith
        // matches whatever the app puts after it.
        String banned = main.getString(R.string.you_are_temporarily_banned).split(":")[0];
        // String.valueOf turns a null from shown into "null", so the check stays false, rather
        // than throwing, until the text is on screen.
        assertTrue(driver.runUntil(() -> String.valueOf(shown(main, R.id.textview_debajo_chupeta)).startsWith(banned), 20000));
    }

    @Test
    public void rouletteFiltersAreSavedOnTheServer() throws Exception {
        driver = new AppDriver();
        main = TestDevice.logIn(driver, "Lia Mora", "female");
        // A Peer built from the app user's id and session token lets the test query the server as
        // that user.
        Peer me = Peer.of(main.getLoggedUserMongoID(), RequestManager.getInstance().getSessionToken());
        openTab(driver, main, 3);
        main.findViewById(R.id.rouletteFilters).performClick();
        RouletteFiltersActivity filters = driver.waitFor(RouletteFiltersActivity.class, 10000);
        // The toast asserted below asks for at least one continent, so these five start checked
        // and each click clears one.
        for (int id : new int[]{R.id.checkBoxAfrica, R.id.checkBoxAmerica, R.id.checkBoxAsia, R.id.checkBoxEurope, R.id.checkBoxOceania}) {
            filters.findViewById(id).performClick();
        }
        filters.findViewById(R.id.buttonPanelOpcionesGuardar).performClick();
        assertEquals(filters.getString(R.string.select_at_least_one_continent), ShadowToast.getTextOfLatestToast());
        // Only Europe and America are checked again. The saved value reads "America,Europe", not
        // in click order.
        filters.findViewById(R.id.checkBoxEurope).performClick();
        filters.findViewById(R.id.checkBoxAmerica).performClick();
        filters.findViewById(R.id.buttonPanelOpcionesGuardar).performClick();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 10000));
        // The answer carries the stored user record; here it only serves to read the saved
        // regions.
        JSONObject user = me.call("POST", Peer.BE + "users-auth/updatePushOrQbId", "user_id", me.id).getJSONObject("user");
        assertEquals("America,Europe", user.getString("desiredRegions"));
    }

    /** A moderator (the backend's MODERATORS names this e-mail) bans the user they are in a call with. */
    @Test
    public void moderatorBansTheOpponent() throws Exception {
        // The account file has to exist and signin.account has to point to it before the app
        // launches; deleteOnExit removes the file when the JVM ends.
        TestDevice.prepare();
        File account = File.createTempFile("moderator", ".properties");
        account.deleteOnExit();
        Files.write(account.toPath(), ("id=19000000001\nname=Mona Mod\nfirst_name=Mona\nlast_name=Mod\ngender=female\n"
                + "email=moderator@example.com\nbirthday=01/02/1990\nphone=+34600000001\npicture=\n").getBytes("UTF-8"));
        System.setProperty("signin.account", account.getPath());
        driver = new AppDriver();
        driver.launch();
        // The login screen is driven by hand here, so sign-in uses the account file written above.
        driver.waitFor(LoginActivity.class, 30000).findViewById(R.id.facebook_login_button_in_main_login_fragment).performClick();
        main = driver.waitFor(LoggedInActivity.class, 60000);
        Peer bob = inCallWithBob(driver, main);
        // The test requires the ban button to be on screen during the call before it taps it.
        assertTrue("a moderator's ban buttons", main.findViewById(R.id.ban_user_in_conversation_0).isShown());
        main.findViewById(R.id.ban_user_in_conversation_0).performClick();
        // The ban must reach the peer twice: as a DEVICE_BANNED_TEMP push and as a hangup of the
        // call.
        assertNotNull("the banned user's phone is told", bob.awaitPush("DEVICE_BANNED_TEMP", 10000));
        assertNotNull("the ban ends the call", bob.awaitSignal("hangup", 10000));
        bob.close();
    }
}
