/*
 * Does the per-app session work of the broadcast receiver on a background thread, driven by intent
 * extras. Each start reads SESSION_ID, NETWORK_TYPE, DATA_USED and TYPE and hands copies to a new
 * AsyncTask along with the start id. The task walks every app that requests the internet
 * permission. With type 0 it stores each app's current traffic as a snapshot; with type 1 it
 * stores the positive difference from that snapshot under the session id and posts a session
 * notification. The task then stops the service with its own start id.
 */
package com.dravatro.datamonitor.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.activity.AppListInSessionActivity;
import com.dravatro.datamonitor.object.AppObject;
import com.dravatro.datamonitor.util.Constant;
import com.dravatro.datamonitor.util.DatabaseHandler;
import com.dravatro.datamonitor.util.Debug;
import com.dravatro.datamonitor.util.Utils;

import java.util.List;

public class AsyncTaskService extends Service {

    /**
     * Overwritten by every start; each task receives its own copies through the constructor, so a
     * later start does not change a running task's values.
     */
    String sessionId,networkType;
    double dataUsed;
    int type;
    /**
     * Created once in onCreate and used by every task this service starts.
     */
    DatabaseHandler databaseHandler;
    Context context;

    /**
     * Binding is not supported; the service is used only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        databaseHandler = new DatabaseHandler(context);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A sticky restart after the process was killed brings no intent and so no work.
        if (intent == null) {
            stopSelf(startId);
            return;
        }
        sessionId = intent.getStringExtra("SESSION_ID");
        networkType = intent.getStringExtra("NETWORK_TYPE");
        // DATA_USED is used only for the notification text and defaults to 0.
        dataUsed = intent.getDoubleExtra("DATA_USED",0);
        // Without a TYPE extra the task does the type 1 difference pass and notifies.
        type = intent.getIntExtra("TYPE",1);
        // A new task is created for each start; it is handed the start id and stops the service
        // with it once done.
        new getApplicationUsageInSession(context,sessionId,networkType,dataUsed,type).execute(String.valueOf(startId));

    }

    /**
     * Uses the same notification id as the receiver, so this notice replaces the receiver's and
     * vice versa.
     */
    public void sendNotification(Context context,String noti_message,String sessionId){


        Intent notificationIntent = new Intent(context, AppListInSessionActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("SESSION_ID",sessionId);
        // Same component and request code 0 as the receiver's, so both share one pending intent,
        // and FLAG_UPDATE_CURRENT writes the newest session id into it.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationCompat =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(noti_message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(noti_message))
                        .setTicker("Traffic Monitor - Network")
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(intent);

        Notification noti = notificationCompat.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.notify(Constant.NOTIFICATION_ID, noti);
    }


    /**
     * One instance per start; the values it needs are fixed at construction.
     */
    public class getApplicationUsageInSession extends AsyncTask<String, String, String> {

        String sessionId;
        String network;
        double dataUsageWhenConnectionDisconnected;
        Context context;
        int type;


        public getApplicationUsageInSession(Context context, String sessionId, String network, double dataUsageWhenConnectionDisconnected, int type) {
            this.context = context;
            this.sessionId = sessionId;
            this.network = network;
            this.dataUsageWhenConnectionDisconnected = dataUsageWhenConnectionDisconnected;
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {

            PackageManager pm = context.getPackageManager();

            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo applicationInfo : packages) {
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    // A package with no requested permissions gives a null array here; the
                    // resulting exception is caught below and that package is skipped.
                    for (String requestedPermission : requestedPermissions) {
                        if (requestedPermission.equals(Manifest.permission.INTERNET)) {
                            ApplicationInfo appInfo = packageInfo.applicationInfo;
                            AppObject appObject = new AppObject();

                            appObject.appDrawable = context.getPackageManager().getApplicationIcon(appInfo);
                            appObject.appName = context.getPackageManager().getApplicationLabel(appInfo).toString();
                            appObject.appPackageName = appInfo.packageName;
                            // The network name comes from the intent, not from stored user
                            // defaults as in the receiver.
                            appObject.networkType = network;

                            if (type == 0) {
                                appObject.dataUsage_total = getDataUsage(appInfo);
                                databaseHandler.insertOrUpdateSessionAppTempDetail(appObject);
                            } else if (type == 1) {
                                AppObject app = databaseHandler.getSessionTempAppDetail(appObject);

                                double dataUsageOfApp = getDataUsage(appInfo);
                                // Current cumulative traffic minus the snapshot: 40.0 now and 32.5
                                // stored give 7.5.
                                appObject.dataUsage_total = dataUsageOfApp - app.dataUsage_total;

                                // Only apps that used data during the session get a row.
                                if (appObject.dataUsage_total > 0)
                                    databaseHandler.insertSessionWiseAppDetail(sessionId, appObject);
                            }

                        }
                    }
                } catch (NullPointerException e) {
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            Debug.e("CONN_TYPE", "-:-:-" + type);

            // Only closing passes notify; a type 0 pass just refreshes the snapshots.
            if (type == 1) {
                sendNotification(context, context.getResources().getString(R.string.notification_disconnected)
                                + ": Data Usage in this Session : " + Utils.byteCount(dataUsageWhenConnectionDisconnected, true)
                        , sessionId);
            }

            // stopSelf with a start id stops the service only if no newer start has arrived since,
            // so a later queued task keeps it running.
            stopSelf(Integer.parseInt(params[0]));
            return null;
        }

    }


    /**
     * Same received-plus-sent megabyte sum as the receiver's getDataUsage.
     */
    public double getDataUsage(ApplicationInfo applicationInfo) {
        double mb = (1024.0 * 1024.0);

        //get uid here
        int uid = applicationInfo.uid;
        double received = TrafficStats.getUidRxBytes(uid) / mb;
        double sent = TrafficStats.getUidTxBytes(uid) / mb;

        double total = received + sent;

        return total;
    }

    /**
     * Lollipop and later get the push drawable as the small icon; older versions get the launcher
     * mipmap.
     */
    public int getNotificationIcon() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.ic_launcher_datamonitor_push : R.mipmap.ic_launcher_datamonitor;
    }


}
