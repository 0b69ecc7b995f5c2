/*
 * Starts the app at the activity the manifest marks as launcher and follows it to the dashboard,
 * with per-uid traffic served by UidTrafficStats. launch() starts the launcher, and
 * dashboardFrom() checks its hand-over before building the dashboard and printing what it shows. A
 * first launch records a traffic baseline and per-app rows; a later one records nothing and only
 * waits about three seconds.
 */
package com.dravatro.datamonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Html;

import com.dravatro.datamonitor.activity.DashboardActivity;
import com.dravatro.datamonitor.util.DataMonitor;
import com.dravatro.datamonitor.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Arrays;

import static com.dravatro.datamonitor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, and the app's start in its host: the launcher activity named by the manifest is started,
 * the app goes on to the dashboard, and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidTrafficStats.class)
public class AppStartTest {

    @Before
    public void setUp() {
        // AsyncTasks go to one background thread, so finishBackgroundWork() can wait for the
        // splash's work to end.
        runAsyncTasksInBackground();
    }

    private Activity launch() throws Exception {
        // Resolving by action, category and package follows whichever activity the manifest names;
        // the resolved activity is then started with this same intent.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        ResolveInfo launcher = context().getPackageManager().resolveActivity(main, 0);
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    }

    private Activity dashboardFrom(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SPLASH", next.getStringExtra("FROM"));
        assertTrue(splash.isFinishing());
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        System.out.println("Screen: " + shownTexts(dashboard.getWindow().getDecorView()));
        return dashboard;
    }

    @Test
    public void firstLaunchRecordsBaselineAndAppsThenOpensDashboard() throws Exception {
        // Only Browser requests INTERNET, and only it gets a row below; its HTML label is expected
        // back as the plain name Browser.
        installApp("com.example.browser", Html.fromHtml("<b>Browser</b>"), 10001, true);
        installApp("com.example.notes", "Notes", 10002, false);
        // 3 MB received plus 1 MB sent make the 4 in Browser's row; the totals 6 + 2 make
        // temp_data_usage 8.0.
        UidTrafficStats.setUidBytes(10001, 3 * MB, MB);
        ShadowTrafficStats.setTotalRxBytes((int) (6 * MB));
        ShadowTrafficStats.setTotalTxBytes((int) (2 * MB));
        setNetwork(android.net.ConnectivityManager.TYPE_WIFI);

        assertTrue(context() instanceof DataMonitor);
        Activity splash = launch();
        // Waits for the splash's AsyncTasks and runs what they posted; by then the dashboard has
        // been started.
        finishBackgroundWork();
        Activity dashboard = dashboardFrom(splash);

        assertEquals("1", Utils.getFromUserDefaults(dashboard, "app_first_visit"));
        assertEquals("Wi-Fi", Utils.getFromUserDefaults(dashboard, "current_network"));
        assertEquals(8.0, Utils.getDoubleFromUserDefaults(dashboard, "temp_data_usage"), 1e-9);
        assertTrue(Utils.getLongFromUserDefaults(dashboard, "installation_date") > 0);
        assertTrue(Utils.getLongFromUserDefaults(dashboard, "session_start_time") > 0);
        // The LIKE filter keeps only the packages installed by this test.
        assertEquals(Arrays.asList("Browser|com.example.browser|4"),
                rows("SELECT AppName, AppPackageName, DataUsage FROM TempAppUsageInSession WHERE AppPackageName LIKE 'com.example.%'"));
    }

    @Test
    public void laterLaunchOpensDashboardAfterThreeSeconds() throws Exception {
        // With the first visit marked done, the splash records nothing and only waits.
        Utils.saveToUserDefaults(context(), "app_first_visit", "1");

        Activity splash = launch();
        // idleFor advances the main looper's clock: nothing has started at 2900 ms, and the next
        // 100 ms reaches the 3000 ms hand-over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dashboardFrom(splash);
        // A later launch leaves the session's app table empty.
        assertEquals(Arrays.asList(), rows("SELECT * FROM TempAppUsageInSession"));
    }
}
