/*
 * Drives the dashboard's pages, the History list, one session's app list and the Interstitial
 * counters against sessions that addSession writes to the database. Each dashboard(...) call
 * builds a new resumed DashboardActivity, so its pages read whatever was stored before it, and
 * page() pulls a fragment out of it. Sessions are timed with at(), so their day and clock texts
 * are known, and rows are compared as text read from their views.
 */
package com.dravatro.datamonitor;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatro.datamonitor.activity.AppListInSessionActivity;
import com.dravatro.datamonitor.activity.BaseActivity;
import com.dravatro.datamonitor.activity.DashboardActivity;
import com.dravatro.datamonitor.fragment.HistoryFragment;
import com.dravatro.datamonitor.fragment.HomeFragment;
import com.dravatro.datamonitor.util.Constant;
import com.dravatro.datamonitor.util.Interstitial;
import com.dravatro.datamonitor.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.dravatro.datamonitor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 7, 8 and 14: the dashboard's pages, the session history, one session's apps, ad counting. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Builds a local-time timestamp within one fixed month and year, so the day decides which
     * history header a session falls under; milliseconds stay as Calendar.getInstance() had them,
     * which the minute-level texts checked here do not show.
     */
    static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * setup() takes the dashboard to resumed, so its pager has created its pages; FROM chooses the
     * page it opens on.
     */
    static DashboardActivity dashboard(String from) {
        return Robolectric.buildActivity(DashboardActivity.class,
                new Intent(context(), DashboardActivity.class).putExtra("FROM", from)).setup().get();
    }

    /**
     * Both pages exist even when only one is current, since the pager also keeps the neighbouring
     * page; the first fragment of the asked type is returned, or the test fails.
     */
    static <T extends Fragment> T page(DashboardActivity dashboard, Class<T> type) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsHomeAndHistoryAndOpensOnHistoryFromAppList() {
        DashboardActivity fromSplash = dashboard("SPLASH");
        ViewPager pager = (ViewPager) fromSplash.findViewById(R.id.viewPager);
        // Any FROM other than APPLIST opens the Home page.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Home", pager.getAdapter().getPageTitle(0));
        assertEquals("History", pager.getAdapter().getPageTitle(1));
        assertNotNull(page(fromSplash, HomeFragment.class).getView().findViewById(R.id.radioGroup));
        assertNotNull(page(fromSplash, HistoryFragment.class).getView().findViewById(R.id.lvSession));

        DashboardActivity fromAppList = dashboard("APPLIST");
        assertEquals(1, ((ViewPager) fromAppList.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void historyListsSessionsNewestFirstUnderDateHeaders() {
        // No sessions are stored yet, so the empty text shows.
        View empty = page(dashboard("APPLIST"), HistoryFragment.class).getView();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvNoSession).getVisibility());

        // Two sessions on day 5 and one on day 4, stored oldest first, so the expected order
        // proves the list sorts newest first.
        addSession(at(4, 9, 0), at(4, 9, 10), 2.0, "Wi-Fi");
        addSession(at(5, 10, 0), at(5, 10, 30), 1.5, "Wi-Fi");
        addSession(at(5, 12, 0), at(5, 12, 45), 0.456, "Mobile");

        // A fresh dashboard loads the sessions just stored.
        View history = page(dashboard("APPLIST"), HistoryFragment.class).getView();
        assertEquals(View.GONE, history.findViewById(R.id.tvNoSession).getVisibility());
        ListView list = (ListView) history.findViewById(R.id.lvSession);
        ListAdapter adapter = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // View type 1 marks a day header; any other row is a session.
            if (adapter.getItemViewType(i) == 1) {
                shown.add("header " + text(row, R.id.tvSectionHeader));
            } else {
                shown.add(text(row, R.id.tvSessionStartTime) + " / " + text(row, R.id.tvSessionEndTime) + " / "
                        + text(row, R.id.tvNetworkType) + " / " + text(row, R.id.tvDataUsage));
                // Only Wi-Fi rows are expected in blue; the Mobile row must be another colour.
                int blue = context().getResources().getColor(R.color.blue);
                assertEquals(text(row, R.id.tvNetworkType).equals("Wi-Fi"),
                        ((TextView) row.findViewById(R.id.tvNetworkType)).getCurrentTextColor() == blue);
            }
        }
        // 0.456 MB is expected as 0.46 MB, so session usage is printed with two decimals.
        assertEquals(Arrays.asList(
                "header " + Utils.getDateFromTimeStamp(context(), at(5, 12, 0)),
                "Start: 12:00 PM / End: 12:45 PM / Mobile / 0.46 MB",
                "Start: 10:00 AM / End: 10:30 AM / Wi-Fi / 1.50 MB",
                "header " + Utils.getDateFromTimeStamp(context(), at(4, 9, 0)),
                "Start: 09:00 AM / End: 09:10 AM / Wi-Fi / 2.00 MB"), shown);
    }

    @Test
    public void tappedSessionOpensItsAppsLargestFirstAndBackReturnsToHistory() {
        // The apps are stored in no size order, so the list below must sort them itself.
        addSession(at(5, 10, 0), at(5, 10, 30), 17.8, "Wi-Fi", "Mail", 0.3, "Browser", 12.5, "Maps", 5.0);
        DashboardActivity dashboard = dashboard("APPLIST");
        ListView list = (ListView) page(dashboard, HistoryFragment.class).getView().findViewById(R.id.lvSession);
        // Child 0 is the day header and child 1 the only session row.
        list.getChildAt(1).performClick();

        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        // The app list is started for a result, with RESULT_ACTIVITY_APPS_LIST as its request
        // code.
        assertEquals(BaseActivity.RESULT_ACTIVITY_APPS_LIST, started.requestCode);
        AppListInSessionActivity apps = Robolectric.buildActivity(AppListInSessionActivity.class, started.intent).setup().get();
        // Runs what the app list posted to the main thread before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Utils.getDateFromTimeStamp(apps, at(5, 10, 0)), text(apps.getWindow().getDecorView(), R.id.tvDate));
        assertEquals("Start: 10:00 AM", text(apps.getWindow().getDecorView(), R.id.tvSessionStartTime));
        assertEquals("End: 10:30 AM", text(apps.getWindow().getDecorView(), R.id.tvSessionEndTime));
        // The session total keeps two decimals, 17.80 MB.
        assertEquals("17.80 MB", text(apps.getWindow().getDecorView(), R.id.tvDataUsage));
        TextView network = (TextView) apps.findViewById(R.id.tvNetworkType);
        assertEquals("Wi-Fi", network.getText().toString());
        assertEquals(apps.getResources().getColor(R.color.blue), network.getCurrentTextColor());
        assertEquals(View.GONE, apps.findViewById(R.id.tvNoApps).getVisibility());
        RecyclerView rows = (RecyclerView) apps.findViewById(R.id.rvApps);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            assertNotNull(((android.widget.ImageView) row.findViewById(R.id.ivAppIcon)).getDrawable());
            shown.add(text(row, R.id.tvAppName) + " " + text(row, R.id.tvDataUsage));
        }
        // Rows go largest first, and 0.3 MB is expected in kilobytes as 300.0 KB.
        assertEquals(Arrays.asList("Browser 12.5 MB", "Maps 5.0 MB", "Mail 300.0 KB"), shown);
        // the ad stand-in fails to load, and the banner hides itself
        assertEquals(View.GONE, apps.findViewById(R.id.adView).getVisibility());

        // Back starts the dashboard again with CLEAR_TOP and finishes the app list.
        apps.onBackPressed();
        Intent back = shadowOf(apps).getNextStartedActivity();
        assertTrue(apps.isFinishing());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class, back).setup().get();
        // Opening on page 1 means the back intent carries FROM set to APPLIST.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void sessionWithoutAppsShowsEmptyText() {
        // The id addSession returns is what the app list looks up through SESSION_ID.
        String id = addSession(at(5, 10, 0), at(5, 10, 30), 0.1, "Mobile");
        AppListInSessionActivity apps = Robolectric.buildActivity(AppListInSessionActivity.class,
                new Intent(context(), AppListInSessionActivity.class).putExtra("SESSION_ID", id)).setup().get();
        assertEquals(View.VISIBLE, apps.findViewById(R.id.tvNoApps).getVisibility());
        assertEquals(View.GONE, apps.findViewById(R.id.rvApps).getVisibility());
        // A Mobile session's network text is dark green rather than blue.
        assertEquals(apps.getResources().getColor(R.color.dark_green),
                ((TextView) apps.findViewById(R.id.tvNetworkType)).getCurrentTextColor());
    }

    @Test
    public void interstitialCountsClicksToFifteenAndExitsToThree() {
        Interstitial interstitial = new Interstitial(context());
        // Fourteen clicks stay counted; the fifteenth stores 0 again.
        for (int i = 0; i < 14; i++) {
            interstitial.click();
        }
        assertEquals(14, Utils.getIntFromUserDefaults(context(), Constant.APP_CLICK));
        interstitial.click();
        assertEquals(0, Utils.getIntFromUserDefaults(context(), Constant.APP_CLICK));

        // Exit clicks wrap on the third: two stay counted, the third stores 0.
        interstitial.exitClick();
        interstitial.exitClick();
        assertEquals(2, Utils.getIntFromUserDefaults(context(), Constant.APP_EXIT_CLICK));
        interstitial.exitClick();
        assertEquals(0, Utils.getIntFromUserDefaults(context(), Constant.APP_EXIT_CLICK));
        // the requested ads load none: their failures arrive and nothing is shown
        shadowOf(Looper.getMainLooper()).idle();
    }
}
