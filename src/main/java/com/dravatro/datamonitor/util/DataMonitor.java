/*
 * Application subclass that, when the app process starts, cancels any notification still posted
 * under Constant.NOTIFICATION_ID.
 */
package com.dravatro.datamonitor.util;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

public class DataMonitor extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constant.NOTIFICATION_ID);
    }


}
