/*
 * Drives the app end to end under Robolectric against a test backend to check profile and avatar
 * editing, the refusal of an e-mail address already in use, and the account verify link. Each test
 * builds an AppDriver, reaches the main or profile screen through a sign-in helper, then taps
 * views and pumps the driver with run, runUntil or waitFor until the expected screen, dialog or
 * toast appears. Avatar pictures come from jpeg(), handed to the app either by writing the file
 * the camera intent asked for or by registering a content stream for a gallery pick. The post and
 * get helpers call the backend over HttpURLConnection to seed accounts and to read served files
 * and mail.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.Peer;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.LoginActivity;
import com.minenor.activities.ProfileActivity;
import com.minenor.activities.VerifyAccountActivity;
import com.minenor.util.PreferencesHelper;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 19 and 27: editing one's own profile and avatar, the account's verify link. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Base address for seeding calls made through post; tests append paths such as "access-auth".
     */
    static final String BE = "https://api.backend.example/app/";

    /**
     * Runs once before any test of the class, so all tests share one started backend.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /** Taps a tab of the main screen. */
    static void tab(LoggedInActivity main, int index) {
        // The tab strip is the TabLayout's first child and its children are the tab views in
        // order, so index 3 clicks the fourth tab; a click goes through the tab view's own
        // handling rather than calling select().
        TabLayout tabs = main.findViewById(R.id.main_three_tablayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
    }

    /** Taps OK on the dialog in front (a picker of the profile form). */
    static void ok(AppDriver driver) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog must be an AlertDialog or the cast throws; advancing the driver 300 ms
        // lets the OK handling settle before the caller's next tap.
        driver.run(300);
    }

    @Test
    public void editProfileAndAvatar() throws Exception {
        AppDriver driver = new AppDriver();
        // A freshly logged-in account has an incomplete profile, so the welcome dialog tagged
        // WELCOMELOLLIPOP is expected right away.
        LoggedInActivity main = TestDevice.logIn(driver, "Eva Ruiz", "female");
        // a new user is asked to complete the profile
        DialogFragment missing = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WELCOMELOLLIPOP");
        assertNotNull(missing);
        missing.getDialog().findViewById(R.id.updateProfileButton).performClick();
        ProfileActivity profile = driver.waitFor(ProfileActivity.class, 5000);

        // avatar from the camera: the camera app writes the picture where the app asked and answers OK
        profile.findViewById(R.id.addImage).performClick();
        // Must follow the addImage tap directly, since takePhoto answers whichever alert dialog
        // was shown last.
        takePhoto(profile);
        // The user's id names the avatar file, so the stored photo path should end in the id
        // followed by ".jpg".
        String id = PreferencesHelper.readString(profile, "_id", "");
        // Waits for both the stored path and uploadBusy turning false; the path alone could be set
        // before the upload finishes and the fetch below would then fail.
        assertTrue(driver.runUntil(() -> PreferencesHelper.readString(profile, "photo", "").endsWith(id + ".jpg") && !profile.uploadBusy, 20000));
        byte[] served = get("https://api.backend.example/app/images/avatares/" + id + ".jpg");
        // 0xFF 0xD8 is the JPEG start marker; masking with 0xFF turns a signed byte such as -1
        // back into 255 before the comparison.
        assertTrue(served.length > 100 && (served[0] & 0xFF) == 0xFF && (served[1] & 0xFF) == 0xD8);

        ((EditText) profile.findViewById(R.id.userName)).setText("Eva Ruiz Lopez");
        ((EditText) profile.findViewById(R.id.mosaicDescription)).setText("Hiking and jazz");
        // Each picker opens a dialog and ok accepts whatever it currently shows, so weight, height
        // and birth date get values without moving the pickers.
        profile.findViewById(R.id.weightEditText).performClick();
        ok(driver);
        profile.findViewById(R.id.heightEditText).performClick();
        ok(driver);
        profile.findViewById(R.id.dateEditText).performClick();
        ok(driver);
        profile.findViewById(R.id.save_button_in_profile_activity).performClick();
        assertNotNull(driver.waitFor(LoggedInActivity.class, 15000));
        // Compared against the string resource, so the check follows whatever locale the resources
        // resolve to.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast());

        // after a restart the profile shows what was saved
        driver.closeAll();
        driver = new AppDriver();
        driver.launch();
        main = driver.waitFor(LoggedInActivity.class, 30000);
        assertNotNull(main);
        // The profile is complete now, so no welcome dialog may appear.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("WELCOMELOLLIPOP"));
        // The fourth tab holds the entry to the user's own public profile.
        tab(main, 3);
        driver.run(500);
        main.findViewById(R.id.myPublicProfileLayout).performClick();
        ProfileActivity again = driver.waitFor(ProfileActivity.class, 5000);
        assertEquals("Eva Ruiz Lopez", ((EditText) again.findViewById(R.id.userName)).getText().toString());
        assertEquals("Hiking and jazz", ((EditText) again.findViewById(R.id.mosaicDescription)).getText().toString());

        // something covers part of the screen for a moment: a friend's call still rings on it
        driver.coverPartly();
        Peer friend = Peer.register("Leo Amigo", "male");
        friend.call("POST", Peer.BE + "auth/directCall", "receiver_id", id, "notification_category", "CALL_SEND");
        // Even with part of the screen covered, the incoming call dialog must be added to the
        // profile screen's framework fragment manager.
        assertTrue(driver.runUntil(() -> again.getFragmentManager().findFragmentByTag("InternalcallDialog") != null, 20000));
        friend.close();
    }

    @Test
    public void emailInUseIsRefused() throws Exception {
        // nanoTime makes both the address and the provider id fresh on each run, so no earlier
        // account holds them.
        String taken = "taken" + System.nanoTime() + "@example.com";
        // Registers another account with this address directly on the backend before the app user
        // tries to claim it.
        post(BE + "access-auth", "provider_id=" + System.nanoTime() + "&name=Other&email=" + taken);
        AppDriver driver = new AppDriver();
        LoggedInActivity main = signUpByPhone(driver, "Luz Mar");
        tab(main, 3);
        driver.run(500);
        main.findViewById(R.id.myPublicProfileLayout).performClick();
        ProfileActivity profile = driver.waitFor(ProfileActivity.class, 5000);
        EditText email = profile.findViewById(R.id.userEmail);
        // A phone sign-up leaves the e-mail field editable, which this test depends on.
        assertTrue(email.isEnabled());
        email.setText(taken);
        profile.findViewById(R.id.save_button_in_profile_activity).performClick();
        assertTrue(driver.runUntil(() -> profile.getSupportFragmentManager().findFragmentByTag("EmailInUseDialog") != null, 15000));
        assertTrue(driver.texts().contains(profile.getString(R.string.email_in_use)));
        // The profile screen must still be on top, so the refused save neither saved nor navigated
        // away.
        assertEquals(profile, driver.top());
    }

    @Test
    public void verifyLinkVerifiesOnce() throws Exception {
        // an account signed up by e-mail; the link comes in the mail the server sent
        String email = "ines" + System.nanoTime() + "@example.com";
        // An e-mail sign-up makes the backend put a mail into the test mailbox read below.
        post(BE + "access-auth", "name=Ines&password=secret1&email=" + email);
        // The mailbox answers with a JSON array of mails; the first mail's whole text is used as
        // the link.
        String link = new JSONArray(new String(get("https://api.backend.example/mailbox/" + email), "UTF-8")).getJSONObject(0).getString("text");
        TestDevice.prepare();
        AppDriver driver = new AppDriver();
        Context app = RuntimeEnvironment.getApplication();
        // The same link is opened twice: the first visit must show the verified toast and the
        // second the already-verified one, which proves a link verifies only once.
        for (String toast : new String[]{app.getString(R.string.account_has_been_verified), app.getString(R.string.account_already_verified)}) {
            // A VIEW intent with the link is how a tapped mail link reaches the app, and it must
            // land on VerifyAccountActivity.
            assertTrue(driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), null) instanceof VerifyAccountActivity);
            assertTrue(driver.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 15000));
        }
    }

    /** A sign-up by phone (Account Kit), then the sign-up form with an avatar from the gallery: the main screen. */
    static LoggedInActivity signUpByPhone(AppDriver driver, String name) throws Exception {
        TestDevice.prepare();
        // The account is prepared before launch so the phone sign-in the app starts can complete
        // with it.
        TestDevice.signInAccount(name, "female");
        driver.launch();
        driver.waitFor(LoginActivity.class, 30000).findViewById(R.id.phoneNumber).performClick();
        // The sign-up form may sit on a different activity than LoginActivity, so the wait checks
        // whatever activity is on top.
        assertTrue(driver.runUntil(() -> driver.top().findViewById(R.id.nameSignUpEditText) != null, 30000));
        Activity login = driver.top();
        ((EditText) login.findViewById(R.id.nameSignUpEditText)).setText(name);
        login.findViewById(R.id.addImageSignUp).performClick();
        // Must follow the addImageSignUp tap, since it answers the latest alert dialog.
        pickFromGallery(login);
        login.findViewById(R.id.weightEditText).performClick();
        ok(driver);
        login.findViewById(R.id.heightEditText).performClick();
        ok(driver);
        login.findViewById(R.id.dateEditText).performClick();
        ok(driver);
        login.findViewById(R.id.register_next_button).performClick();
        // Registration goes through the backend, hence the long 60-second wait for the main
        // screen.
        return driver.waitFor(LoggedInActivity.class, 60000);
    }

    /** Picks the camera in the app's picture-source dialog; the camera app writes a picture where asked and answers OK. */
    static void takePhoto(Activity activity) throws Exception {
        // Item 0 of the picture-source list is the camera; pickFromGallery uses item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Takes the intent the activity started for a result; the action check proves the camera
        // was the one asked.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the file behind the app's FileProvider Uri (external-path "tmp_lollipop")
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri's last path segment is the file's name inside that folder, so the app finds its
        // picture where it expects it.
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "tmp_lollipop/" + output.getLastPathSegment()))) {
            out.write(jpeg());
        }
        // With EXTRA_OUTPUT the picture travels in the file, so the result carries no data intent.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Picks the gallery in the app's picture-source dialog; the gallery app answers with a picture's content Uri. */
    static void pickFromGallery(Activity activity) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Registering the stream makes opening this Uri through the content resolver yield the
        // JPEG bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg()));
        // The picked picture's Uri rides as the result intent's data, as a gallery pick returns
        // it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    static byte[] jpeg() {
        // A 1200 x 900 image encodes to well over the 100 bytes the avatar check needs; each call
        // encodes a new array.
        Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Sends form as the request body, already in key=value&key=value shape; only the first token,
     * if given, is used as a Bearer header.
     */
    static String post(String url, String form, String... token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token.length > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + token[0]);
        }
        // Enabling output makes HttpURLConnection send the body as a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        // getInputStream throws on an HTTP error status, so a refused request fails the calling
        // test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Reads the whole response body as raw bytes; an error status throws as in post.
     */
    static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
