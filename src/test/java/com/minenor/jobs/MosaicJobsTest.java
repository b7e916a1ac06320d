/*
 * Tests the mosaic grid of nearby users and the profile page opened from it, with users seeded on
 * the server through Peer. Before each test, crowd() seeds once more users near the device than
 * one page shows, plus a single older user for the age filter. Helpers open the mosaic tab, find a
 * shown grid cell by name, open a profile from it and fire the pull-to-refresh listener. Tests
 * that change BillingProcessor.store or the static MyApplication.flavor restore them in finally.
 * The backend starts with one moderator id, which moderatorBansAnAvatar writes into the device's
 * sign-in account.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingProcessor;
import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.MyApplication;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.ChatActivity;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.LoginActivity;
import com.minenor.activities.MosaicFilterActivity;
import com.minenor.activities.RemoveAdsActivity;
import com.minenor.activities.UserDescriptionActivity;
import com.minenor.managers.BillingManager;
import com.minenor.managers.RequestManager;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** Jobs 11 and 12: the mosaic of nearby / online users with its filter, and a user's profile page. */
@RunWith(RobolectricTestRunner.class)
public class MosaicJobsTest {

    /**
     * Passed to the backend as its moderator list, and later written into the sign-in account file
     * as the device's id.
     */
    private static final String MODERATOR = "mosaic-moderator";
    /**
     * Set once the crowd is seeded, so crowd() does not register it again in later tests while the
     * class keeps this state.
     */
    private static boolean crowd;

    @BeforeClass
    public static void backend() throws Exception {
        System.setProperty("backend.moderators", MODERATOR);
        Backend.start();
    }

    @Before
    public void crowd() throws Exception {
        // more nearby users than one page (30) holds; one of them older than the others
        for (int i = 0; !crowd && i < 32; i++) {
            // Each peer is closed right after its profile is written, since only its server record
            // is needed.
            near("Near " + i, "1995-05-20", "40.417").close();
        }
        if (!crowd) {
            // The only seeded user born in 1965, among crowd users born in 1995. The filter test
            // expects this user to remain.
            near("Olga Old", "1965-03-01", "40.417").close();
        }
        crowd = true;
    }

    /** A user near the test device (Madrid, 40.4168 / -3.7038): at its very place with lat "40.4168". */
    static Peer near(String name, String birthdate, String lat) throws Exception {
        // Registers the peer, then places it at the given latitude with the device's longitude,
        // and then sets its birth date and description.
        Peer p = Peer.register(name, "female");
        p.call("PUT", Peer.BE + "users-auth/updateGeospatialLocation", "_id", p.id, "lat", lat, "lon", "-3.7038");
        p.call("POST", Peer.BE + "ajax-auth/updateProfile", "_id", p.id, "birthdate", birthdate, "description", "Loves the sea");
        return p;
    }

    /**
     * Selects tab index 1 and gives it 300 ms to show before returning the grid.
     */
    static RecyclerView mosaic(AppDriver driver, LoggedInActivity main) {
        ((TabLayout) main.findViewById(R.id.main_three_tablayout)).getTabAt(1).select();
        driver.run(300);
        return main.findViewById(R.id.mosaicoRecyclerView);
    }

