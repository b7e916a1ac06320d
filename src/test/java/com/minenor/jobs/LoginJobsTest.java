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
        LoggedInActivity main = TestDevice.logIn(new AppDriver(), "Ana Lopez", "female");
        assertNotNull(main);
    }
}
