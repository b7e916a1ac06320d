/*
 * Covers the settings tab and the jobs reached from it: exiting, sign-out, profile deletion,
 * rating, the install referrer, ads and the interstitial. logIn first stores a complete profile on
 * the server through access-auth and then signs in, so the main screen opens without the welcome
 * fragment, and settings then opens tab 3. Results are checked through dialogs, toasts,
 * Robolectric's captured log and direct HTTP requests to the backend (status, mails). Tab and
 * roulette helpers come from ProfileJobsTest and RouletteJobsTest.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.BlockedUsersActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.LoginActivity;
import com.minenor.activities.RemoveAdsActivity;
import com.minenor.activities.RouletteFiltersActivity;
import com.minenor.managers.RequestManager;
import com.minenor.util.PreferencesHelper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 20, 23, 24, 25, 26 (sign out), 29 and 31: the settings tab, removing ads, the ads, exit, sign out, rating the app, the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /** A user whose profile is complete (from an earlier phone) logs in with Facebook: the main screen. */
    static LoggedInActivity logIn(AppDriver driver, String name) throws Exception {
        // signInAccount returns the provider id, and the profile is posted under that id before
        // launch, so the server already holds a complete user when the app signs in.
        TestDevice.prepare();
        String id = TestDevice.signInAccount(name, "female");
        ProfileJobsTest.post(ProfileJobsTest.BE + "access-auth", "provider_id=" + id + "&name=" + name
                + "&weight=60&height=170.0&birthdate=05/20/1995&photo=https://graph.facebook.com/" + id + "/picture");
        driver.launch();
        driver.waitFor(LoginActivity.class, 30000).findViewById(R.id.facebook_login_button_in_main_login_fragment).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        // The welcome fragment has to be absent, which shows the profile was taken as complete.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WELCOMELOLLIPOP"));
        return main;
    }

    /** Logs in and opens the settings tab. */
    static LoggedInActivity settings(AppDriver driver, String name) throws Exception {
        LoggedInActivity main = logIn(driver, name);
        // Tab 3 is settings; the 500 ms run lets the pager settle before items are tapped.
        ProfileJobsTest.tab(main, 3);
        driver.run(500);
        return main;
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Olga Paz");
        // Back on the main screen asks first, with an AlertDialog titled confirm_exit.
        main.onBackPressed();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_exit), shadowOf(ask).getTitle());
        // The negative button keeps the app running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.run(500);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // exitStatus runs the lambda and returns the status the app exits with: the positive
        // button leads to exit status 1.
        assertEquals(1, AppDriver.exitStatus(() -> {
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            driver.run(500);
        }));
    }

    /** Taps an item of the settings tab; the screen it opens, then back to the main screen. */
    static void open(AppDriver driver, LoggedInActivity main, int item, Class<?> screen) {
        driver.run(100);
        main.findViewById(item).performClick();
        // The tap must bring an instance of the given class to the top within 5 s; back then has
        // to return to LoggedInActivity.
        assertTrue(driver.runUntil(() -> screen.isInstance(driver.top()), 5000));
        driver.top().onBackPressed();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 5000));
    }

    @Test
    public void settingsTabAndDeleteProfile() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = settings(driver, "Juan Sol");
        // The settings tab shows the version name "1.0".
        assertEquals("1.0", ((TextView) main.findViewById(R.id.versionTextView)).getText().toString());
        main.findViewById(R.id.shareLayout).performClick();
        // Robolectric records the share intent instead of starting it, so its action and text can
        // be checked.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
        open(driver, main, R.id.blockedUsersLayout, BlockedUsersActivity.class);
        open(driver, main, R.id.rouletteFilters, RouletteFiltersActivity.class);
        driver.run(100);

        // Taken before the deletion, since the check at the end sends this same session to the
        // server after the user is gone.
        String token = RequestManager.getInstance().getSessionToken();
        main.findViewById(R.id.delete_profile).performClick();
        driver.run(300);
        // The confirmation is a support-library DialogFragment tagged "tag".
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
        confirm.getDialog().findViewById(R.id.acceptButton).performClick();
        // After deletion, a support-library AlertDialog appears; its positive button leads back to
        // login.
        assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(driver.waitFor(LoginActivity.class, 30000));
        // the user is gone from the server: its session answers 401
        assertEquals(401, status("https://api.backend.example/app/users-auth/x/friends/0", token));
    }

    @Test
    public void deleteProfileWhileAway() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = settings(driver, "Rosa Lejos");
        String token = RequestManager.getInstance().getSessionToken();
        main.findViewById(R.id.delete_profile).performClick();
        driver.run(300);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag")).getDialog().findViewById(R.id.acceptButton).performClick();
        // the user leaves the app before the server answers; the confirmation waits for them
        driver.home();
        // The confirmation still appears after the app has gone to the background, and the server
        // still drops the session.
        assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertEquals(401, status("https://api.backend.example/app/users-auth/x/friends/0", token));
    }

    @Test
    public void signOutReturnsToLogin() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = settings(driver, "Pablo Mar");
        main.findViewById(R.id.signOutbutton).performClick();
        // Sign-out must reach the login screen within 30 s.
        assertNotNull(driver.waitFor(LoginActivity.class, 30000));
        // the next start does not resume the session
        driver.closeAll();
        driver = new AppDriver();
        driver.launch();
        assertNotNull(driver.waitFor(LoginActivity.class, 30000));
        // Waiting 3 s gives a resumed session time to leave the login screen; the top must still
        // be LoginActivity.
        driver.run(3000);
        assertTrue(driver.top() instanceof LoginActivity);
    }

    @Test
    public void rateDialogSendsItsText() throws Exception {
        // installed a week ago and started nine times before
        RuntimeEnvironment.getApplication().getSharedPreferences("RateMe", 0).edit()
                .putLong("rateme_install_date", System.currentTimeMillis() - 7 * 86400000L).putInt("rateme_launch_times", 9).commit();
        // The RateMe preferences are written before the driver exists, so the app reads them on
        // this start; the install date is 7 × 86,400,000 = 604,800,000 ms back.
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Rita Luna");
        // The rate dialog is a framework DialogFragment, so it is looked up on the framework
        // fragment manager, unlike the support one used for deletion.
        android.app.DialogFragment rate = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("RateMe-dialog");
        assertNotNull(rate);
        ((RatingBar) rate.getDialog().findViewById(R.id.ratingBar)).setRating(3);
        // nanoTime makes the text unique, so the mailbox can only match this run's mail.
        String text = "Nice app " + System.nanoTime();
        ((EditText) rate.getDialog().findViewById(R.id.feedback)).setText(text);
        rate.getDialog().findViewById(R.id.buttonThanks).performClick();
        assertEquals(main.getString(R.string.rateme__feedback_thank), ShadowToast.getTextOfLatestToast());
        // mails returns "" on any failure, so the poll keeps trying until 15 s pass.
        assertTrue(driver.runUntil(() -> mails("feedback@lollipop.example").contains(text), 15000));
    }

    @Test
    public void installReferrerReachesTheTrackers() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is addressed to the app's own package. hasReceiverForIntent requires a
        // registered receiver, and idling the main looper lets that receiver run before the logs
        // are read.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=test_campaign");
        assertTrue(shadowOf(app).hasReceiverForIntent(referrer));
        app.sendBroadcast(referrer);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Each of the three log tags must hold a message that carries the referrer text.
        for (String tag : new String[]{"YandexMetrica", "Analytics", "Kochava"}) {
            assertTrue(tag, ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains("utm_source=test_campaign")));
        }
    }

    @Test
    public void adsShowUntilAFacebookShareRemovesThem() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Nora Vidal");
        View banner = main.findViewById(R.id.footer_banner_view);
        // The footer banner must be visible with an ad inside it, and the roulette must show its
        // own banner.
        assertTrue(banner.isShown() && ((ViewGroup) banner).getChildCount() > 0);
        RouletteJobsTest.openTab(driver, main, 2);
        RouletteJobsTest.swipe(driver, main);
        assertTrue(main.findViewById(R.id.mrec_banner_lollipop_spinning_fragment).isShown());

        ProfileJobsTest.tab(main, 3);
        driver.run(500);
        main.findViewById(R.id.adsLayout).performClick();
        RemoveAdsActivity ads = driver.waitFor(RemoveAdsActivity.class, 5000);
        // a subscription: the store does not sell here, nothing changes
        ads.findViewById(R.id.becomeVip).performClick();
        // Tapping becomeVip opens another RemoveAdsActivity on top, and the wait requires that new
        // instance.
        assertTrue(driver.runUntil(() -> driver.top() != ads && driver.top() instanceof RemoveAdsActivity, 5000));
        // The purchase fails there with the error_during_operation toast; back then returns to the
        // first ads screen.
        driver.top().findViewById(R.id.becomeVip).performClick();
        assertEquals(main.getString(R.string.error_during_operation), ShadowToast.getTextOfLatestToast());
        driver.top().onBackPressed();
        assertTrue(driver.runUntil(() -> driver.top() == ads, 5000));
        // sharing the app on Facebook makes the user ads-free
        driver.run(100);
        // Sharing must return to the main screen, hide the banner and mark the user adsFree on the
        // server.
        ads.findViewById(R.id.removeBySharing).performClick();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 20000));
        assertFalse(banner.isShown());
        // The server id of the user, or "" if it is not stored.
        String me = PreferencesHelper.readString(main, "_id", "");
        String user = ProfileJobsTest.post(ProfileJobsTest.BE + "users-auth/updatePushOrQbId", "user_id=" + me, RequestManager.getInstance().getSessionToken());
        assertTrue(user, new JSONObject(user).getJSONObject("user").getBoolean("adsFree"));
        RouletteJobsTest.openTab(driver, main, 2);
        RouletteJobsTest.swipe(driver, main);
        // Once the user is ads-free, the roulette no longer shows its banner.
        assertFalse(main.findViewById(R.id.mrec_banner_lollipop_spinning_fragment).isShown());
    }

    @Test
    public void interstitialAfterTheServersSwipeCount() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Ivan Roca");
        // The swipe count comes from preferences and must be positive for the loop below to run.
        int swipes = PreferencesHelper.readInteger(main, "swipes", 0);
        assertTrue(swipes > 0);
        RouletteJobsTest.openTab(driver, main, 2);
        RouletteJobsTest.swipe(driver, main);
        // each call met counts one; the swipe after the count's last shows the interstitial
        Peer[] peers = new Peer[swipes];
        // The first pairing uses the swipe just made, and later ones swipe first. With swipes = 3,
        // that gives swipes on calls 0, 1 and 2, and the next swipe, the fourth, is expected to
        // show the interstitial.
        for (int call = 0; call < swipes; call++) {
            // No interstitial may appear while the count is not yet used up.
            assertFalse(interstitialShown());
            peers[call] = Peer.register("Peer " + call, "male").drive(driver);
            peers[call].qbLogin();
            if (call > 0) {
                RouletteJobsTest.swipe(driver, main);
            }
            peers[call].startPairing();
            RouletteJobsTest.meet(driver, main, peers[call]);
        }
        assertFalse(interstitialShown());
        RouletteJobsTest.swipe(driver, main);
        assertTrue(driver.runUntil(SettingsJobsTest::interstitialShown, 5000));
        for (Peer peer : peers) {
            peer.close();
        }
    }

    static boolean interstitialShown() {
        // Scans Robolectric's captured log for the ad tag's onInterstitialShown message.
        return ShadowLog.getLogsForTag("APPODEAL").stream().anyMatch(l -> l.msg.contains("onInterstitialShown"));
    }

    static String mails(String address) {
        // Reads the backend's mailbox for the address, decoded as UTF-8.
        try {
            return new String(ProfileJobsTest.get("https://api.backend.example/mailbox/" + address), "UTF-8");
        } catch (Exception e) {
            // Any failure reads as an empty mailbox, so callers can poll without handling errors.
            return "";
        }
    }

    static int status(String url, String token) throws Exception {
        // A plain request with the session as a bearer token. getResponseCode returns 401 as a
        // value instead of throwing, which the deletion tests rely on.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection.getResponseCode();
    }
}
