/*
 * Checks the Home page of a fresh dashboard against sessions stored with addSession: its five
 * top-app rows, the pie chart's slices and texts, the date range set through date pickers, the
 * Wi-Fi and Mobile choice, and the empty state with its one-time tip. Rows are read back as "name
 * usage" text by shownApps(), and the chart is drawn onto a recording canvas by drawn(). Sessions
 * are timed with today() and beforeThisMonth() so they fall inside or outside the default range,
 * the current month.
 */
package com.dravatro.datamonitor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravatro.datamonitor.activity.DashboardActivity;
import com.dravatro.datamonitor.fragment.HomeFragment;
import com.dravatro.datamonitor.showtipsview.ShowTipsView;
import com.dravatro.datamonitor.util.Utils;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.dravatro.datamonitor.AppTestSupport.*;
import static com.dravatro.datamonitor.DashboardTest.dashboard;
import static com.dravatro.datamonitor.DashboardTest.page;
import static com.dravatro.datamonitor.DashboardTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 6: the Home page's top apps and pie chart, its date range, network and empty state. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The four arrays are parallel: index i names the row, name, usage and icon views of the i-th
     * of the five top-app slots.
     */
    private static final int[] ROWS = {R.id.llApp1, R.id.llApp2, R.id.llApp3, R.id.llApp4, R.id.llApp5};
    private static final int[] NAMES = {R.id.tvAppName1, R.id.tvAppName2, R.id.tvAppName3, R.id.tvAppName4, R.id.tvAppName5};
    private static final int[] USAGES = {R.id.tvDataUsage1, R.id.tvDataUsage2, R.id.tvDataUsage3, R.id.tvDataUsage4, R.id.tvDataUsage5};
    private static final int[] ICONS = {R.id.ivAppIcon1, R.id.ivAppIcon2, R.id.ivAppIcon3, R.id.ivAppIcon4, R.id.ivAppIcon5};

    /**
     * Today at the given local time, so sessions built from it always fall inside the current
     * month's default range.
     */
    static long today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Noon of the day that lies the given number of days before the 1st of this month. */
    static Calendar beforeThisMonth(int days) {
        // With days 0 this is noon of the 1st; with 3 it is noon three days earlier, in the
        // previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return calendar;
    }

    /**
     * A new dashboard each call, so the Home page reads the database again.
     */
    static View home() {
        return page(dashboard("SPLASH"), HomeFragment.class).getView();
    }

    /** "name usage" of each shown app row, in order. */
    static List<String> shownApps(View home) {
        List<String> apps = new ArrayList<>();
        // A hidden list counts as no rows, whatever the single rows say.
        if (home.findViewById(R.id.llApps).getVisibility() != View.VISIBLE) {
            return apps;
        }
        for (int i = 0; i < ROWS.length; i++) {
            if (home.findViewById(ROWS[i]).getVisibility() == View.VISIBLE) {
                // Every shown row must carry an icon.
                assertNotNull(((ImageView) home.findViewById(ICONS[i])).getDrawable());
                apps.add(text(home, NAMES[i]) + " " + text(home, USAGES[i]));
            }
        }
        return apps;
    }

    /** Draws the chart and returns each slice's sweep in whole degrees, then every text it wrote. */
    static List<Object> drawn(View home) {
        PieChart chart = (PieChart) home.findViewById(R.id.pieChart);
        // Drawing into a bitmap of the chart's laid-out size lets ShadowCanvas record each arc and
        // text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas drawing = Shadow.extract(canvas);
        List<Object> drawn = new ArrayList<>();
        for (int i = 0; i < drawing.getArcPaintHistoryCount(); i++) {
            // Whole degrees: 30 MB of 105 MB sweeps 102.86 degrees and is stored as 103.
            drawn.add(Math.round(drawing.getDrawnArc(i).sweepAngle));
        }
        for (int i = 0; i < drawing.getTextHistoryCount(); i++) {
            drawn.add(drawing.getDrawnTextEvent(i).text);
        }
        return drawn;
    }

    static void pickDate(View label, Calendar date) {
        label.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the month passes through
        // unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the date choice posted before labels and rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topAppsOfThisMonthFillRowsAndPieWithOthers() {
        // This month totals 100 MB over seven apps, so each megabyte is one percent; the 500 MB
        // session before the 1st lies outside the default range.
        addSession(today(0, 30), today(1, 0), 90, "Wi-Fi", "A", 40, "B", 25, "C", 15, "D", 10);
        addSession(today(2, 0), today(3, 0), 10, "Mobile", "E", 4.5, "F", 3.5, "G", 2);
        addSession(beforeThisMonth(3).getTimeInMillis(), beforeThisMonth(3).getTimeInMillis() + 60000, 500, "Wi-Fi", "Old", 500);

        View home = home();
        // The rows list the top five, E included, though the pie puts E into Others.
        assertEquals(Arrays.asList("A 40.0 MB", "B 25.0 MB", "C 15.0 MB", "D 10.0 MB", "E 4.5 MB"), shownApps(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutGraphView).getVisibility());
        // E (4.5 %) and the apps past the fifth (5.5 %) make up Others
        assertEquals(Arrays.<Object>asList(144, 90, 54, 36, 36, "A", "B", "C", "D", "Others",
                "40.0 %", "25.0 %", "15.0 %", "10.0 %", "10.0 %", "Data Monitor"), drawn(home));
    }

    @Test
    public void pieLeavesOutOthersOnlyWhenFiveAppsOverFivePercentEachAreAllTheUsage() {
        // Five apps making exactly 100 MB, each at least 10 percent, fill the pie with no
        // remainder: 30 MB sweeps 108 degrees.
        addSession(today(0, 30), today(1, 0), 100, "Wi-Fi", "A", 30, "B", 25, "C", 20, "D", 15, "E", 10);

        List<Object> drawn = drawn(home());
        assertEquals(Arrays.<Object>asList(108, 90, 72, 54, 36), drawn.subList(0, 5));
        assertFalse(drawn.contains("Others"));

        // F adds 5 MB for 105 MB in all; at about 4.76 percent it lands in a sixth slice of 17
        // degrees labelled Others.
        addSession(today(2, 0), today(3, 0), 5, "Wi-Fi", "F", 5);
        drawn = drawn(home());
        assertEquals(Arrays.<Object>asList(103, 86, 69, 51, 34, 17), drawn.subList(0, 6));
        assertTrue(drawn.contains("Others"));
    }

    @Test
    public void pickedDatesChangeTheRangeAndANewStartResetsTheEndToToday() {
        Calendar old = beforeThisMonth(10);
        addSession(old.getTimeInMillis(), old.getTimeInMillis() + 60000, 8, "Wi-Fi", "Old", 8);
        addSession(today(0, 30), today(1, 0), 5, "Wi-Fi", "New", 5);
        View home = home();
        assertEquals(Arrays.asList("New 5.0 MB"), shownApps(home));

        // Ending the range on the 1st leaves today's session out unless today is the 1st.
        Calendar first = beforeThisMonth(0);
        pickDate(home.findViewById(R.id.tvEndDate), first);
        assertEquals(Utils.getDateFromTimeStamp(context(), first.getTimeInMillis()), text(home, R.id.tvEndDate));
        boolean todayIsFirst = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1;
        assertEquals(todayIsFirst ? Arrays.asList("New 5.0 MB") : Arrays.asList(), shownApps(home));

        // Picking a start resets the end label to today, so both sessions return, the larger
        // first.
        pickDate(home.findViewById(R.id.tvStartDate), old);
        assertEquals(Utils.getDateFromTimeStamp(context(), old.getTimeInMillis()), text(home, R.id.tvStartDate));
        assertEquals(Utils.getDateFromTimeStamp(context(), System.currentTimeMillis()), text(home, R.id.tvEndDate));
        assertEquals(Arrays.asList("Old 8.0 MB", "New 5.0 MB"), shownApps(home));
    }

    @Test
    public void networkChoiceKeepsItsSessionsAndHidesStaleRows() {
        addSession(today(0, 30), today(1, 0), 150, "Wi-Fi", "A", 50, "B", 40, "C", 30, "D", 20, "E", 10);
        // Mobile has two apps, so three rows left over from Wi-Fi must hide once it is chosen.
        addSession(today(2, 0), today(3, 0), 3, "Mobile", "F", 2, "G", 1);
        View home = home();
        List<String> wifi = Arrays.asList("A 50.0 MB", "B 40.0 MB", "C 30.0 MB", "D 20.0 MB", "E 10.0 MB");
        assertEquals(wifi, shownApps(home));

        home.findViewById(R.id.rbMobile).performClick();
        assertEquals(Arrays.asList("F 2.0 MB", "G 1.0 MB"), shownApps(home));

        // Switching back fills all five rows again.
        home.findViewById(R.id.rbWifi).performClick();
        assertEquals(wifi, shownApps(home));
    }

    /**
     * The tip is added straight into the activity's content view, so it is found there or not at
     * all.
     */
    static ShowTipsView tip(DashboardActivity dashboard) {
        ViewGroup content = (ViewGroup) dashboard.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowTipsView) {
                return (ShowTipsView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void noUsageShowsEmptyTextAndTheTipOnlyOnce() {
        DashboardActivity dashboard = dashboard("SPLASH");
        View home = page(dashboard, HomeFragment.class).getView();
        // No sessions: the empty text shows while the chart and the list are hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoApps).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layoutGraphView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.llApps).getVisibility());
        // The Home page stores 1 here when it first shows the tip; the second dashboard below
        // shows this keeps it from showing again.
        assertEquals(1, Utils.getIntFromUserDefaults(context(), "show_tips_home"));

        assertNull(tip(dashboard));
        // The tip is posted with a delay, so it appears only once the main looper's clock moves
        // on; 300 ms is enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShowTipsView tip = tip(dashboard);
        assertEquals(Arrays.asList("Data Monitor", "Data usage from now onwards will be shown here.", "Got it"), shownTexts(tip));
        ((ViewGroup) tip.getChildAt(0)).getChildAt(2).performClick();
        // Got it, the third child of the texts layout, removed the overlay from the content view.
        assertNull(tip(dashboard));

        DashboardActivity again = dashboard("SPLASH");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // With the flag stored, the second dashboard posts no tip.
        assertNull(tip(again));
    }
}
