/*
 * Shows one recorded usage session. It reads the session row named by the SESSION_ID extra to fill
 * in the date, start and end times, megabytes used and network type. It then reads every app row
 * stored for that session, sorts them by usage and hands them to a RecyclerView adapter. The
 * adapter is created in onCreate before initViews attaches it to the list, so the later addAll
 * call updates a list that is already on screen. Back navigation returns to the dashboard instead
 * of the previous screen.
 */
package com.dravatro.datamonitor.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.adapter.AppListAdapter;
import com.dravatro.datamonitor.object.AppObject;
import com.dravatro.datamonitor.object.Session;
import com.dravatro.datamonitor.util.Constant;
import com.dravatro.datamonitor.util.DatabaseHandler;
import com.dravatro.datamonitor.util.Interstitial;
import com.dravatro.datamonitor.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppListInSessionActivity extends BaseActivity
{
    TextView tvDate, tvNetworkType, tvDataUsage, tvSessionEndTime, tvSessionStartTime, tvNoApps;
    RecyclerView rvApps;
    AppListAdapter adapter;
    Toolbar toolbar;
    AdView adView;

    /**
     * Both cursors are opened in onCreate and kept as fields, every value is read from them by
     * column index, and each is closed once its rows are read.
     */
    Cursor cursorSession, cursorApp;
    DatabaseHandler dbHandler;

    String sessionId;
    Session session;
    AppObject appObject;
    ArrayList<AppObject> listApps;

    Interstitial interstitial;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_list_session);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the posted session notification when this screen opens.
        notificationManager.cancel(Constant.NOTIFICATION_ID);


        // This must exist before initViews runs, because initViews sets it on rvApps.
        adapter = new AppListAdapter(this);
        dbHandler = new DatabaseHandler(this);
        interstitial = new Interstitial(this);

        initToolbar();
        initViews();

        // The id arrives as a string extra; SessionsAdapter puts it there when a session row is
        // tapped.
        sessionId = getIntent().getStringExtra("SESSION_ID");
        cursorSession = dbHandler.getSession(sessionId);

        // With no matching row, the header views keep the text from the layout. Column 1 feeds
        // both the date and the start time, column 2 the end time, column 3 the megabytes and
        // column 4 the network name.
        if(cursorSession.getCount() > 0)
        {
            cursorSession.moveToFirst();

            tvDate.setText(Utils.getDateFromTimeStamp(this, cursorSession.getLong(1)));
            tvSessionStartTime.setText(getResources().getString(R.string.text_start_time) + " " + Utils.getTimeFromTimeStamp(this, cursorSession.getLong(1)));
            tvSessionEndTime.setText(getResources().getString(R.string.text_end_time) + " " + Utils.getTimeFromTimeStamp(this, cursorSession.getLong(2)));
            // Shows two decimals in the default locale, so 3.14159 becomes "3.14 MB".
            tvDataUsage.setText(String.format("%.2f", cursorSession.getDouble(3)) + " MB");
            tvNetworkType.setText("" + cursorSession.getString(4));

            // Only an exact "Wi-Fi" turns the label blue; every other value, including different
            // casing, is dark green.
            if(cursorSession.getString(4).equals("Wi-Fi"))
                tvNetworkType.setTextColor(getResources().getColor(R.color.blue));
            else
                tvNetworkType.setTextColor(getResources().getColor(R.color.dark_green));
        }
        cursorSession.close();

        cursorApp = dbHandler.getAllAppFromSession(sessionId);
        listApps = new ArrayList<>();

        // The empty-state text and the list are toggled against each other, so only one of them is
        // ever visible.
        if(cursorApp.getCount()>0)
        {
            tvNoApps.setVisibility(View.GONE);
            rvApps.setVisibility(View.VISIBLE);


            // The do-while reads the current row before moving, so moveToFirst is needed to start
            // on row one; the count check guarantees that row exists.
            cursorApp.moveToFirst();
            do{
                appObject = new AppObject();
                appObject.appName = cursorApp.getString(1);
                appObject.appPackageName = cursorApp.getString(2);
                appObject.dataUsage_total = cursorApp.getDouble(3);
                // Each row gets its icon through a separate dbHandler lookup.
                appObject.appDrawable = dbHandler.getAppIcon(appObject);

                listApps.add(appObject);
            }while (cursorApp.moveToNext());

            // Sorts largest usage first because the arguments to Double.compare are swapped:
            // usages 5.0, 12.5 and 0.3 end up in the order 12.5, 5.0, 0.3.
            Collections.sort(listApps, new Comparator<AppObject>()
            {
                public int compare(AppObject lhs, AppObject rhs)
                {
                    return Double.compare(rhs.dataUsage_total, lhs.dataUsage_total);
                }
            });

            // addAll replaces the adapter's contents and refreshes the list.
            adapter.addAll(listApps);

        } else {
            tvNoApps.setVisibility(View.VISIBLE);
            rvApps.setVisibility(View.GONE);

        }
        cursorApp.close();
    }

    public void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
    }

    public void initViews(){

        tvDate = (TextView) findViewById(R.id.tvDate);
        tvNetworkType = (TextView) findViewById(R.id.tvNetworkType);
        tvDataUsage = (TextView) findViewById(R.id.tvDataUsage);
        tvSessionStartTime = (TextView) findViewById(R.id.tvSessionStartTime);
        tvSessionEndTime = (TextView) findViewById(R.id.tvSessionEndTime);

        rvApps = (RecyclerView) findViewById(R.id.rvApps);
        // A single vertical column, so the grid behaves as a plain vertical list.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        rvApps.setLayoutManager(staggeredGridLayoutManager);
        rvApps.setAdapter(adapter);

        tvNoApps = (TextView) findViewById(R.id.tvNoApps);

        adView = (AdView) findViewById(R.id.adView);

        // The banner's visibility follows the load result: it is shown on success and removed from
        // the layout on failure.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener(){

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                adView.setVisibility(View.GONE);
            }
        });

    }


    @Override
    public void onBackPressed() {
        // Back always goes to DashboardActivity. CLEAR_TOP drops any activities above an existing
        // dashboard in the task, the FROM extra marks this screen as the source, and finish
        // removes this screen.
        interstitial.exitClick();

        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FROM", "APPLIST");
        startActivity(intent);
        finish();
    }
}
