package com.dravatro.datamonitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravatro.datamonitor.object.AppObject;
import com.dravatro.datamonitor.object.Session;
import com.dravatro.datamonitor.util.DatabaseHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/** What the tests set up as a device would have it: apps, traffic, networks and recorded sessions. */
public class AppTestSupport {

    public static final long MB = 1024 * 1024;

    private static ExecutorService background;

    /** AsyncTasks run on one background thread that finishBackgroundWork can wait for. */
    public static void runAsyncTasksInBackground() {
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    public static void finishBackgroundWork() throws Exception {
        background.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app with a 16x16 icon that requests INTERNET, or no permission at all. */
    public static void installApp(String packageName, CharSequence label, int uid, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = internet ? new String[]{Manifest.permission.INTERNET} : null;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).setApplicationIcon(packageName, icon());
    }

    public static BitmapDrawable icon() {
        return new BitmapDrawable(context().getResources(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
    }

    /** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; -1 for no network. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Records a session and its apps as the receiver does; apps are given as name, megabytes pairs. */
    public static String addSession(long start, long end, double megabytes, String network, Object... apps) {
        DatabaseHandler db = new DatabaseHandler(context());
        Session session = new Session();
        session.startTime = start;
        session.endTime = end;
        session.dataUsage = megabytes;
        session.networkType = network;
        String id = db.insertSessionDetail(session);
        for (int i = 0; i < apps.length; i += 2) {
            AppObject app = new AppObject();
            app.appName = (String) apps[i];
            app.appPackageName = "com.example." + ((String) apps[i]).toLowerCase();
            app.dataUsage_total = ((Number) apps[i + 1]).doubleValue();
            app.networkType = network;
            app.appDrawable = icon();
            db.insertSessionWiseAppDetail(id, app);
        }
        return id;
    }

    /** Each row of the query, its columns joined by "|". */
    public static List<String> rows(String sql) {
        Cursor cursor = new DatabaseHandler(context()).getReadableDatabase().rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
