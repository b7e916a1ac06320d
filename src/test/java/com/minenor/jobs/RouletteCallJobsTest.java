/*
 * Runs one long roulette-call scenario as the logged-in user: in-call chat, the opponent's avatar
 * dialog, switching the camera, a friend request, a block and a report, each checked both in the
 * app and from the peer's or backend's side. Helpers from RouletteJobsTest put the user in a call
 * with bob, find views in the latest dialog and pair the user with a further peer. After the block
 * ends the call with bob, two more peers log in and start pairing; the report ends the call with
 * the first of them, and the user is then matched with the second.
 */
package com.minenor.jobs;

import static com.minenor.jobs.RouletteJobsTest.inCallWithBob;
import static com.minenor.jobs.RouletteJobsTest.inDialog;
import static com.minenor.jobs.RouletteJobsTest.meet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.LoggedInActivity;
import com.minenor.managers.QBManager;
import com.minenor.managers.RequestManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9: the actions in a roulette call. A class of its own: the roulette chat's socket, once made, stays with the
 * app's first main screen for the life of the process (JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class RouletteCallJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void inCallChatAvatarCameraFriendBlockAndReport() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Eva Ruiz", "female");
        // Wraps the app user's id and session token so the test can query the backend as this
        // user.
        Peer me = Peer.of(main.getLoggedUserMongoID(), RequestManager.getInstance().getSessionToken());
        Peer bob = inCallWithBob(driver, main);

        main.findViewById(R.id.tuto_chat_button).performClick();
        driver.run(500);
        ((EditText) inDialog(R.id.etMensaje)).setText("Hola Bob");
        inDialog(R.id.bSend).performClick();
        // The message typed in the chat dialog must arrive at bob's side within 10 s.
        assertEquals("Hola Bob", bob.awaitChat(10000).getString("body"));
        bob.sendChat("Hola Eva");
        assertTrue(driver.runUntil(() -> driver.texts().contains("Hola Eva"), 10000));
        // Closes the chat dialog so the next tap reaches the call screen.
        ShadowDialog.getLatestDialog().onBackPressed();

        main.findViewById(R.id.opponent_avatar_circleimageview_in_conversation_fragment).performClick();
        driver.run(500);
        assertEquals("Bob Martin", ((TextView) inDialog(R.id.username_text)).getText().toString());
        ShadowDialog.getLatestDialog().onBackPressed();

        // The current camera side is read first, so the wait can require it flipped and the button
        // enabled again.
        boolean front = QBManager.getInstance().isCurrentCameraFront();
        main.findViewById(R.id.tuto_camera_button).performClick();
        assertTrue(driver.runUntil(() -> QBManager.getInstance().isCurrentCameraFront() != front
                && main.findViewById(R.id.tuto_camera_button).isEnabled(), 5000));

        main.findViewById(R.id.tuto_friend_button).performClick();
        assertTrue(driver.runUntil(() -> main.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The friend request must show up among bob's requests, found by the user's id.
        assertTrue(bob.call("GET", Peer.BE + "users-auth/" + bob.id + "/friends/request/to/0").toString().contains(me.id));

        main.findViewById(R.id.block_or_report_user_in_conversation).performClick();
        driver.run(500);
        inDialog(R.id.dontlike).performClick();
        // The block must make the app hang up on bob.
        assertNotNull("the block ends the call", bob.awaitSignal("hangup", 10000));
        assertTrue(me.call("GET", Peer.BE + "users-auth/" + me.id + "/blocked/0").toString().contains(bob.id));

        // Both new peers are logged in and pairing before the report, so a next match is already
        // waiting when the call ends.
        Peer carl = Peer.register("Carl Diaz", "male").drive(driver);
        carl.qbLogin();
        carl.startPairing();
        meet(driver, main, carl);
        Peer dan = Peer.register("Dan Gil", "male").drive(driver);
        dan.qbLogin();
        dan.startPairing();
        main.findViewById(R.id.block_or_report_user_in_conversation).performClick();
        driver.run(500);
        inDialog(R.id.report_user_icon).performClick();
        driver.run(500);
        inDialog(R.id.offensive).performClick();
        assertNotNull("the report ends the call", carl.awaitSignal("hangup", 10000));
        assertEquals(main.getString(R.string.user_reported), ShadowToast.getTextOfLatestToast());
        // After the report the user is matched with the second waiting peer.
        meet(driver, main, dan);
        bob.close();
        carl.close();
        dan.close();
    }

}
