/*
 * Tests how connection sessions are recorded from the system's broadcasts and by AsyncTaskService,
 * with traffic counters set through UidTrafficStats. Each test sets total and per-app byte counts,
 * sends a broadcast, and checks the stored baseline, the per-app snapshot, the session and app
 * rows, and the notification. A session's usage is the total counter at its end minus the baseline
 * taken when it began. An app gets a row only when its counter grew since the snapshot.
 */
package com.dravatro.datamonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Html;

import com.dravatro.datamonitor.activity.AppListInSessionActivity;
import com.dravatro.datamonitor.service.AsyncTaskService;
import com.dravatro.datamonitor.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Arrays;
import java.util.Collections;

import static com.dravatro.datamonitor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 to 13: sessions recorded from the system's broadcasts and by the background service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidTrafficStats.class)
public class RecordingTest {

    /**
     * The expected rows below are written as these columns joined by '|', in the order selected.
     */
    private static final String SESSION_ROWS = "SELECT id, DataUsage, NetworkType FROM SessionWiseData";
    private static final String APP_ROWS = "SELECT id, AppName, DataUsage, NetworkType FROM AppUsageInSession";
    /**
     * Only the test's own packages are compared, sorted by name, so rows for other installed apps
     * do not matter.
     */
    private static final String SNAPSHOT = "SELECT AppName, DataUsage FROM TempAppUsageInSession WHERE AppPackageName LIKE 'com.example.%' ORDER BY AppName";

    @Before
    public void setUp() {
        installApp("com.example.browser", "Browser", 10001, true);
        // A label with markup, as a styled label resource gives, comes as a Spanned, not a String.
        installApp("com.example.mail", Html.fromHtml("<b>Mail</b>"), 10002, true);
        // Installed with the flag off, Notes never appears in the snapshot even though it has used
        // 9 MiB.
        installApp("com.example.notes", "Notes", 10003, false);
        // This usage never changes, so no session may count it.
        UidTrafficStats.setUidBytes(10003, 9 * MB, 0);
    }

    /** Total traffic and the browser's and mail's, in MiB. */
    private static void traffic(int total, int browser, int mail) {
        ShadowTrafficStats.setTotalRxBytes((int) (total * MB));
        // With nothing sent, the total is the received count alone.
        ShadowTrafficStats.setTotalTxBytes(0);
        UidTrafficStats.setUidBytes(10001, browser * MB, 0);
        // Mail's usage is on the send side, so per-app usage counts sent bytes as well as received
        // ones.
        UidTrafficStats.setUidBytes(10002, 0, mail * MB);
    }

    private static void broadcast(String action, int network) {
        // The network is set before the broadcast so the receiver sees the new state when it runs.
        setNetwork(network);
        context().sendBroadcast(new Intent(action));
        // Runs the queued receivers and their posted work before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing has been posted under this id, which the service test relies
        // on.
        return shadowOf(manager).getNotification(5162);
    }

    private static void assertOpensSession(Notification notification, String sessionId) {
        // The saved intent is the one the notification's PendingIntent launches when tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppListInSessionActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(sessionId, tap.getStringExtra("SESSION_ID"));
    }

    @Test
    public void wifiSessionIsRecordedWithTheAppsWhoseUsageGrew() {
        traffic(10, 2, 1);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.TYPE_WIFI);
        assertEquals("Wi-Fi", Utils.getFromUserDefaults(context(), "current_network"));
        assertEquals(10.0, Utils.getDoubleFromUserDefaults(context(), "temp_data_usage"), 1e-9);
        assertEquals(Arrays.asList("Browser|2", "Mail|1"), rows(SNAPSHOT));

