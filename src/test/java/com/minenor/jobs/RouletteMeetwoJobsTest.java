/*
 * Runs roulette jobs under the MEETWO flavor, with DeviceApplication as the application, and
 * reuses RouletteJobsTest's helpers for tabs, swipes, dialogs and pairing. Its own logIn goes
 * through LoginActivityV2 and then pauses Robolectric's choreographer. user(me) reads the stored
 * user back from the server, so each test checks that taps in the app changed what the server
 * holds. The flavor property is set before the backend starts.
 */
package com.minenor.jobs;

import static com.minenor.jobs.RouletteJobsTest.inCallWithBob;
import static com.minenor.jobs.RouletteJobsTest.inDialog;
import static com.minenor.jobs.RouletteJobsTest.meet;
import static com.minenor.jobs.RouletteJobsTest.openTab;
import static com.minenor.jobs.RouletteJobsTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.DeviceApplication;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.LoggedInActivity;
import com.minenor.managers.RequestManager;
import com.minenor.v2.view.activities.LoginActivityV2;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10 where the MEETWO flavor differs: friends cost credits, and the roulette's header sets its filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class)
public class RouletteMeetwoJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Set before Backend.start so the flavor is in place when the backend starts.
        System.setProperty("flavor", "MEETWO");
        Backend.start();
    }

    /** MEETWO's start logs in on LoginActivityV2: the Facebook button there. */
    private static LoggedInActivity logIn(AppDriver driver, String name) throws Exception {
        // The device is prepared and the sign-in account written before the app launches, since
        // the login button uses that account.
        TestDevice.prepare();
        TestDevice.signInAccount(name, "female");
        driver.launch();
        driver.waitFor(LoginActivityV2.class, 30000).findViewById(R.id.login_v2_facebook_button).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        // MEETWO's waiting screen swaps two endless animations at each turn: with Robolectric's default (a frame runs
        // at once, moving the clock on) that never gives the looper back; from here frames come as time passes.
        ShadowChoreographer.setPaused(true);
        // The activity is returned only after frames are paused, so every caller of logIn works
        // with paused frames.
        return main;
    }

    /**
     * Asks the server for the stored user as that user, with user_id in the body; both tests read
     * their saved filters from the "user" object.
     */
    private static JSONObject user(Peer me) throws Exception {
        return me.call("POST", Peer.BE + "users-auth/updatePushOrQbId", "user_id", me.id).getJSONObject("user");
    }

    @Test
    public void headerDialogsSaveTheRouletteFilters() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Rita Vega");
        Peer me = Peer.of(main.getLoggedUserMongoID(), RequestManager.getInstance().getSessionToken());
        // Tab 2 is the roulette, whose header holds the gender and location buttons tapped below.
        openTab(driver, main, 2);
        main.findViewById(R.id.genreSettingsHeader).performClick();
        driver.run(500);
        inDialog(R.id.sex_btn_fem).performClick();
        // Picking a gender closes the dialog. The server is read only after it closes.
        assertTrue(driver.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("female", user(me).getString("desiredGender"));

        main.findViewById(R.id.ubicationSettingsHeader).performClick();
        driver.run(500);
        // Clearing Africa, Asia and Oceania leaves America and Europe, the value checked below;
        // this fits all five starting checked.
        for (int id : new int[]{R.id.checkBoxAfrica, R.id.checkBoxAsia, R.id.checkBoxOceania}) {
            inDialog(id).performClick();
        }
        inDialog(R.id.btn_send_continents).performClick();
        assertTrue(driver.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("America,Europe", user(me).getString("desiredRegions"));
    }

    @Test
    public void addFriendConsumesCreditsOrAsksToBuyMore() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Sara Paz");
        Peer me = Peer.of(main.getLoggedUserMongoID(), RequestManager.getInstance().getSessionToken());
        // a pack of 100 bought in the store, on top of a new user's 100
        me.call("POST", Peer.BE + "credits/topup", "userId", me.id, "creditsItem", "credit_1", "purchaseInfo",
                "{\"productId\":\"credit_1\",\"purchaseToken\":\"t-" + me.id + "\",\"purchaseState\":0}");
        Peer bob = inCallWithBob(driver, main);
        main.findViewById(R.id.tuto_friend_button).performClick();
        // The first add succeeds on credits, shown as the success toast.
        assertTrue(driver.runUntil(() -> main.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The 200 credits from the two packs, less the 50 left here, is 150, the same figure the
        // buy dialog shows below for the second add.
        assertEquals(50, me.call("POST", Peer.BE + "credits/check", "userId", me.id, "action", "add_friends").getInt("credits"));
        // The friend request must be on the server: the first peer's incoming requests list the
        // app user's id.
        assertTrue(bob.call("GET", Peer.BE + "users-auth/" + bob.id + "/friends/request/to/0").toString().contains(me.id));

        Peer carl = Peer.register("Carl Diaz", "male").drive(driver);
        carl.qbLogin();
        // The second peer is waiting before the swipe, so the swipe pairs the app with it.
        carl.startPairing();
        swipe(driver, main);
        meet(driver, main, carl);
        // The on-screen counter has to agree with the server's 50.
        assertEquals("50", ((TextView) main.findViewById(R.id.credits_count)).getText().toString());
        main.findViewById(R.id.tuto_friend_button).performClick();
        // With 50 credits left, the second tap opens a dialog instead of giving a success toast.
        assertTrue(driver.runUntil(() -> inDialog(R.id.how_much) != null, 10000));
        assertEquals("150", ((TextView) inDialog(R.id.how_much)).getText().toString());
        bob.close();
        carl.close();
    }
}
