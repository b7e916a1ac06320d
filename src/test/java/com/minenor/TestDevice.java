package com.minenor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.LoginActivity;
import com.minenor.util.PreferencesHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicLong;

/** The phone a test runs on: terms already accepted, a GPS position, and the account its sign-in services hold. */
public final class TestDevice {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);

    private TestDevice() {
    }

    /** A phone in Madrid on which the intro's terms were accepted. */
    public static void prepare() {
        Context app = RuntimeEnvironment.getApplication();
        PreferencesHelper.writeBoolean(app, "showtuto", true);
        locate();
    }

    /** The phone's GPS has just found where it is: Madrid. */
    public static void locate() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
    }

    /** Starts the app and logs in with Facebook as a new account: the main screen. */
    public static LoggedInActivity logIn(AppDriver driver, String name, String gender) throws Exception {
        prepare();
        signInAccount(name, gender);
        driver.launch();
        LoginActivity login = driver.waitFor(LoginActivity.class, 30000);
        login.findViewById(R.id.facebook_login_button_in_main_login_fragment).performClick();
        LoggedInActivity main = driver.waitFor(LoggedInActivity.class, 60000);
        if (main == null) {
            throw new AssertionError("no main screen after the Facebook login; in front: " + driver.top());
        }
        return main;
    }

    /** A new account in the sign-in services (a unique id, phone and e-mail), used by the next sign-in. */
    public static String signInAccount(String name, String gender) throws Exception {
        long n = NEXT.incrementAndGet();
        File file = File.createTempFile("account", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write("id=" + (10000000000L + n) + "\nname=" + name + "\nfirst_name=" + name.split(" ")[0]
                    + "\nlast_name=" + name.substring(name.indexOf(' ') + 1) + "\nemail=user" + n + "@example.com"
                    + "\ngender=" + gender + "\nbirthday=05/20/1995\nphone=+346" + String.format("%08d", n % 100000000)
                    + "\npicture=\n");
        }
        System.setProperty("signin.account", file.getPath());
        return String.valueOf(10000000000L + n);
    }
}
