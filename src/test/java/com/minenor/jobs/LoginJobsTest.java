/*
 * Covers the ways into the app through the LoginActivity screen and what follows: a sign-in
 * through TestDevice.logIn, sign-up through the phone button with a gallery avatar, e-mail login
 * accepted or refused by the server, and resuming a saved session. Each test starts from
 * TestDevice.prepare() in the @Before method and drives activities through AppDriver, waiting with
 * runUntil and waitFor. Server state is set or read through Peer, which calls the backend
 * directly. The sign-in account is a properties file named by the signin.account system property,
 * and some tests rewrite it to change the id the device presents. fillSignUpForm and assertResumes
 * are steps shared by several tests.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.LoginActivity;
import com.minenor.fragments.LoadingDataFragment;
import com.minenor.managers.ChatManager;
import com.minenor.util.PreferencesHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** Jobs 3 to 7: the ways to log in, resuming a session, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // No flavor property is set here, unlike the MEETWO and FUNSIES classes.
        Backend.start();
    }

    @Before
    public void device() {
        // Runs before every test, so each one begins on a freshly prepared device.
        TestDevice.prepare();
    }

    @Test
    public void facebookLoginLandsOnMainScreen() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Ana Lopez", "female");
        // This configuration shows four tabs on the main layout, where the FUNSIES flavor shows
        // three.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.main_three_tablayout)).getTabCount());
        assertEquals("Ana Lopez", PreferencesHelper.readString(main, "name", ""));
        // no height, weight nor birthday from Facebook: the prompt to complete the profile
        assertTrue(driver.runUntil(() -> driver.front().findViewById(R.id.updateProfileButton) != null, 5000));
        // another user writes to her
        Peer leo = Peer.register("Leo Diaz", "male");
        // The device user's server id, read from preferences, is the receiver of the peer's
        // message.
        String me = PreferencesHelper.readString(main, "_id", "");
        // The message call is repeated until the server answers success true, for up to 20
        // seconds. A failing call is rethrown unchecked because the lambda cannot throw a checked
        // exception.
        assertTrue(driver.runUntil(() -> {
            try {
                return leo.call("POST", Peer.BE + "auth/directMessage", "sender_id", leo.id, "receiver_id", me,
                        "message_body", "Hola").optBoolean("success");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20000));
        // The unread count in ChatManager must reach exactly one before the tabs are checked.
        assertTrue(driver.runUntil(() -> ChatManager.getInstance().getUnreadChat() == 1, 10000));
        // no own picture yet: the mosaic tab asks for one; the chats tab shows the unread message
        ((TabLayout) main.findViewById(R.id.main_three_tablayout)).getTabAt(1).select();
        // Selecting tab index 1 must raise a snackbar, whose text is then compared with
        // R.string.update_picture.
        assertTrue(driver.runUntil(() -> main.findViewById(android.support.design.R.id.snackbar_text) != null, 5000));
        assertEquals(main.getString(R.string.update_picture),
                ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // The badge outside the tabs shows the same single unread message.
        assertEquals(View.VISIBLE, main.outerTxtUnreadMessages.getVisibility());
        assertEquals("1", main.outerTxtUnreadMessages.getText().toString());
        // Closes the peer once the test no longer needs it.
        leo.close();
    }

    @Test
    public void savedFacebookSessionResumesOnNextStart() throws Exception {
        AppDriver driver = new AppDriver();
        TestDevice.logIn(driver, "Luis Gil", "male");
        // The session saved by that login must bring the same user back on the next launch.
        assertResumes(driver);
    }

    @Test
    public void accountKitPhoneLoginSignsUpNewUserWithAvatar() throws Exception {
        TestDevice.signInAccount("Eva Ruiz", "female");
        AppDriver driver = new AppDriver();
        driver.launch();
        LoginActivity login = driver.waitFor(LoginActivity.class, 30000);
        // The phone button leads to the sign-up form, which fillSignUpForm waits for and
        // completes.
        login.findViewById(R.id.phoneNumber).performClick();
        fillSignUpForm(driver, login, "Eva Ruiz");
        login.findViewById(R.id.register_next_button).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        assertNotNull("in front: " + driver.top(), main);
        assertEquals("Eva Ruiz", PreferencesHelper.readString(main, "name", ""));
        // isAvatar being true shows that the gallery picture from fillSignUpForm was taken as the
        // avatar.
        assertTrue(PreferencesHelper.readBoolean(main, "isAvatar", false));
        assertResumes(driver);
    }

    @Test
    public void signUpFinishedWhileAwayGoesOnOnReturn() throws Exception {
        TestDevice.signInAccount("Rosa Blanco", "female");
        AppDriver driver = new AppDriver();
        driver.launch();
        LoginActivity login = driver.waitFor(LoginActivity.class, 30000);
        login.findViewById(R.id.phoneNumber).performClick();
        fillSignUpForm(driver, login, "Rosa Blanco");
        login.findViewById(R.id.register_next_button).performClick();
        // she leaves the app while the account is made and the avatar uploaded, and comes back after
        driver.home();
        // A non-empty _id in preferences shows the account was made even though the app was in the
        // background.
        assertTrue(driver.runUntil(() -> !PreferencesHelper.readString(login, "_id", "").isEmpty(), 30000));
        // The avatar address is built from the new _id. The next wait polls it with a plain GET
        // until the server answers 200, so the upload is known to be finished.
        String avatar = "https://api.datingapp.example/api/images/avatares/" + PreferencesHelper.readString(login, "_id", "") + ".jpg";
        assertTrue(driver.runUntil(() -> {
            try {
                return Peer.of(null, null).call("GET", avatar).getInt("_status") == 200;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30000));
        // Gives remaining work two more seconds before the app is brought back.
        driver.run(2000);
        // With CLEAR_TOP and SINGLE_TOP, the existing LoginActivity instance receives the intent
        // instead of a new one being stacked, and it must then move on to the main screen.
        driver.start(new Intent(login, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), null);
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        assertNotNull("in front: " + driver.top(), main);
        assertEquals("Rosa Blanco", PreferencesHelper.readString(main, "name", ""));
    }

    @Test
    public void accountKitEmailLoginChecksTheAccount() throws Exception {
        // signInAccount returns the account id, and the same id serves below as the server
        // password.
        String id = TestDevice.signInAccount("Marta Sanz", "female");
        // The account file is read as properties, and its text is kept so it can later be written
        // back unchanged.
        Path account = Paths.get(System.getProperty("signin.account"));
        String text = new String(Files.readAllBytes(account), "UTF-8");
        Properties fields = new Properties();
        fields.load(new StringReader(text));
        // signed up earlier on another phone with this e-mail, as SignUpFirstFragment does
        assertTrue(Peer.of(null, null).call("POST", "https://api.datingapp.example/api/access-auth/",
                "name", "Marta Sanz", "email", fields.getProperty("email"), "password", id).has("session_token"));

        AppDriver driver = new AppDriver();
        driver.launch();
        LoginActivity login = driver.waitFor(LoginActivity.class, 30000);
        // another Account Kit account with that e-mail: a wrong password
        Files.write(account, text.replace("id=" + id, "id=" + id + "7").getBytes("UTF-8"));
        login.findViewById(R.id.email).performClick();
        // The refusal must show as the invalid-credentials toast, and the login screen with its
        // R.id.email button must stay in front.
        assertTrue(driver.runUntil(() -> login.getString(R.string.msg_invalid_credentials).equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertTrue(driver.runUntil(() -> login.findViewById(R.id.email) != null, 5000));
        assertTrue(driver.top() instanceof LoginActivity);

        // Writing the original text back restores the matching id, so the second tap on R.id.email
        // logs in.
        Files.write(account, text.getBytes("UTF-8"));
        login.findViewById(R.id.email).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        assertNotNull("in front: " + driver.top(), main);
        assertEquals("Marta Sanz", PreferencesHelper.readString(main, "name", ""));
    }

    @Test
    public void turningThePhoneWhileLoggingInAsksTheServerOnce() throws Exception {
        // Here the server account is made with id + "7" as its password, the reverse of the
        // previous test, so the device's login with the plain id is refused.
        String id = TestDevice.signInAccount("Olga Ramos", "female");
        Properties fields = new Properties();
        fields.load(Files.newBufferedReader(Paths.get(System.getProperty("signin.account"))));
        // signed up earlier with this e-mail and another password: the login is refused
        assertTrue(Peer.of(null, null).call("POST", "https://api.datingapp.example/api/access-auth/",
                "name", "Olga Ramos", "email", fields.getProperty("email"), "password", id + "7").has("session_token"));
        AppDriver driver = new AppDriver();
        driver.launch();
        LoginActivity login = driver.waitFor(LoginActivity.class, 30000);
        // the phone is turned while the app checks the account: right after the loading screen starts the check
        boolean[] turned = {false};
        // The callback is registered only on this activity's fragment manager, not recursively
        // (false). It acts on the first LoadingDataFragment view only.
        login.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                if (fragment instanceof LoadingDataFragment && !turned[0]) {
                    turned[0] = true;
                    // postAtFrontOfQueue puts recreate() ahead of every message already waiting on
                    // the main looper, so the rebuild runs before other pending work there.
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(login::recreate);
                }
            }
        }, false);
        // Counts the toasts already shown, so the final assertion sees only those from this login.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.email).performClick();
        assertTrue(driver.runUntil(() -> turned[0], 30000));
        assertTrue(driver.runUntil(() -> login.getString(R.string.msg_invalid_credentials).equals(ShadowToast.getTextOfLatestToast()), 30000));
        // Five more seconds give any second answer time to show its own toast. The count must
        // still have risen by exactly one.
        driver.run(5000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /** The sign-up form shown for an account the backend does not know, filled in with a gallery picture. */
    private static void fillSignUpForm(AppDriver driver, LoginActivity login, String name) throws Exception {
        // the backend does not know the phone: the sign-up form
        assertTrue(driver.runUntil(() -> login.findViewById(R.id.register_next_button) != null, 30000));
        ((EditText) login.findViewById(R.id.nameSignUpEditText)).setText(name);
        // The picture button opens an alert dialog. Its item 1 starts the pick intent that
        // receiveResult answers below.
        login.findViewById(R.id.addImageSignUp).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        driver.run(200);
        // the gallery answers with a picture
        File picture = File.createTempFile("avatar", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(login).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Weight, height and date each open a dialog. Pressing its positive button accepts the
        // value offered, and a short run lets the form settle before the next field.
        for (int field : new int[]{R.id.weightEditText, R.id.heightEditText, R.id.dateEditText}) {
            login.findViewById(field).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            driver.run(100);
        }
    }

    /** Leaving the app and starting it again opens the main screen as the same user, without the login screen. */
    private static void assertResumes(AppDriver driver) {
        // The _id read before closing is the one expected after the relaunch.
        String user = PreferencesHelper.readString(RuntimeEnvironment.getApplication(), "_id", "");
        driver.closeAll();
        driver.launch();
        // The wait ends once either screen is on top. Its result is not checked, because the next
        // assertion reports which activity is in front.
        driver.runUntil(() -> driver.top() instanceof LoginActivity || driver.top() instanceof LoggedInActivity, 60000);
        assertTrue("in front: " + driver.top(), driver.top() instanceof LoggedInActivity);
        // The same _id after the relaunch shows that the same user was resumed rather than a new
        // one made.
        assertEquals(user, PreferencesHelper.readString(RuntimeEnvironment.getApplication(), "_id", ""));
    }
}
