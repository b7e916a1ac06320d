/*
 * Runs the credit and subscription flows of the MEETWO flavor end to end against the test backend,
 * driving real activities through AppDriver. Each test logs in through logIn, taps its way to a
 * paid action, and checks the result on screen or in preferences and on the server, through
 * credits() or a user lookup. BillingProcessor.store is static and shared, so a test swaps in
 * paidStore() only around its purchase and puts a new default Store back in finally.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.android.vending.billing.BillingProcessor;
import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.DeviceApplication;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.BuyCreditsActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.RemoveAdsActivity;
import com.minenor.activities.UserDescriptionActivity;
import com.minenor.managers.RequestManager;
import com.minenor.util.PreferencesHelper;
import com.minenor.v2.view.activities.LoginActivityV2;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22 and 23 (flavor MEETWO): buying credits, the buy-more prompt, a subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class)
public class CreditsJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // The flavor property is set before Backend.start() and before any test launches the app.
        System.setProperty("flavor", "MEETWO");
        Backend.start();
    }

    /**
     * Prepares the device, signs a new account in, taps R.id.login_v2_facebook_button on
     * LoginActivityV2 and returns whatever driver.waitFor gives for LoggedInActivity within 60
     * seconds, so callers get the main screen of a fresh user.
     */
    static LoggedInActivity logIn(AppDriver driver, String name) throws Exception {
        TestDevice.prepare();
        TestDevice.signInAccount(name, "female");
        driver.launch();
        driver.waitFor(LoginActivityV2.class, 30000).findViewById(R.id.login_v2_facebook_button).performClick();
        return driver.waitFor(LoggedInActivity.class, 60000);
    }

    /** A store that sells: only test code may set it (the stand-in answers unpaid). */
    static BillingProcessor.Store paidStore() {
        // Overrides only purchase. Each call answers with data whose purchaseState is 0 and whose
        // token is built from System.nanoTime(), so successive purchases carry different tokens.
        // Every other Store method keeps its inherited behaviour.
        return new BillingProcessor.Store() {
            @Override
            public BillingProcessor.Purchase purchase(String productId, boolean subscription) {
                String data = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"t" + System.nanoTime() + "\",\"purchaseState\":0}";
                return new BillingProcessor.Purchase(productId, data, "signature");
            }
        };
    }

    /**
     * Reads the balance from the server: credits/check with action=chat for the _id stored in
     * preferences, sent with the current session token. It returns the credits field of the JSON
     * answer.
     */
    static int credits(LoggedInActivity main) throws Exception {
        String me = PreferencesHelper.readString(main, "_id", "");
        return new JSONObject(ProfileJobsTest.post(ProfileJobsTest.BE + "credits/check", "userId=" + me + "&action=chat",
                RequestManager.getInstance().getSessionToken())).getInt("credits");
    }

    @Test
    public void buyMoreFromAGatedActionThenBuyCredits() throws Exception {
        // Registers the user to befriend directly on the server, with a provider_id from
        // System.nanoTime() so the account is new on each run.
        ProfileJobsTest.post(ProfileJobsTest.BE + "access-auth", "provider_id=" + System.nanoTime() + "&name=Marta Near&nameCountry=Spain&gender=female");
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Sara Coin");
        // befriending costs 150 credits, a new user has 100
        UserDescriptionActivity profile = MosaicJobsTest.openProfile(driver, main, "Marta Near");
        profile.findViewById(R.id.mosaic_addFriendButton).performClick();
        // The befriend tap must end in the buy-more dialog, found by its tag, within 10 seconds.
        assertTrue(driver.runUntil(() -> profile.getSupportFragmentManager().findFragmentByTag("BuyMoreForAdddFriendsDialog") != null, 10000));
        // the phone turns: the prompt shows again on the new screen
        profile.recreate();
        // recreate() replaces the activity, so the test waits until another instance is on top and
        // then looks the dialog up by the same tag there.
        assertTrue(driver.runUntil(() -> driver.top() != profile, 5000));
        DialogFragment buyMore = (DialogFragment) ((UserDescriptionActivity) driver.top()).getSupportFragmentManager().findFragmentByTag("BuyMoreForAdddFriendsDialog");
        buyMore.getDialog().findViewById(R.id.btn_get_more).performClick();
        BuyCreditsActivity buy = driver.waitFor(BuyCreditsActivity.class, 5000);

        // the store does not sell here: nothing is charged, the balance stays
        buy.findViewById(R.id.l_01).performClick();
        // Product row R.id.l_01 is tapped while the default store is still set. The expected
        // result is the error toast and an unchanged balance of 100 on the server.
        assertEquals(buy.getString(R.string.error_during_operation), ShadowToast.getTextOfLatestToast());
        assertEquals(100, credits(main));

        // From here purchases succeed. The finally block puts the default store back even when an
        // assertion fails.
        BillingProcessor.store = paidStore();
        try {
            driver.run(100);
            buy.findViewById(R.id.l_02).performClick();
            // Row R.id.l_02 raises the balance from 100 to 350, a gain of 250. This is checked
            // first in the stored "credits" preference and then, through credits(), on the server.
            assertTrue(driver.runUntil(() -> PreferencesHelper.readInteger(buy, "credits", 0) == 350, 10000));
            assertEquals(350, credits(main));
        } finally {
            BillingProcessor.store = new BillingProcessor.Store();
        }
    }

    @Test
    public void genderPromptAnsweredWhileThePhoneTurns() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Alba Giro");
        // Opens the no-credit prompt directly by its tag, without going through a gated action.
        main.showNoCreditDialog("coinsToChangeGender");
        driver.run(300);
        // "never mind" asks the server for both genders; the phone turns before it answers
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("coinsToChangeGender")).getDialog().findViewById(R.id.btn_nevermind).performClick();
        // recreate() comes right after the tap, before the driver runs the looper again, so the
        // server's answer arrives while the screen is being rebuilt.
        main.recreate();
        assertTrue(driver.runUntil(() -> driver.top() != main, 10000));
        DialogFragment again = (DialogFragment) ((LoggedInActivity) driver.top()).getSupportFragmentManager().findFragmentByTag("coinsToChangeGender");
        again.getDialog().findViewById(R.id.btn_nevermind).performClick();
        // The dialog counts as closed when it no longer has a Dialog or that Dialog is no longer
        // showing.
        assertTrue(driver.runUntil(() -> again.getDialog() == null || !again.getDialog().isShowing(), 10000));
        // The answer must survive the rebuild: desiredGender is stored as "both".
        assertEquals("both", PreferencesHelper.readString(main, "desiredGender", ""));
    }

    @Test
    public void subscriberSeesNoAds() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = logIn(driver, "Vera Vip");
        View banner = main.findViewById(R.id.footer_banner_view);
        // A free user sees the footer banner at first.
        assertTrue(banner.isShown());
        // Tab index 3 holds R.id.adsLayout, which opens RemoveAdsActivity.
        ProfileJobsTest.tab(main, 3);
        driver.run(500);
        main.findViewById(R.id.adsLayout).performClick();
        // This first tap on R.id.becomeVip happens while the default store is set. Only the second
        // tap, on whatever activity is then on top, buys through paidStore().
        driver.waitFor(RemoveAdsActivity.class, 5000).findViewById(R.id.becomeVip).performClick();
        BillingProcessor.store = paidStore();
        try {
            driver.run(300);
            driver.top().findViewById(R.id.becomeVip).performClick();
            assertNotNull(driver.waitFor(LoggedInActivity.class, 15000));
        } finally {
            BillingProcessor.store = new BillingProcessor.Store();
        }
        // The banner view captured before the purchase must now be hidden, and so must the ads
        // entry.
        assertFalse(banner.isShown());
        assertFalse(main.findViewById(R.id.adsLayout).isShown());
        String me = PreferencesHelper.readString(main, "_id", "");
        // users-auth/updatePushOrQbId answers with the user object, and its vip flag shows that
        // the subscription reached the server.
        String user = ProfileJobsTest.post(ProfileJobsTest.BE + "users-auth/updatePushOrQbId", "user_id=" + me, RequestManager.getInstance().getSessionToken());
        assertTrue(new JSONObject(user).getJSONObject("user").getBoolean("vip"));
    }
}
