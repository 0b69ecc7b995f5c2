/*
 * Shows the splash screen and, only on the first launch, records a usage baseline before opening
 * the dashboard. On that first launch it saves the install time, current network, total usage and
 * session start time to preferences and sets the first-visit flag. It then runs getAppList in the
 * background to store each app's traffic counters as temporary session rows, and the dashboard
 * opens when that task ends. On later launches it waits SPLASH_TIME_OUT milliseconds and then
 * opens the dashboard.
 */
package com.dravatro.datamonitor.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.object.AppObject;
import com.dravatro.datamonitor.util.DatabaseHandler;
import com.dravatro.datamonitor.util.Debug;
import com.dravatro.datamonitor.util.Utils;

import java.util.List;

public class SplashScreenActivity extends BaseActivity
{
    /**
     * The delay in milliseconds, used only on launches after the first.
     */
    private static int SPLASH_TIME_OUT = 3000;

    DatabaseHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        dbHandler = new DatabaseHandler(this);

        //checking app first visit or not

        if(!Utils.getFromUserDefaults(this, "app_first_visit").equals("1")) {

            Utils.saveLongToUserDefaults(this, "installation_date", System.currentTimeMillis());

            String current_network = Utils.getNetworkType(this);
            Utils.saveToUserDefaults(this, "current_network", current_network);

            Utils.saveDoubleToUserDefaults(this, "temp_data_usage", Utils.getTotalDataUsage());
            Utils.saveLongToUserDefaults(this, "session_start_time", System.currentTimeMillis());
            Utils.saveToUserDefaults(this, "app_first_visit", "1");

            // The flag is written before the scan starts, so a launch interrupted mid-scan will
            // not record the baseline again.
            new getAppList().execute("1");

        } else {

            // The Handler is created on the main thread, so the Runnable runs there once the delay
            // has passed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This method will be executed once the timer is over

                    Intent i = new Intent(SplashScreenActivity.this, DashboardActivity.class);
                    i.putExtra("FROM", "SPLASH");
                    startActivity(i);

                    // close this activity
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }


    /**
     * Adds the uid's received and sent byte counters from TrafficStats and converts the total to
     * megabytes by dividing by 1048576. For example, 3145728 bytes received plus 1048576 bytes
     * sent gives 3.0 + 1.0 = 4.0.
     */
    public double getDataUsage(ApplicationInfo packageApp)
    {
        int uid = packageApp.uid;
        double downLoad = (TrafficStats.getUidRxBytes(uid)) / 1048576.0;
        double upLoad = (TrafficStats.getUidTxBytes(uid)) / 1048576.0;

        double consumed_data = (downLoad + upLoad);

        return consumed_data;
    }


    /**
     * Scans the installed packages off the main thread, then opens the dashboard in onPostExecute
     * after every package has been handled.
     */
    public class getAppList extends AsyncTask<String, Void, String>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            final PackageManager pm = getPackageManager();
            //get a list of installed apps.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo applicationInfo : packages) {
                try {

                    // A second lookup with GET_PERMISSIONS is needed to get each package's
                    // requested permission list.
                    PackageInfo pinfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                    String[] requestedPermissions = pinfo.requestedPermissions;

                    Debug.e("PACKAGEINFO", pinfo.packageName + "");

                    // A package that requests no permissions has a null array, which throws here;
                    // the exception is caught below and that package is skipped.
                    for(String permission : requestedPermissions)
                    {
                            // One row is inserted for each matching INTERNET entry in the list.
                            if(permission.equals(Manifest.permission.INTERNET))
                            {
                                final ApplicationInfo appInfo = pinfo.applicationInfo;
                                AppObject appObject = new AppObject();
                                appObject.appName = getPackageManager().getApplicationLabel(appInfo).toString();
                                appObject.appPackageName = appInfo.packageName;
                                appObject.networkType = Utils.getFromUserDefaults(SplashScreenActivity.this, "current_network");
                                appObject.dataUsage_total = getDataUsage(appInfo);

                                dbHandler.insertSessionTempAppDetail(appObject);
                        }
                    }
                } catch (NullPointerException e)
                {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Navigation waits for the scan, so the first launch lasts as long as the scan takes
            // rather than the fixed delay.
            Intent i = new Intent(SplashScreenActivity.this, DashboardActivity.class);
            i.putExtra("FROM", "SPLASH");
            startActivity(i);

            // close this activity
            finish();
        }
    }

}
