package com.minenor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): backend replacement first, a phone that knows its position (TestDevice), then the
 * launcher activity with the application created first, run for -Dseconds, then a screenshot (-Dscreenshot) and the
 * front activity's name and texts; the app's storage stays in -Ddevice.dir for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = DeviceApplication.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        TestDevice.locate();
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.run(Long.parseLong(System.getProperty("seconds", "10")) * 1000);
        File picture = new File(System.getProperty("screenshot", "target/screenshot.png"));
        driver.screenshot(picture);
        System.out.println("== In front: " + driver.top().getClass().getName() + " (screenshot " + picture.getAbsolutePath() + ")");
        System.out.print(driver.texts());
        driver.closeAll();
        ((DeviceApplication) RuntimeEnvironment.getApplication()).saveStorage();
    }
}
