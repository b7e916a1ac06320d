/*
 * Checks the MEETWO flavor's LoginActivityV2 through two of its buttons, both handled by
 * assertLogsIn. A new device account signs in, and the main screen must open with that account's
 * name and gender, plus a photo tied to its id, stored in preferences.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.DeviceApplication;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.LoggedInActivity;
import com.minenor.util.PreferencesHelper;
import com.minenor.v2.view.activities.LoginActivityV2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 32: the second login form (flavor MEETWO) with Google or Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class)
public class LoginV2JobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // The flavor property is set before Backend.start() and before any launch.
        System.setProperty("flavor", "MEETWO");
        Backend.start();
    }

    @Before
    public void device() {
        // Runs before every test, so each one begins on a freshly prepared device.
        TestDevice.prepare();
    }

    @Test
    public void googleLoginLandsOnMainScreen() throws Exception {
        assertLogsIn(R.id.login_v2_google_button, "Iris Mora", "female");
    }

    @Test
    public void facebookLoginLandsOnMainScreen() throws Exception {
        assertLogsIn(R.id.login_v2_facebook_button, "Pablo Vega", "male");
    }

    /**
     * Takes the id of the button to tap, so one body serves both login buttons.
     */
    private static void assertLogsIn(int button, String name, String gender) throws Exception {
        String id = TestDevice.signInAccount(name, gender);
        AppDriver driver = new AppDriver();
        driver.launch();
        LoginActivityV2 login = driver.waitFor(LoginActivityV2.class, 30000);
        assertNotNull("in front: " + driver.top(), login);
        login.findViewById(button).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        assertNotNull("in front: " + driver.top(), main);
        assertEquals(name, PreferencesHelper.readString(main, "name", ""));
        assertEquals(gender, PreferencesHelper.readString(main, "gender", ""));
        // The stored photo value must contain the id returned by signInAccount, which ties the
        // picture to this account.
        assertTrue(PreferencesHelper.readString(main, "photo", "").contains(id));
    }
}
