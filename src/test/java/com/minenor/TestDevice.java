package com.minenor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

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
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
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
