/*
 * Turns connectivity, boot and shutdown broadcasts into recorded sessions. When a Wi-Fi or Mobile
 * connection starts, it stores the network name, the device usage total and the start time in user
 * defaults. It also snapshots each internet-using app's cumulative traffic into a temp table. When
 * that connection ends by disconnect, handover or shutdown, a Session is built from those stored
 * values and inserted. Per-app differences against the snapshots are then saved under the new
 * session id, and in the first two cases a notification is posted. The stored "current_network"
 * value is the shared state that decides whether a session is still open.
 */
package com.dravatro.datamonitor.receiver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.activity.AppListInSessionActivity;
import com.dravatro.datamonitor.object.AppObject;
import com.dravatro.datamonitor.object.Session;
import com.dravatro.datamonitor.util.Constant;
import com.dravatro.datamonitor.util.DatabaseHandler;
import com.dravatro.datamonitor.util.Debug;
import com.dravatro.datamonitor.util.Utils;

import java.util.List;

public class Receiver extends BroadcastReceiver {


    /**
     * Replaced on every broadcast; getApplicationUsageInSession reads it, so that method works
     * only after onReceive has set it.
     */
    DatabaseHandler databaseHandler;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.databaseHandler = new DatabaseHandler(context);

        // Every saved connection triggers a fresh baseline; a handover between Wi-Fi and Mobile
        // first records the previous session.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            // Compared below against "Wi-Fi", "Mobile" and "Disconnected"; any other value updates
            // none of the stored baseline keys.
            final String networkType = Utils.getNetworkType(context);
            final String previousNetwork = Utils.getFromUserDefaults(context, "current_network");

            // A handover from one network straight to the other brings no disconnect broadcast,
            // so the earlier network's session is recorded here, as a disconnect records it.
            if (!networkType.equals("Disconnected") && !networkType.equals(previousNetwork)
                    && (previousNetwork.equals("Wi-Fi") || previousNetwork.equals("Mobile"))) {
                Session session = new Session();
                session.startTime = Utils.getLongFromUserDefaults(context, "session_start_time");
                session.endTime = System.currentTimeMillis();
                // The session's usage is the device total now minus the baseline saved when the
                // previous network connected: baseline 500 and total 620 give 120.
                session.dataUsage = Utils.getTotalDataUsage() - Utils.getDoubleFromUserDefaults(context, "temp_data_usage");
                session.networkType = previousNetwork;

                // The returned id links the per-app rows and the notification's activity to this
                // session.
                String id = databaseHandler.insertSessionDetail(session);
                getApplicationUsageInSession(context, id, 1);

                sendNotification(context,context.getResources().getString(R.string.notification_disconnected)
                        +": Data Usage in this Session : "+Utils.byteCount(session.dataUsage,true),id);
            }

