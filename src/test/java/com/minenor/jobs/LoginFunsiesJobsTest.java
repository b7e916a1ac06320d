/*
 * Checks the FUNSIES flavor: a fresh device account signed in from LoginActivityV2 must reach a
 * main screen whose R.id.main_three_tablayout has exactly three tabs.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.DeviceApplication;
import com.minenor.R;
import com.minenor.TestDevice;
import com.minenor.activities.LoggedInActivity;
import com.minenor.v2.view.activities.LoginActivityV2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7 for the flavor FUNSIES: its main screen has no mosaic, three tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class)
public class LoginFunsiesJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // The flavor property is set before Backend.start() and before the test launches the app.
        System.setProperty("flavor", "FUNSIES");
        Backend.start();
    }

    @Test
    public void mainScreenHasThreeTabs() throws Exception {
        TestDevice.prepare();
        TestDevice.signInAccount("Noa Pena", "female");
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.waitFor(LoginActivityV2.class, 30000).findViewById(R.id.login_v2_facebook_button).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        // If the wait fails, the message names the activity on top, which shows where the flow
        // stopped.
        assertNotNull("in front: " + driver.top(), main);
        // LoginJobsTest sets no flavor and expects four tabs on this same layout.
        assertEquals(3, ((TabLayout) main.findViewById(R.id.main_three_tablayout)).getTabCount());
    }
}
