/*
 * Drives the app through a Robolectric run with AppDriver, against a Backend started once for the
 * whole class. The first test moves the intro pager to the last of its four pages, accepts the
 * terms, and expects the splash screen and a stored "showtuto" flag set to true. The second test
 * writes that same flag before launching and then waits for the login screen. It also checks the
 * stored "location" value.
 */
package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.R;
import com.minenor.activities.LoginActivity;
import com.minenor.activities.SplashActivity;
import com.minenor.activities.TutorialAppIntro;
import com.minenor.util.PreferencesHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the intro slides and terms on first run, then the start-up checks up to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once for the class, before either test, so both launches talk to the same backend.
        Backend.start();
    }

    @Test
    public void firstRunShowsIntroAndTermsThenSplash() {
        AppDriver driver = new AppDriver();
        TutorialAppIntro intro = (TutorialAppIntro) driver.launch();
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last page of the four counted above; the accept button is looked up only
        // after run(200) has let the page change go through.
        pager.setCurrentItem(3);
        driver.run(200);
        View accept = intro.findViewById(R.id.accept_terms);
        assertNotNull(accept);
        accept.performClick();
        assertNotNull(driver.waitFor(SplashActivity.class, 2000));
        assertTrue(PreferencesHelper.readBoolean(RuntimeEnvironment.getApplication(), "showtuto", false));
    }

    @Test
    public void startUpChecksLeadToLogin() {
        PreferencesHelper.writeBoolean(RuntimeEnvironment.getApplication(), "showtuto", true);
        AppDriver driver = new AppDriver();
        driver.launch();
        // Thirty seconds are allowed because the start-up checks lie between the splash screen and
        // the login screen.
        assertNotNull(driver.waitFor(LoginActivity.class, 30000));
        assertEquals("United States", PreferencesHelper.readString(RuntimeEnvironment.getApplication(), "location", null));
    }
}