    /** The shown grid cell of the user with this name, or null. */
    static View cell(RecyclerView grid, String name) {
        // Only the children the grid has laid out are searched, so a user scrolled out of view
        // gives null. A label must also be shown and match the whole name.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.mosaicName);
            if (label != null && label.isShown() && name.contentEquals(label.getText())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps that user's cell in the mosaic: their profile page. */
    static UserDescriptionActivity openProfile(AppDriver driver, LoggedInActivity main, String name) {
        RecyclerView grid = mosaic(driver, main);
        // The cell only appears after the server answers, so it is polled for up to 20 seconds
        // before the tap on its picture.
        assertTrue(name + " in the mosaic", driver.runUntil(() -> cell(grid, name) != null, 20000));
        cell(grid, name).findViewById(R.id.mosaicoProfilePicture).performClick();
        return driver.waitFor(UserDescriptionActivity.class, 5000);
    }

    /** The user pulls the list down to refresh it: the end of the gesture calls the layout's listener. */
    static void pull(AppDriver driver, SwipeRefreshLayout swipe) throws Exception {
        // The refresh listener is read by reflection from the private mListener field of
        // SwipeRefreshLayout. setRefreshing(true) comes first, so the layout is already refreshing
        // when onRefresh() runs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        driver.run(300);
    }

    @Test
    public void subscriberPagesTheMosaicAndFiltersIt() throws Exception {
        // An anonymous Store whose owned() reports one subscription purchase and no one-time
        // purchases, so the app finds the device user subscribed.
        BillingProcessor.store = new BillingProcessor.Store() {
            @Override
            public List<BillingProcessor.Purchase> owned(boolean subscriptions) {
                return !subscriptions ? Collections.emptyList() : Collections.singletonList(new BillingProcessor.Purchase(
                        "lollipop_vip_1_month", "{\"productId\":\"lollipop_vip_1_month\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "s"));
            }
        };
        AppDriver driver = new AppDriver();
        try {
            LoggedInActivity main = TestDevice.logIn(driver, "Vera Vip", "female");
            // Waits for BillingManager to record the subscription before the mosaic is opened.
            assertTrue(driver.runUntil(() -> BillingManager.getInstance().isSubscribedByInAppPurchase(), 20000));
            RecyclerView grid = mosaic(driver, main);
            pull(driver, (SwipeRefreshLayout) grid.getParent());
            // the own cell and a first page of 30
            assertTrue(driver.runUntil(() -> grid.getAdapter().getItemCount() == 31, 20000));
            // A long scroll past the last cell asks for the next page, which lifts the count above
            // 31.
            grid.scrollBy(0, 20000);
            assertTrue(driver.runUntil(() -> grid.getAdapter().getItemCount() > 31, 20000));
            driver.run(500);
            // The total after that page is kept, so the checks below can show that a further
            // scroll adds nothing.
            int all = grid.getAdapter().getItemCount();
            // the last page: no more pages asked for
            grid.scrollBy(0, 20000);
            // R.id.arcLoadedLayout must stay GONE, and two seconds later the item count must be
            // unchanged.
            assertEquals(View.GONE, main.findViewById(R.id.arcLoadedLayout).getVisibility());
            driver.run(2000);
            assertEquals(all, grid.getAdapter().getItemCount());

            // Scrolls back to the top before the filter is opened.
            grid.scrollBy(0, -40000);
            driver.run(1000);
            main.findViewById(R.id.fabSetting).performClick();
            MosaicFilterActivity filter = driver.waitFor(MosaicFilterActivity.class, 5000);
            // Each checkbox is tapped once, which toggles its state.
            filter.findViewById(R.id.ckBoxUnknownHeight).performClick();
            filter.findViewById(R.id.ckBoxUnknownWeight).performClick();
            View age = filter.findViewById(R.id.ageSeekBar);
            // Three touch events on one timeline, 50 and 90 ms apart, drag the age bar from 2% to
            // 40% of its width at height 5.
            long t = SystemClock.uptimeMillis();
            age.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, age.getWidth() * 0.02f, 5, 0));
            age.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, age.getWidth() * 0.4f, 5, 0));
            age.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, age.getWidth() * 0.4f, 5, 0));
            // Saving must return to the main screen, where the grid is expected to reload under
            // the new filter.
            filter.findViewById(R.id.acbSaveFilter).performClick();
            assertNotNull(driver.waitFor(LoggedInActivity.class, 5000));
            // only the user over the chosen age is left, after the own cell
            assertTrue(driver.runUntil(() -> grid.getAdapter().getItemCount() == 2 && cell(grid, "Olga Old") != null, 20000));
        } finally {
            BillingProcessor.store = new BillingProcessor.Store();
        }
    }

    @Test
    public void nonSubscriberSeesOnePageAndIsOfferedVip() throws Exception {
        // The peer from near() is left open here, unlike the crowd peers, and sits at the device's
        // own latitude.
        near("Oscar Online", "1990-01-01", "40.4168");
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Nora Free", "female");
        RecyclerView grid = mosaic(driver, main);
        RecyclerView.Adapter<?> cells = grid.getAdapter();
        // Waits for more than 31 items: the own cell, the page of 30 and the extra items described
        // next.
        assertTrue(driver.runUntil(() -> cells.getItemCount() > 31, 20000));
        // the first page, padded with placeholder faces, ends in the become-VIP footer
        driver.run(1000);
        int all = cells.getItemCount();
        // The last item has view type 0.
        assertEquals(0, cells.getItemViewType(all - 1));
        // After a long scroll and two seconds the count is the same, so a free user gets no second
        // page.
        grid.scrollBy(0, 20000);
        driver.run(2000);
        assertEquals(all, cells.getItemCount());

        // the online tab: only users online now
        main.findViewById(R.id.onlineToggleButton).performClick();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid.getParent();
        // After the toggle, the wait ends when the refresh has stopped and the peer seeded by this
        // test has a shown cell.
        assertTrue(driver.runUntil(() -> !swipe.isRefreshing() && cell(grid, "Oscar Online") != null, 20000));
        driver.run(300);
        assertTrue(cells.getItemCount() < all);
        // No shown label may start with "Near ", so none of the crowd users appears on this list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.mosaicName);
            assertFalse(label != null && label.isShown() && label.getText().toString().startsWith("Near "));
        }

        main.findViewById(R.id.fabSetting).performClick();
        // Saving the filter without a subscription must open RemoveAdsActivity.
        driver.waitFor(MosaicFilterActivity.class, 5000).findViewById(R.id.acbSaveFilter).performClick();
        assertNotNull(driver.waitFor(RemoveAdsActivity.class, 5000));
    }

    @Test
    public void profileOpensChatCallAndFriendRequest() throws Exception {
        Peer pablo = near("Pablo Profile", "1995-05-20", "40.4168");
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Paula Phone", "female");
        String me = PreferencesHelper.readString(main, "_id", "");
        UserDescriptionActivity profile = openProfile(driver, main, "Pablo Profile");
        // The screen's texts must include the name followed by a comma and a space.
        assertTrue(driver.texts().contains("Pablo Profile, "));
        // at the device's own place
        assertEquals("", ((TextView) profile.findViewById(R.id.opponDistanceTextView)).getText().toString());
        assertEquals("Loves the sea", ((TextView) profile.findViewById(R.id.infoUserTextView)).getText().toString());

        profile.findViewById(R.id.chatWithUserImageView).performClick();
        ChatActivity chat = driver.waitFor(ChatActivity.class, 5000);
        assertEquals("Pablo Profile", ((TextView) chat.findViewById(R.id.nombre_contacto)).getText().toString());
        // Going back from the chat must return to the profile page.
        chat.onBackPressed();
        assertNotNull(driver.waitFor(UserDescriptionActivity.class, 5000));

        // The ban button stays GONE for a user who is not a moderator.
        assertEquals(View.GONE, profile.findViewById(R.id.ban_user_in_conversation_0).getVisibility());

        // the other user sees the friend request
        profile.findViewById(R.id.mosaic_addFriendButton).performClick();
        // The peer's friend-request list is polled through get() until its text contains the
        // device user's id.
        assertTrue(driver.runUntil(() -> get(pablo, "users-auth/" + pablo.id + "/friends/request/to/0").contains(me), 10000));

        // the other user's phone rings
        profile.findViewById(R.id.mosaicVideoChatButton).performClick();
        // A one-element array lets the polling lambda keep the push it receives for the checks
        // that follow.
        JSONObject[] ring = new JSONObject[1];
        assertTrue(driver.runUntil(() -> (ring[0] = awaitPush(pablo, "CALL_SEND")) != null, 10000));
        assertEquals(me, ring[0].optString("sender_id"));
        // After the call starts, the profile activity must finish.
        assertTrue(driver.runUntil(profile::isFinishing, 10000));
    }

    @Test
    public void withoutCreditsChatAndBefriendOfferToBuy() throws Exception {
        Peer quim = near("Quim Quiet", "1995-05-20", "40.4168");
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Rita Poor", "female");
        // a flavor that charges credits
        Field flavor = MyApplication.class.getDeclaredField("flavor");
        flavor.setAccessible(true);
        flavor.set(null, Flavor.MEETWO);
        try {
            String me = PreferencesHelper.readString(main, "_id", "");
            // the 100 credits of a new user spent on two chats
            Peer device = Peer.of(me, RequestManager.getInstance().getSessionToken());
            device.call("POST", Peer.BE + "credits/consume", "userId", me, "action", "chat");
            device.call("POST", Peer.BE + "credits/consume", "userId", me, "action", "chat");

            UserDescriptionActivity profile = openProfile(driver, main, "Quim Quiet");
            profile.findViewById(R.id.chatWithUserImageView).performClick();
            assertTrue(driver.runUntil(() -> profile.getSupportFragmentManager().findFragmentByTag("coinsToChatDialog") != null, 10000));
            // The chat tap must show the buy prompt and must not open ChatActivity.
            assertFalse(driver.top() instanceof ChatActivity);
            profile.findViewById(R.id.mosaic_addFriendButton).performClick();
            assertTrue(driver.runUntil(() -> profile.getSupportFragmentManager().findFragmentByTag("BuyMoreForAdddFriendsDialog") != null, 10000));
            // The friend tap must not send a request, so the peer's list must not contain the
            // device user's id.
            assertFalse(get(quim, "users-auth/" + quim.id + "/friends/request/to/0").contains(me));
        } finally {
            flavor.set(null, null);
        }
    }

    @Test
    public void moderatorBansAnAvatar() throws Exception {
        near("Sol Foto", "1995-05-20", "40.4168");
        AppDriver driver = new AppDriver();
        TestDevice.prepare();
        String id = TestDevice.signInAccount("Mona Moderadora", "female");
        Path account = Paths.get(System.getProperty("signin.account"));
        // The sign-in account file is rewritten so its id becomes MODERATOR, the id the backend
        // was started with as moderator.
        Files.write(account, new String(Files.readAllBytes(account), "UTF-8").replace("id=" + id, "id=" + MODERATOR).getBytes("UTF-8"));
        driver.launch();
        // This test logs in by hand through the button on LoginActivity, after the account file
        // has been changed.
        driver.waitFor(LoginActivity.class, 30000).findViewById(R.id.facebook_login_button_in_main_login_fragment).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        UserDescriptionActivity profile = openProfile(driver, main, "Sol Foto");
        // The moderator taps the ban button, which ordinary users never see, and the ban toast
        // naming the user must follow within 15 seconds.
        profile.findViewById(R.id.ban_user_in_conversation_0).performClick();
        assertTrue(driver.runUntil(() -> "Baneada la foto de Sol Foto".equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    /**
     * Wraps Peer.call for use inside polling lambdas. It makes a GET to Peer.BE plus the path,
     * returns the JSON answer as text and rethrows any exception unchecked.
     */
    static String get(Peer peer, String path) {
        try {
            return peer.call("GET", Peer.BE + path).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wraps Peer.awaitPush the same way for the given category, turning an interruption into an
     * unchecked exception.
     */
    static JSONObject awaitPush(Peer peer, String category) {
        try {
            return peer.awaitPush(category, 1);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