            if (networkType.equalsIgnoreCase("Wi-Fi")) {
                Debug.e("NETWORK", "WI-FI");

                // These three keys form the new session's baseline; each closing path reads them
                // back to build its Session.
                Utils.saveToUserDefaults(context, "current_network", networkType);
                Utils.saveDoubleToUserDefaults(context, "temp_data_usage", Utils.getTotalDataUsage());
                Utils.saveLongToUserDefaults(context, "session_start_time", System.currentTimeMillis());

                // Type 0 stores every internet app's cumulative traffic so the next type 1 pass
                // can compute what each app used in this session.
                getApplicationUsageInSession(context, "", 0);

            } else if (networkType.equals("Mobile")) {
                Debug.e("NETWORK", "MOBILE");
                Utils.saveToUserDefaults(context, "current_network", networkType);
                Utils.saveDoubleToUserDefaults(context, "temp_data_usage", Utils.getTotalDataUsage());
                Utils.saveLongToUserDefaults(context, "session_start_time", System.currentTimeMillis());

                getApplicationUsageInSession(context, "", 0);

            } else if (networkType.equals("Disconnected")) {

                // Only a session still open is recorded; once "Disconnected" is stored, repeated
                // disconnect broadcasts do nothing.
                if(!Utils.getFromUserDefaults(context,"current_network").equals("Disconnected")) {

                    Debug.e("NETWORK", "DISCONNECTED");

                    Debug.e("USED_DATA_USAGE", "" + Utils.getDoubleFromUserDefaults(context, "temp_data_usage"));

                    // Same difference as in the handover case: total now minus the stored
                    // baseline.
                    double dataUsageWhenConnectionDisconnected = Utils.getTotalDataUsage() - Utils.getDoubleFromUserDefaults(context, "temp_data_usage");

                    Session session = new Session();
                    session.startTime = Utils.getLongFromUserDefaults(context, "session_start_time");
                    session.endTime = System.currentTimeMillis();
                    session.dataUsage = dataUsageWhenConnectionDisconnected;
                    session.networkType = Utils.getFromUserDefaults(context, "current_network");

                    String id = databaseHandler.insertSessionDetail(session);

                    // Runs while the stored network is still the closing one, so app rows carry
                    // that network.
                    getApplicationUsageInSession(context, id,1);

                    sendNotification(context,context.getResources().getString(R.string.notification_disconnected)
                            +": Data Usage in this Session : "+Utils.byteCount(dataUsageWhenConnectionDisconnected,true),id);

                    // Written last, after the session and its app rows are saved, which closes the
                    // session for the guard above.
                    Utils.saveToUserDefaults(context, "current_network", networkType);
                }
            }
        } else if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED)){
            // Date changes are only logged; no session is split at midnight.
            Debug.e("RECEIVER", "DATE_CHANGED");
        } else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)){

            // Snapshots taken before the reboot are dropped; no fresh per-app snapshot is taken on
            // this path.
            databaseHandler.deleteTable("TempAppUsageInSession");

            final String networkType = Utils.getNetworkType(context);
            // If the device boots offline, "Disconnected" is stored here, so the first disconnect
            // broadcast records no session.
            Utils.saveToUserDefaults(context, "current_network", networkType);
            Utils.saveDoubleToUserDefaults(context, "temp_data_usage", Utils.getTotalDataUsage());
            Utils.saveLongToUserDefaults(context, "session_start_time", System.currentTimeMillis());

        } else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)){

            // The shutdown path records the session and its app rows but posts no notification.
            if(!Utils.getFromUserDefaults(context,"current_network").equals("Disconnected")) {

                Debug.e("RECEIVER", "SHUT-DOWN");

                // Same usage difference as the other closing paths, taken before the device powers
                // off.
                double dataUsageWhenConnectionDisconnected = Utils.getTotalDataUsage() - Utils.getDoubleFromUserDefaults(context, "temp_data_usage");

                Session session = new Session();
                session.startTime = Utils.getLongFromUserDefaults(context, "session_start_time");
                session.endTime = System.currentTimeMillis();
                session.dataUsage = dataUsageWhenConnectionDisconnected;
                session.networkType = Utils.getFromUserDefaults(context, "current_network");

                String id = databaseHandler.insertSessionDetail(session);

                getApplicationUsageInSession(context, id, 1);

                // Saved as "Disconnected", so the disconnect broadcast that follows records nothing.
                Utils.saveToUserDefaults(context, "current_network", "Disconnected");
            }

        }
    }


    /**
     * Every call reuses Constant.NOTIFICATION_ID, so a newer session notice replaces the previous one.
     */
    public void sendNotification(Context context,String noti_message,String sessionId){
        // Opening the notification shows the app list for the session whose id is passed as
        // SESSION_ID.
        Intent notificationIntent = new Intent(context, AppListInSessionActivity.class);
        // A broadcast context is not an activity, so a new task is needed to start one; the
        // existing task is cleared first.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("SESSION_ID",sessionId);
        // Request code 0 with FLAG_ONE_SHOT: the pending intent can be sent only once;
        // FLAG_UPDATE_CURRENT puts this session's id into one that is still unsent.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationCompat =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(noti_message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(noti_message))
                        .setTicker("Data Monitor - Network")
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(intent);

        Notification noti = notificationCompat.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.notify(Constant.NOTIFICATION_ID, noti);
    }

    /**
     * With type 0 it stores each internet app's current cumulative traffic as a snapshot; with
     * type 1 it stores each app's usage since that snapshot under sessionId. Any other type
     * matches neither branch, so nothing is saved for any app.
     */
    public void getApplicationUsageInSession(Context context,String sessionId,int type){
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                // Permissions are fetched per package because the installed-application list does
                // not include them.
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                // An app that requests no permissions has a null array, so this loop throws a
                // NullPointerException; the empty catch below skips that app.
                for (String requestedPermission : requestedPermissions) {
                    if (requestedPermission.equals(Manifest.permission.INTERNET)) {
                        ApplicationInfo appInfo = packageInfo.applicationInfo;

                        AppObject appObject = new AppObject();
                        appObject.appDrawable = context.getPackageManager().getApplicationIcon(appInfo);
                        appObject.appName = context.getPackageManager().getApplicationLabel(appInfo).toString();
                        appObject.appPackageName = appInfo.packageName;
                        // The stored network is still the session's own here; it is overwritten
                        // only after the session is recorded.
                        appObject.networkType = Utils.getFromUserDefaults(context, "current_network");

                        if(type==0) {
                            appObject.dataUsage_total = getDataUsage(appInfo);
                            databaseHandler.insertOrUpdateSessionAppTempDetail(appObject);
                        } else if(type==1){
                            AppObject app = databaseHandler.getSessionTempAppDetail(appObject);

                            double dataUsageOfApp = getDataUsage(appInfo);
                            // Snapshot 12.5 and current 15.0 give 2.5 used in this session.
                            appObject.dataUsage_total = dataUsageOfApp - app.dataUsage_total;

                            // Apps with no traffic, or with a counter lower than their snapshot,
                            // get no session row.
                            if(appObject.dataUsage_total>0)
                                databaseHandler.insertSessionWiseAppDetail(sessionId,appObject);
                        }

                    }
                }
            } catch (NullPointerException e) {
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the uid's received and sent byte counters and converts them to megabytes: 2,097,152
     * received plus 1,048,576 sent gives 3.0. Apps sharing a uid each get the same combined
     * figure.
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
     * From Lollipop on, the small icon comes from the push drawable; older versions use the
     * launcher mipmap.
     */
    public int getNotificationIcon() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.ic_launcher_datamonitor_push : R.mipmap.ic_launcher_datamonitor;
    }


}
