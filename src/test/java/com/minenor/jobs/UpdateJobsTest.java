package com.minenor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import com.minenor.AppDriver;
import com.minenor.Backend;
import com.minenor.R;
import com.minenor.activities.SplashActivity;
import com.minenor.fragments.UpdateAppDialogFragment;
import com.minenor.util.PreferencesHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 30: the forced update, when the server's minimum version is above the installed one (versionCode 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Set ahead of Backend.start(), which runs once for the class, so the only test sees a
        // minimum of 5 against the installed versionCode 1.
        System.setProperty("backend.minVersion", "5");
        Backend.start();
    }

    @Test
    public void oldVersionMustUpdate() {
        PreferencesHelper.writeBoolean(RuntimeEnvironment.getApplication(), "showtuto", true);
        AppDriver driver = new AppDriver();
        driver.launch();
        SplashActivity splash = driver.waitFor(SplashActivity.class, 5000);
        String tag = splash.getString(R.string.update);
        // runUntil keeps checking the fragment manager for up to 30000 ms; a false result means
        // the dialog never appeared, and the assertion fails.
        assertTrue(driver.runUntil(() -> splash.getFragmentManager().findFragmentByTag(tag) != null, 30000));
        Dialog dialog = ((DialogFragment) splash.getFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(splash.getFragmentManager().findFragmentByTag(tag) instanceof UpdateAppDialogFragment);
        // Back is sent to the dialog itself; the dialog must still be showing and the splash must
        // still be on top, so the forced update cannot be dismissed this way.
        dialog.onBackPressed();
        driver.run(200);
        assertTrue(dialog.isShowing());
        assertEquals(SplashActivity.class, driver.top().getClass());

        View choice = dialog.findViewById(R.id.radiogroup_layout_update_app_dialog);
        dialog.findViewById(R.id.radiobutton_apk_update_dialog).performClick();
        assertEquals(View.GONE, choice.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.text_alert).getVisibility());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.VISIBLE, choice.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.text_alert).getVisibility());

        // the dialog exits after asking for the store
        assertEquals(0, AppDriver.exitStatus(() -> dialog.findViewById(R.id.btn_download).performClick()));
        // Read after the click from the intents Robolectric recorded for the application, since
        // the click also ended the run with exit status 0.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.minenor", store.getDataString());
    }
}
