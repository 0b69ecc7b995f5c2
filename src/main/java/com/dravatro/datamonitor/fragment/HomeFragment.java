/*
 * Shows the apps using the most data for a chosen date range and network type, as up to five fixed
 * rows plus a pie chart. The range is held in startDateCalendar and endDateCalendar, which
 * initViews sets to the first of the current month at 00:00:00 and today at 23:59:59; the network
 * filter is held in radioNetwork. The date pickers and radio buttons update that shared state and
 * rerun getTopApps. getTopApps queries the database handler and fills the rows, then either draws
 * the chart through setCircleGraph and setData or shows the empty text with a one-time tip.
 */
package com.dravatro.datamonitor.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.object.AppObject;
import com.dravatro.datamonitor.showtipsview.ShowTipsBuilder;
import com.dravatro.datamonitor.showtipsview.ShowTipsView;
import com.dravatro.datamonitor.util.DatabaseHandler;
import com.dravatro.datamonitor.util.Debug;
import com.dravatro.datamonitor.util.Interstitial;
import com.dravatro.datamonitor.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class HomeFragment extends Fragment {

    View view;
    DatabaseHandler dbHandler;
    TextView tvStartDate, tvEndDate, tvNoApps;
    RadioGroup radioGroup;
    PieChart pieChart;
    LinearLayout llApps;
    LinearLayout llApp1, llApp2, llApp3, llApp4, llApp5;
    ImageView ivAppIcon1, ivAppIcon2, ivAppIcon3, ivAppIcon4, ivAppIcon5;
    TextView tvAppName1, tvAppName2, tvAppName3, tvAppName4, tvAppName5, tvDataUsage1, tvDataUsage2, tvDataUsage3, tvDataUsage4, tvDataUsage5;
    /**
     * Shared range bounds: the pickers write them and every getTopApps call reads them.
     */
    Calendar startDateCalendar, endDateCalendar;
    ProgressDialog pd;
    AppObject appObject;
    /**
     * Rebuilt by each getTopApps call and read by setData when the chart is drawn.
     */
    ArrayList<AppObject> listApps;
    /**
     * Network filter passed to the query; the radio group sets it to "", "Wi-Fi" or "Mobile".
     */
    String radioNetwork = "";
    Interstitial interstitial;
    LinearLayout layoutGraphView;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);

        dbHandler = new DatabaseHandler(getActivity());
        interstitial = new Interstitial(getActivity());

        // Must come before the query below because it creates the calendars and finds every view
        // getTopApps writes to.
        initViews(view);

        getTopApps(startDateCalendar.getTimeInMillis(), endDateCalendar.getTimeInMillis(), radioNetwork);

        return view;
    }

    /**
     * Requeries the apps for the given range and network, rebuilds listApps, and redraws the rows
     * and chart; it is called on creation and after every date or network change.
     */
    public void getTopApps(long startDate, long EndDate, String networkType) {

        listApps = new ArrayList<>();

        Cursor cursor = dbHandler.getTopApps(startDate, EndDate, networkType);

        // The count check guards the do-while, since the result of moveToFirst below is not
        // checked.
        if (cursor.getCount() > 0) {

            llApps.setVisibility(View.VISIBLE);
            tvNoApps.setVisibility(View.GONE);

            cursor.moveToFirst();
            do {
                appObject = new AppObject();
                // Columns are read by position: app name, package name, then total usage.
                appObject.appName = cursor.getString(0);
                appObject.appPackageName = cursor.getString(1);
                appObject.dataUsage_total = cursor.getDouble(2);
                listApps.add(appObject);
            } while (cursor.moveToNext());

            // Rows from a previous query are hidden first; the loop shows the ones this result fills.
            Debug.e("APPS_SIZE", "" + listApps.size());
            for (View row : new View[]{llApp1, llApp2, llApp3, llApp4, llApp5}) row.setVisibility(View.GONE);
            // Index i selects the i-th fixed row, so the first result fills llApp1, the second
            // llApp2, and so on up to the fifth.
            for (int i = 0; i < listApps.size(); i++) {

                if (i == 0) {
                    llApp1.setVisibility(View.VISIBLE);
                    ivAppIcon1.setImageDrawable(dbHandler.getAppIcon(listApps.get(i)));
                    tvAppName1.setText("" + listApps.get(i).appName);
                    tvDataUsage1.setText("" + Utils.byteCount(listApps.get(i).dataUsage_total, true));
                } else if (i == 1) {
                    llApp2.setVisibility(View.VISIBLE);
                    ivAppIcon2.setImageDrawable(dbHandler.getAppIcon(listApps.get(i)));
                    tvAppName2.setText("" + listApps.get(i).appName);
                    tvDataUsage2.setText("" + Utils.byteCount(listApps.get(i).dataUsage_total, true));
                } else if (i == 2) {
                    llApp3.setVisibility(View.VISIBLE);
                    ivAppIcon3.setImageDrawable(dbHandler.getAppIcon(listApps.get(i)));
                    tvAppName3.setText("" + listApps.get(i).appName);
                    tvDataUsage3.setText("" + Utils.byteCount(listApps.get(i).dataUsage_total, true));
                } else if (i == 3) {
                    llApp4.setVisibility(View.VISIBLE);
                    ivAppIcon4.setImageDrawable(dbHandler.getAppIcon(listApps.get(i)));
                    tvAppName4.setText("" + listApps.get(i).appName);
                    tvDataUsage4.setText("" + Utils.byteCount(listApps.get(i).dataUsage_total, true));
                } else if (i == 4) {
                    llApp5.setVisibility(View.VISIBLE);
                    ivAppIcon5.setImageDrawable(dbHandler.getAppIcon(listApps.get(i)));
                    tvAppName5.setText("" + listApps.get(i).appName);
                    tvDataUsage5.setText("" + Utils.byteCount(listApps.get(i).dataUsage_total, true));
                }
            }

            // The chart is only built when there is data, so setData never runs on an empty
            // listApps.
            layoutGraphView.setVisibility(View.VISIBLE);
            setCircleGraph();

        } else {
            layoutGraphView.setVisibility(View.GONE);
            llApps.setVisibility(View.GONE);
            tvNoApps.setVisibility(View.VISIBLE);

            // The tip appears only while the stored value is 0; saving 1 after showing it keeps it
            // from appearing again.
            if (Utils.getIntFromUserDefaults(getActivity(), "show_tips_home") == 0) {
                final ShowTipsView showtips;
                showtips = new ShowTipsBuilder(getActivity())
                        .setTarget(tvNoApps)
                        .setTitle("Data Monitor")
                        .setDescription("Data usage from now onwards will be shown here.")
                        .setDelay(300)
                        .build();

                showtips.show(getActivity());

                Utils.saveIntToUserDefaults(getActivity(), "show_tips_home", 1);
            }
        }
        // Reached from both branches, so the cursor is closed whether or not rows were found.
        cursor.close();
    }


    /**
     * Picking a start date changes only year, month and day, so the 00:00:00 time set in initViews
     * is kept; the end is then reset to today, so choosing a start always widens the range back to
     * today.
     */
    DatePickerDialog.OnDateSetListener startDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            interstitial.click();
            startDateCalendar.set(Calendar.YEAR, year);
            startDateCalendar.set(Calendar.MONTH, monthOfYear);
            startDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            Debug.e("START_TIME", "" + startDateCalendar.getTimeInMillis());
            tvStartDate.setText("" + Utils.getDateFromTimeStamp(getActivity(), startDateCalendar.getTimeInMillis()));

            // A fresh instance also discards any end date chosen earlier.
            endDateCalendar = Calendar.getInstance();

            endDateCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endDateCalendar.set(Calendar.MINUTE, 59);
            endDateCalendar.set(Calendar.SECOND, 59);
            // Labelled from the current time, which falls on the same day endDateCalendar now
            // holds.
            tvEndDate.setText("" + Utils.getDateFromTimeStamp(getActivity(), System.currentTimeMillis()));

            getTopApps(startDateCalendar.getTimeInMillis(), endDateCalendar.getTimeInMillis(), radioNetwork);
        }
    };

    /**
     * Only the day fields change, so the end keeps its 23:59:59 time and covers the whole chosen
     * day; the start is left as it is.
     */
    DatePickerDialog.OnDateSetListener endDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            interstitial.click();
            endDateCalendar.set(Calendar.YEAR, year);
            endDateCalendar.set(Calendar.MONTH, monthOfYear);
            endDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            Debug.e("END_TIME", "" + endDateCalendar.getTimeInMillis());
            tvEndDate.setText("" + Utils.getDateFromTimeStamp(getActivity(), endDateCalendar.getTimeInMillis()));

            listApps = new ArrayList<>();
            getTopApps(startDateCalendar.getTimeInMillis(), endDateCalendar.getTimeInMillis(), radioNetwork);
        }
    };

    /**
     * Looks up all views, sets up the chart, attaches the listeners, and gives both calendars
     * their default range before any query runs.
     */
    public void initViews(View view) {
        tvStartDate = (TextView) view.findViewById(R.id.tvStartDate);
        tvEndDate = (TextView) view.findViewById(R.id.tvEndDate);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        layoutGraphView = (LinearLayout) view.findViewById(R.id.layoutGraphView);
        pieChart = (PieChart) view.findViewById(R.id.pieChart);
        // Styles the chart as soon as it is found; its data is supplied later by setData.
        initPieChart();
        llApps = (LinearLayout) view.findViewById(R.id.llApps);
        llApp1 = (LinearLayout) view.findViewById(R.id.llApp1);
        llApp2 = (LinearLayout) view.findViewById(R.id.llApp2);
        llApp3 = (LinearLayout) view.findViewById(R.id.llApp3);
        llApp4 = (LinearLayout) view.findViewById(R.id.llApp4);
        llApp5 = (LinearLayout) view.findViewById(R.id.llApp5);

        ivAppIcon1 = (ImageView) view.findViewById(R.id.ivAppIcon1);
        ivAppIcon2 = (ImageView) view.findViewById(R.id.ivAppIcon2);
        ivAppIcon3 = (ImageView) view.findViewById(R.id.ivAppIcon3);
        ivAppIcon4 = (ImageView) view.findViewById(R.id.ivAppIcon4);
        ivAppIcon5 = (ImageView) view.findViewById(R.id.ivAppIcon5);

        tvAppName1 = (TextView) view.findViewById(R.id.tvAppName1);
        tvAppName2 = (TextView) view.findViewById(R.id.tvAppName2);
        tvAppName3 = (TextView) view.findViewById(R.id.tvAppName3);
        tvAppName4 = (TextView) view.findViewById(R.id.tvAppName4);
        tvAppName5 = (TextView) view.findViewById(R.id.tvAppName5);

        tvDataUsage1 = (TextView) view.findViewById(R.id.tvDataUsage1);
        tvDataUsage2 = (TextView) view.findViewById(R.id.tvDataUsage2);
        tvDataUsage3 = (TextView) view.findViewById(R.id.tvDataUsage3);
        tvDataUsage4 = (TextView) view.findViewById(R.id.tvDataUsage4);
        tvDataUsage5 = (TextView) view.findViewById(R.id.tvDataUsage5);

        tvNoApps = (TextView) view.findViewById(R.id.tvNoApps);

        tvStartDate.setOnClickListener(onClickListenerStartDate);
        tvEndDate.setOnClickListener(onClickListenerEndDate);

        startDateCalendar = Calendar.getInstance();
        // Start defaults to the first day of the current month at 00:00:00.
        startDateCalendar.set(Calendar.DAY_OF_MONTH, 1);
        startDateCalendar.set(Calendar.HOUR_OF_DAY, 00);
        startDateCalendar.set(Calendar.MINUTE, 00);
        startDateCalendar.set(Calendar.SECOND, 00);
        tvStartDate.setText("" + Utils.getDateFromTimeStamp(getActivity(), startDateCalendar.getTimeInMillis()));

        endDateCalendar = Calendar.getInstance();
        // End defaults to today at 23:59:59, so sessions from later today still fall inside the
        // range.
        endDateCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endDateCalendar.set(Calendar.MINUTE, 59);
        endDateCalendar.set(Calendar.SECOND, 59);
        tvEndDate.setText("" + Utils.getDateFromTimeStamp(getActivity(), System.currentTimeMillis()));

        // Each branch stores the new filter in radioNetwork and then requeries with the current
        // range, so later date changes keep the chosen network.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.rbAll:
                        interstitial.click();
                        listApps = new ArrayList<>();
                        radioNetwork = "";
                        getTopApps(startDateCalendar.getTimeInMillis(), endDateCalendar.getTimeInMillis(), radioNetwork);
                        break;
                    case R.id.rbWifi:
                        interstitial.click();
                        listApps = new ArrayList<>();
                        radioNetwork = "Wi-Fi";
                        getTopApps(startDateCalendar.getTimeInMillis(), endDateCalendar.getTimeInMillis(), radioNetwork);
                        break;
                    case R.id.rbMobile:
                        interstitial.click();
                        listApps = new ArrayList<>();
                        radioNetwork = "Mobile";
                        getTopApps(startDateCalendar.getTimeInMillis(), endDateCalendar.getTimeInMillis(), radioNetwork);
                        break;
                }
            }
        });
    }

    View.OnClickListener onClickListenerStartDate = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            interstitial.click();
            // Opens on the current start date and routes the result to the startDate listener.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), startDate, startDateCalendar.get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH), startDateCalendar.get(Calendar.DAY_OF_MONTH));

            // Stops a start date later than now from being chosen.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog.show();
        }
    };

    View.OnClickListener onClickListenerEndDate = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            interstitial.click();
            // Opens on the current end date and routes the result to the endDate listener.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), endDate, endDateCalendar.get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH), endDateCalendar.get(Calendar.DAY_OF_MONTH));

            // Bounds the end picker by the start date, using an instant one second before the
            // start.
            dialog.getDatePicker().setMinDate(startDateCalendar.getTimeInMillis() - 1000);
            dialog.show();
        }
    };

    /**
     * Applies the fixed chart style: percent values, a white hole of radius 50 inside a 55
     * translucent ring, no slice labels, touch rotation off, and tap highlighting on.
     */
    public void initPieChart() {

        pieChart.setUsePercentValues(true);
        pieChart.setDescription("");

        pieChart.setExtraOffsets(5, 10, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setCenterText("Data Monitor");
        pieChart.setCenterTextColor(getResources().getColor(R.color.colorPrimary));

        // change the color of the center-hole
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);

        pieChart.setDrawSliceText(false);

        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        pieChart.setHoleRadius(50f);
        pieChart.setTransparentCircleRadius(55f);

        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(0);
        // disable rotation of the pieChart by touch
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(true);
    }


    /**
     * Supplies the data first, then animates it over 1400 ms and places a word-wrapping legend
     * below the chart on the left.
     */
    private void setCircleGraph() {
        setData(listApps);

        pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = pieChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);


        pieChart.getLegend().setWordWrapEnabled(true);

        pieChart.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

    }

    /**
     * Turns the queried apps into pie slices sized as percentages of the total, merging small apps
     * into an "Others" slice.
     */
    private void setData(ArrayList<AppObject> list) {
        // Percentages are taken against totalSum, which takes no date or network arguments but
        // sums view_name, the view that getTopApps has just built for the same range and network.
        double totalUsage = dbHandler.totalSum();
        double dataUsageOther = 0;
        // Usage outside the listed apps is the total minus their usage; for example, a total of
        // 1000 with apps using 500, 200, 100, 40 and 10 leaves 150. For any other list size the
        // value stays 0.
        if (list.size() == 5) {
            dataUsageOther = totalUsage - list.get(0).dataUsage_total - list.get(1).dataUsage_total - list.get(2).dataUsage_total - list.get(3).dataUsage_total - list.get(4).dataUsage_total;
        } else if (list.size() == 4) {
            dataUsageOther = totalUsage - list.get(0).dataUsage_total - list.get(1).dataUsage_total - list.get(2).dataUsage_total - list.get(3).dataUsage_total;
        } else if (list.size() == 3) {
            dataUsageOther = totalUsage - list.get(0).dataUsage_total - list.get(1).dataUsage_total - list.get(2).dataUsage_total;
        } else if (list.size() == 2) {
            dataUsageOther = totalUsage - list.get(0).dataUsage_total - list.get(1).dataUsage_total;
        } else if (list.size() == 1) {
            dataUsageOther = totalUsage - list.get(0).dataUsage_total;
        }

        ArrayList<AppObject> listOfApps = new ArrayList<>();
        // Starts from the unlisted usage and later absorbs the small apps.
        AppObject other = new AppObject();
        other.appName = "Others";
        other.dataUsage_total = dataUsageOther;

        // apps at or below 5% of the total are folded into "Others"
        for (int i = 0; i < list.size(); i++) {
            // Continuing the example, 500, 200 and 100 (50%, 20%, 10%) get their own slices, while
            // 40 (4%) and 10 (1%) raise Others from 150 to 200, so the slices come to 50, 20, 10
            // and 20 percent.
            if ((float) (list.get(i).dataUsage_total * 100.0 / totalUsage) > 5) {
                listOfApps.add(list.get(i));
            } else {
                other.dataUsage_total += list.get(i).dataUsage_total;
            }
        }
        // Others is dropped only when all five apps are above 5% and nothing else was used,
        // keeping at most six slices, one per color below.
        if (listOfApps.size() < 5 || other.dataUsage_total > 0) {
            listOfApps.add(other);
        }

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        // Each entry's value is a share of the total and its index i links it to the label at the
        // same position in xVals.
        for (int i = 0; i < listOfApps.size(); i++)
            yVals1.add(new Entry((float) (listOfApps.get(i).dataUsage_total * 100.0 / totalUsage), i));

        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < listOfApps.size(); i++)
            xVals.add(listOfApps.get(i).appName);

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        colors.add(getResources().getColor(R.color.orange));
        colors.add(getResources().getColor(R.color.green));
        colors.add(getResources().getColor(R.color.blue));
        colors.add(getResources().getColor(R.color.yellow));
        colors.add(getResources().getColor(R.color.light_green));
        colors.add(getResources().getColor(R.color.light_pink));

        dataSet.setColors(colors);

        // Labels and values are matched by index, so xVals and yVals1 must stay in the same order.
        PieData data = new PieData(xVals, dataSet);
        // Slice values are already percentages, and this formatter shows them with a percent sign.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(10f);
        data.setValueTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
        pieChart.setData(data);

        // undo all highlights
        pieChart.highlightValues(null);

        // Redraws the chart with the new data.
        pieChart.invalidate();
    }


}
