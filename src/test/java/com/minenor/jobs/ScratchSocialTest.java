package com.minenor.jobs;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import com.minenor.*;
import com.minenor.activities.LoggedInActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchSocialTest {
    @BeforeClass public static void b() throws Exception { Backend.start(); }
    @Test public void pull() throws Exception {
        AppDriver driver = new AppDriver();
        LoggedInActivity main = TestDevice.logIn(driver, "Scr Atch", "female");
        RecyclerView grid = MosaicJobsTest.mosaic(driver, main);
        driver.run(3000);
        SwipeRefreshLayout s = main.findViewById(R.id.swipeRefreshLayout);
        System.out.println("SCRATCH before w=" + s.getWidth() + " h=" + s.getHeight() + " refreshing=" + s.isRefreshing() + " canUp=" + grid.canScrollVertically(-1) + " shown=" + s.isShown());
        MosaicJobsTest.pull(driver, s);
        System.out.println("SCRATCH after refreshing=" + s.isRefreshing());
        driver.run(3000);
        System.out.println("SCRATCH later refreshing=" + s.isRefreshing());
    }
}