        // Session usage 15 - 10 = 5; Browser grew 5 - 2 = 3, and Mail stayed at 1, so it gets no
        // row.
        traffic(15, 5, 1);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, -1);
        assertEquals(Arrays.asList("1|5|Wi-Fi"), rows(SESSION_ROWS));
        assertEquals(Arrays.asList("1|Browser|3|Wi-Fi"), rows(APP_ROWS));
        assertEquals("Disconnected", Utils.getFromUserDefaults(context(), "current_network"));
        assertEquals("Disconnected: Data Usage in this Session : 5.0 MB", notification().extras.getString(Notification.EXTRA_TEXT));
        assertOpensSession(notification(), "1");

        // A disconnect with no open session must add no row.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, -1);
        assertEquals(1, rows("SELECT id FROM SessionWiseData").size());

        // A second session while the first notification was never tapped: its tap opens the second.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.TYPE_MOBILE);
        // The mobile baseline was taken at 15, so this session used 23 - 15 = 8 MiB.
        traffic(23, 5, 4);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, -1);
        assertEquals("Disconnected: Data Usage in this Session : 8.0 MB", notification().extras.getString(Notification.EXTRA_TEXT));
        assertOpensSession(notification(), "2");
    }

    @Test
    public void handoverFromWifiToMobileRecordsTheWifiSessionThenStartsTheMobileOne() {
        traffic(10, 2, 1);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.TYPE_WIFI);
        // Connecting to mobile must close the Wi-Fi session first, using these counts.
        traffic(15, 5, 1);

        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.TYPE_MOBILE);
        assertEquals(Arrays.asList("1|5|Wi-Fi"), rows(SESSION_ROWS));
        assertEquals(Arrays.asList("1|Browser|3|Wi-Fi"), rows(APP_ROWS));
        assertOpensSession(notification(), "1");

        // The mobile baseline is 15 with Mail at 1, so the session used 2 and only Mail grew (3 -
        // 1).
        traffic(17, 5, 3);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, -1);
        assertEquals(Arrays.asList("1|5|Wi-Fi", "2|2|Mobile"), rows(SESSION_ROWS));
        assertEquals(Arrays.asList("1|Browser|3|Wi-Fi", "2|Mail|2|Mobile"), rows(APP_ROWS));
    }

    @Test
    public void bootEmptiesSnapshotAndTakesNewBaseline() {
        traffic(10, 2, 1);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.TYPE_WIFI);
        // The counters restart after a reboot, so they fall below the old baseline.
        traffic(3, 1, 0);

        // Boot drops the old snapshot without taking a new one, and takes the current total, 3, as
        // the baseline.
        broadcast(Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.TYPE_MOBILE);
        assertEquals(Collections.emptyList(), rows("SELECT * FROM TempAppUsageInSession"));
        assertEquals(3.0, Utils.getDoubleFromUserDefaults(context(), "temp_data_usage"), 1e-9);
        assertEquals("Mobile", Utils.getFromUserDefaults(context(), "current_network"));
    }

    @Test
    public void shutdownRecordsTheOpenSessionOnce() {
        traffic(10, 2, 1);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.TYPE_MOBILE);
        // Total 12 - 10 = 2; only Mail grew, 3 - 1 = 2.
        traffic(12, 2, 3);

        broadcast(Intent.ACTION_SHUTDOWN, ConnectivityManager.TYPE_MOBILE);
        assertEquals(Arrays.asList("1|2|Mobile"), rows(SESSION_ROWS));
        assertEquals(Arrays.asList("1|Mail|2|Mobile"), rows(APP_ROWS));

        // After shutdown has recorded the session, a later disconnect finds nothing open to
        // record.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, -1);
        assertEquals(1, rows("SELECT id FROM SessionWiseData").size());
        assertEquals(1, rows(APP_ROWS).size());
    }

    @Test
    public void dateChangeRecordsNothing() {
        traffic(10, 2, 1);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.TYPE_WIFI);
        traffic(15, 5, 1);

        // The date change must leave the open session, its baseline of 10 and its snapshot
        // untouched.
        broadcast(Intent.ACTION_DATE_CHANGED, ConnectivityManager.TYPE_WIFI);
        assertEquals(Collections.emptyList(), rows("SELECT * FROM SessionWiseData"));
        assertEquals(Arrays.asList("Browser|2", "Mail|1"), rows(SNAPSHOT));
        assertEquals(10.0, Utils.getDoubleFromUserDefaults(context(), "temp_data_usage"), 1e-9);
    }

    private static void startService(int type) throws Exception {
        // TYPE picks the job: 0 takes the snapshot, 1 records the session's apps and notifies. The
        // notification takes its usage from DATA_USED, not from the counters.
        Intent intent = new Intent(context(), AsyncTaskService.class)
                .putExtra("SESSION_ID", "7").putExtra("NETWORK_TYPE", "Mobile")
                .putExtra("DATA_USED", 2.5).putExtra("TYPE", type);
        Robolectric.buildService(AsyncTaskService.class, intent).create().startCommand(0, 1);
        // The service's work runs in the background, so results are checked only after it has
        // finished.
        finishBackgroundWork();
    }

    @Test
    public void serviceTakesSnapshotThenRecordsSessionAppsAndNotifies() throws Exception {
        runAsyncTasksInBackground();
        traffic(10, 2, 1);
        startService(0);
        assertEquals(Arrays.asList("Browser|2", "Mail|1"), rows(SNAPSHOT));
        assertNull(notification());

        // Mail grew 4 - 1 = 3; Browser did not grow and gets no row.
        traffic(14, 2, 4);
        startService(1);
        assertEquals(Arrays.asList("7|Mail|3|Mobile"), rows(APP_ROWS));
        assertEquals("Disconnected: Data Usage in this Session : 2.5 MB", notification().extras.getString(Notification.EXTRA_TEXT));
        assertOpensSession(notification(), "7");

        // A sticky restart after the process was killed delivers no intent: nothing to do.
        AsyncTaskService restarted = Robolectric.buildService(AsyncTaskService.class).create().get();
        // With a null intent, the service stops itself.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
