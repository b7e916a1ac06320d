package com.minenor.jobs;

import static org.junit.Assert.assertNotNull;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.LoginActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 to 7: the ways to log in, resuming a session, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Before
    public void device() {
        TestDevice.prepare();
    }

    @Test
    public void facebookLoginLandsOnMainScreen() throws Exception {
        TestDevice.signInAccount("Ana Lopez", "female");
        AppDriver driver = new AppDriver();
        driver.launch();
        LoginActivity login = driver.waitFor(LoginActivity.class, 30000);
        assertNotNull(login);
        driver.run(500);
        login.findViewById(R.id.facebook_login_button_in_main_login_fragment).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        assertNotNull(main);
    }
}
