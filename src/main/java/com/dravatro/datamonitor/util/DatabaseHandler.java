/*
 * Keeps network sessions and per-app data usage in a local SQLite database with four tables:
 * sessions, per-session app usage linked by session id, a temporary per-package usage table, and
 * cached app icons. A session is inserted first, and the id string it returns is then passed to
 * insertSessionWiseAppDetail, which also upserts the app's icon. getTopApps rebuilds two shared
 * views, view_name and top_apps, and totalSum reads view_name. So totalSum reflects whatever date
 * and network filter the last getTopApps call set. Icons are stored as PNG blobs made from a
 * bitmap rendered at the drawable's intrinsic size.
 */
package com.dravatro.datamonitor.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dravatro.datamonitor.object.AppObject;
import com.dravatro.datamonitor.object.Session;

import java.io.ByteArrayOutputStream;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Held for getDrawable, which needs Resources to build a BitmapDrawable.
     */
    Context context;

    // Database Version
    public static final int DATABASE_VERSION = 1;

    // Database Name
    public static final String DATABASE_NAME = "DataMonitor";

    // Table names
    public static final String TABLE_SESSION_DATA = "SessionWiseData";
    public static final String TABLE_SESSION_APP_DATA = "AppUsageInSession";
    public static final String TABLE_APP_DETAIL = "Apps";
    public static final String TABLE_SESSION_TEMP_APP_DATA = "TempAppUsageInSession";

    // Table column names
    public static final String KEY_SESSION_ID = "id";
    public static final String KEY_SESSION_STARTTIME = "StartTime";
    public static final String KEY_SESSION_ENDTIME = "EndTime";
    public static final String KEY_SESSION_DATA_USAGE = "DataUsage";
    public static final String KEY_SESSION_NETWORK_TYPE = "NetworkType";

    public static final String KEY_SESSION_APP_ID = "id";
    public static final String KEY_SESSION_APP_NAME = "AppName";
    public static final String KEY_SESSION_APP_PACKAGE_NAME = "AppPackageName";
    public static final String KEY_SESSION_APP_DATA_USAGE = "DataUsage";
    public static final String KEY_SESSION_APP_NETWORK_TYPE = "NetworkType";

    public static final String KEY_APP_ID = "id";
    public static final String KEY_APP_ICON = "icon";
    public static final String KEY_APP_PACKAGE_NAME = "AppPackageName";

    public static final String KEY_SESSION_TEMP_APP_ID = "id";
    public static final String KEY_SESSION_TEMP_APP_NAME = "AppName";
    public static final String KEY_SESSION_TEMP_APP_PACKAGE_NAME = "AppPackageName";
    public static final String KEY_SESSION_TEMP_APP_DATA_USAGE = "DataUsage";
    public static final String KEY_SESSION_TEMP_APP_NETWORK_TYPE = "NetworkType";

    /**
     * The column order in these arrays fixes the cursor indices read later: the icon at 1 in
     * getAppIcon, and name, package and usage at 1 to 3 in getSessionTempAppDetail. Reordering the
     * arrays changes what those reads return.
     */
    public static final String[] VALUES_TABLE_SESSION = {KEY_SESSION_ID, KEY_SESSION_STARTTIME, KEY_SESSION_ENDTIME, KEY_SESSION_DATA_USAGE, KEY_SESSION_NETWORK_TYPE};
    public static final String[] VALUES_TABLE_SESSION_APP = {KEY_SESSION_APP_ID, KEY_SESSION_APP_NAME, KEY_SESSION_APP_PACKAGE_NAME, KEY_SESSION_APP_DATA_USAGE, KEY_SESSION_APP_NETWORK_TYPE};
    public static final String[] VALUES_TABLE_SESSION_TEMP_APP = {KEY_SESSION_TEMP_APP_ID, KEY_SESSION_TEMP_APP_NAME, KEY_SESSION_TEMP_APP_PACKAGE_NAME, KEY_SESSION_TEMP_APP_DATA_USAGE, KEY_SESSION_TEMP_APP_NETWORK_TYPE};
    public static final String[] VALUES_TABLE_APP = {KEY_APP_ID, KEY_APP_ICON, KEY_APP_PACKAGE_NAME};

    public DatabaseHandler(Context c) {
        // Raising DATABASE_VERSION above the version stored on the device makes SQLiteOpenHelper
        // call onUpgrade.
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
        context = c;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Times are stored as INTEGER and usage as REAL. The autoincrement id is what
        // insertSessionDetail returns as a string.
        String CREATE_SESSION_DATA_TABLE = "CREATE TABLE " + TABLE_SESSION_DATA + "("
                + KEY_SESSION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_SESSION_STARTTIME + " INTEGER,"
                + KEY_SESSION_ENDTIME + " INTEGER,"
                + KEY_SESSION_DATA_USAGE + " REAL,"
                + KEY_SESSION_NETWORK_TYPE + " TEXT)";
        db.execSQL(CREATE_SESSION_DATA_TABLE);

        // This table has no key of its own. Its id column holds the owning session's id as text,
        // so many rows share one id, one row per app in that session.
        String CREATE_SESSION_APP_DATA_TABLE = "CREATE TABLE " + TABLE_SESSION_APP_DATA + "("
                + KEY_SESSION_APP_ID + " TEXT,"
                + KEY_SESSION_APP_NAME + " TEXT,"
                + KEY_SESSION_APP_PACKAGE_NAME + " TEXT,"
                + KEY_SESSION_APP_DATA_USAGE + " REAL,"
                + KEY_SESSION_APP_NETWORK_TYPE + " TEXT)";
        db.execSQL(CREATE_SESSION_APP_DATA_TABLE);

        // Unlike the per-session table, this one carries its own autoincrement id. It holds one
        // row per package when written only through insertOrUpdateSessionAppTempDetail.
        String CREATE_SESSION_TEMP_APP_DATA_TABLE = "CREATE TABLE " + TABLE_SESSION_TEMP_APP_DATA + "("
                + KEY_SESSION_TEMP_APP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_SESSION_TEMP_APP_NAME + " TEXT,"
                + KEY_SESSION_TEMP_APP_PACKAGE_NAME + " TEXT,"
                + KEY_SESSION_TEMP_APP_DATA_USAGE + " REAL,"
                + KEY_SESSION_TEMP_APP_NETWORK_TYPE + " TEXT)";
        db.execSQL(CREATE_SESSION_TEMP_APP_DATA_TABLE);

        // Icon cache keyed by package name; the icon is a PNG blob produced by getBlob.
        String CREATE_APP_DETAILS = "CREATE TABLE " + TABLE_APP_DETAIL + "("
                + KEY_APP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_APP_ICON + " BLOB,"
                + KEY_APP_PACKAGE_NAME + " TEXT)";
        db.execSQL(CREATE_APP_DETAILS);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSION_DATA);
        // Every table is dropped, so any version change discards all recorded sessions, usage and
        // icons before onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSION_APP_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSION_TEMP_APP_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_DETAIL);

        // Create tables again
        onCreate(db);
    }

    public void deleteTable(String tableName) {
        // Passing a null where-clause removes every row but keeps the table and its schema.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, null, null);
    }

    //INSERT QUERY FOR SESSION

    public String insertSessionDetail(Session session) {
        // Earlier methods close the database, and getWritableDatabase reopens it as needed.
        SQLiteDatabase db = this.getWritableDatabase();

        // Creating content values
        ContentValues values = new ContentValues();
        values.put(KEY_SESSION_STARTTIME, session.startTime);
        values.put(KEY_SESSION_ENDTIME, session.endTime);
        values.put(KEY_SESSION_DATA_USAGE, session.dataUsage);
        values.put(KEY_SESSION_NETWORK_TYPE, session.networkType);

        // Inserting Row
        long id = db.insert(TABLE_SESSION_DATA, null, values);
        db.close(); // Closing database connection

        // insert yields the new row id, or -1 on failure, so the caller gets a string such as
        // "17", or "-1" if nothing was stored.
        return "" + id;
    }

    //INSERT QUERY FOR SESSION APP

    public void insertSessionWiseAppDetail(String sessionId, AppObject appObject) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Creating content values
        ContentValues values = new ContentValues();
        // The given session id links this row to a SessionWiseData row; getAllAppFromSession later
        // matches on it.
        values.put(KEY_SESSION_APP_ID, sessionId);
        values.put(KEY_SESSION_APP_NAME, appObject.appName);
        values.put(KEY_SESSION_APP_PACKAGE_NAME, appObject.appPackageName);
        values.put(KEY_SESSION_APP_DATA_USAGE, appObject.dataUsage_total);
        values.put(KEY_SESSION_APP_NETWORK_TYPE, appObject.networkType);

        // Inserting Row
        db.insert(TABLE_SESSION_APP_DATA, null, values);
        db.close(); // Closing database connection

        // Runs after the close above; it reopens the database to store or refresh the icon for
        // this package.
        insertOrUpdateAppDetail(appObject); // Insert Or update app icon
    }

    //INSERT Temp QUERY FOR SESSION APP

    public void insertSessionTempAppDetail(AppObject appObject) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Creating content values
        ContentValues values = new ContentValues();
        // No network type is written, so that column stays null for rows added here.
        values.put(KEY_SESSION_TEMP_APP_NAME, appObject.appName);
        values.put(KEY_SESSION_TEMP_APP_PACKAGE_NAME, appObject.appPackageName);
        values.put(KEY_SESSION_TEMP_APP_DATA_USAGE, appObject.dataUsage_total);

        // Inserting Row
        db.insert(TABLE_SESSION_TEMP_APP_DATA, null, values);
        db.close(); // Closing database connection
    }

    //INSERT APP ICON

    public void insertAppDetail(AppObject appObject) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Creating content values
        ContentValues values = new ContentValues();
        // The drawable must report a positive intrinsic width and height, because getBlob renders
        // it at that size.
        values.put(KEY_APP_ICON, getBlob(appObject.appDrawable));
        values.put(KEY_APP_PACKAGE_NAME, appObject.appPackageName);

        // Inserting Row
        db.insert(TABLE_APP_DETAIL, null, values);
        db.close(); // Closing database connection
    }

    public void insertOrUpdateAppDetail(AppObject appObject) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_APP_DETAIL, VALUES_TABLE_APP,
                KEY_APP_PACKAGE_NAME + "=?",
                new String[]{
                        appObject.appPackageName
                },
                null, null, null, null);

        // With no row for the package, one is inserted first. The update below runs in both cases,
        // so a new row gets its icon written twice, and an existing row has its icon replaced.
        if (cursor.getCount() == 0) {
            cursor.close();
            insertAppDetail(appObject);
        }
        cursor.close();
        updateAppDetail(appObject);
    }

    /**
     * Rewrites only the icon column of rows matching the package name; it matches no rows if the
     * package was never inserted.
     */
    public void updateAppDetail(AppObject appObject) {
        SQLiteDatabase db = this.getWritableDatabase();

        // New value for one column
        ContentValues values = new ContentValues();
        values.put(KEY_APP_ICON, getBlob(appObject.appDrawable));

        // Which row to update, based on the package name
        db.update(TABLE_APP_DETAIL, values, KEY_APP_PACKAGE_NAME + " = ?", new String[]{(appObject.appPackageName)});
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//

    public Drawable getAppIcon(AppObject appObject) {
        Drawable drawable = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_APP_DETAIL, VALUES_TABLE_APP,
                KEY_APP_PACKAGE_NAME + "=?",
                new String[]{
                        appObject.appPackageName
                },
                null, null, null, null);

        // Every matching row is decoded and the last one wins; with no match the method returns
        // null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                drawable = getDrawable(cursor.getBlob(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return drawable;
    }

    /**
     * Always returns a fresh object. With no matching package its fields are left as the
     * constructor set them, and with several matches the last row's values are kept.
     */
    public AppObject getSessionTempAppDetail(AppObject app) {
        AppObject appObject = new AppObject();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SESSION_TEMP_APP_DATA,
                VALUES_TABLE_SESSION_TEMP_APP,
                KEY_SESSION_TEMP_APP_PACKAGE_NAME + "=?",
                new String[]{
                        app.appPackageName
                },
                null, null,
                null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                appObject.appName = cursor.getString(1);
                appObject.appPackageName = cursor.getString(2);
                appObject.dataUsage_total = cursor.getDouble(3);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return appObject;
    }

    //FETCH SESSION FROM THE DATABASE
    public Cursor getSessionList() {
        // Newest session first. The cursor is returned open, and the caller must close it.
        String query = "SELECT * FROM " + TABLE_SESSION_DATA + " ORDER BY " + KEY_SESSION_STARTTIME + " DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        @SuppressLint("Recycle") Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    public void insertOrUpdateSessionAppTempDetail(AppObject appObject) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_SESSION_TEMP_APP_DATA, VALUES_TABLE_SESSION_TEMP_APP,
                KEY_SESSION_TEMP_APP_PACKAGE_NAME + "=?",
                new String[]{
                        appObject.appPackageName
                },
                null, null, null, null);

        // Same upsert pattern as insertOrUpdateAppDetail: a missing package is inserted with its
        // usage, and the update below then writes the same value again.
        if (cursor.getCount() == 0) {
            cursor.close();
            insertSessionTempAppDetail(appObject);
        }
        cursor.close();
        updateSessionTempAppDetail(appObject);
    }

    public void updateSessionTempAppDetail(AppObject appObject) {
        SQLiteDatabase db = this.getWritableDatabase();

        // New value for one column
        ContentValues values = new ContentValues();
        // Replaces the stored usage rather than adding to it, so the caller must pass the running
        // total for the package.
        values.put(KEY_SESSION_TEMP_APP_DATA_USAGE, appObject.dataUsage_total);

        // Which row to update, based on the package name
        db.update(TABLE_SESSION_TEMP_APP_DATA, values, KEY_SESSION_TEMP_APP_PACKAGE_NAME + " = ?", new String[]{(appObject.appPackageName)});
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//


    public Cursor getTopApps(long startDate, long endDate, String networkType) {

        String queryDrop;
        String query = null;
        // An empty networkType selects sessions on any network. Wi-Fi and Mobile are matched
        // case-insensitively, but the SQL always uses the fixed labels. A session counts only if
        // both its start and its end lie in the range. For example, with a range of 1000 to 5000,
        // a session from 900 to 2000 is left out.
        if (networkType.equalsIgnoreCase("")) {
            query = "CREATE VIEW view_name AS SELECT * FROM " + TABLE_SESSION_APP_DATA + " WHERE " + KEY_SESSION_APP_ID + " IN " + "(SELECT " + KEY_SESSION_ID + " FROM " + TABLE_SESSION_DATA + " WHERE " + KEY_SESSION_STARTTIME + " >= " + startDate + " AND " + KEY_SESSION_ENDTIME + " <= " + endDate + ")";
        } else {
            if (networkType.equalsIgnoreCase(Constant.WI_FI)) {
                query = "CREATE VIEW view_name AS SELECT * FROM " + TABLE_SESSION_APP_DATA + " WHERE " + KEY_SESSION_APP_ID + " IN " + "(SELECT " + KEY_SESSION_ID + " FROM " + TABLE_SESSION_DATA + " WHERE " + KEY_SESSION_NETWORK_TYPE + "=" + "'" + "Wi-Fi" + "'" + " AND " + KEY_SESSION_STARTTIME + " >= " + startDate + " AND " + KEY_SESSION_ENDTIME + " <= " + endDate + ")";
            } else if (networkType.equalsIgnoreCase(Constant.MOBILE)) {
                query = "CREATE VIEW view_name AS SELECT * FROM " + TABLE_SESSION_APP_DATA + " WHERE " + KEY_SESSION_APP_ID + " IN " + "(SELECT " + KEY_SESSION_ID + " FROM " + TABLE_SESSION_DATA + " WHERE " + KEY_SESSION_NETWORK_TYPE + "=" + "'" + "Mobile" + "'" + " AND " + KEY_SESSION_STARTTIME + " >= " + startDate + " AND " + KEY_SESSION_ENDTIME + " <= " + endDate + ")";
            }
        }


        Debug.e("FINAL_QUERY", query);

        SQLiteDatabase db = this.getReadableDatabase();
        // CREATE VIEW fails if the name already exists, so the previous view is dropped first.
        // That view is shared with totalSum.
        queryDrop = "DROP VIEW IF EXISTS view_name";
        db.execSQL(queryDrop);
        db.execSQL(query);


        // Groups by display name, not package, so two packages with the same AppName are merged.
        // Example: app A with rows 2.0 and 3.0 and app B with 4.0 give A at 5.0 first and B at 4.0
        // second; only the top five are kept.
        String query1 = "CREATE VIEW top_apps AS SELECT AppName, AppPackageName, sum(DataUsage) as total_usage FROM view_name GROUP BY AppName ORDER BY total_usage DESC LIMIT 5";
        queryDrop = "DROP VIEW IF EXISTS top_apps";
        db.execSQL(queryDrop);
        db.execSQL(query1);
        // The views stay in the database file until the next call replaces them. The returned
        // cursor is open and must be closed by the caller.
        Cursor cursor = db.rawQuery("SELECT * FROM top_apps", null);
        return cursor;
    }


    /**
     * The caller receives the cursor and must close it.
     */
    public Cursor getAllAppFromSession(String session_id) {
        // The text session id is compared against the TEXT id column written by
        // insertSessionWiseAppDetail.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_SESSION_APP_DATA, VALUES_TABLE_SESSION_APP,
                KEY_SESSION_APP_ID + " = ?",
                new String[]{
                        session_id
                },
                null, null, null, null);

        return cursor;
    }

    /**
     * id is the primary key, so the cursor holds zero or one row; it is returned open for the
     * caller to close.
     */
    public Cursor getSession(String session_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_SESSION_DATA, VALUES_TABLE_SESSION,
                KEY_SESSION_ID + " = ?",
                new String[]{
                        session_id
                },
                null, null, null, null);
        return cursor;
    }

    public double totalSum() {
        double total_usage = 0.0;
        // view_name exists only after getTopApps has run, so this sum covers exactly that call's
        // date and network filter.
        String query = "SELECT sum(DataUsage) as total_usage FROM view_name";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // An aggregate without GROUP BY always returns exactly one row, so the loop body runs
        // once.
        cursor.moveToFirst();
        do {
            Debug.e("CURSOR_VALUE", "" + cursor.getCount());
            total_usage = cursor.getDouble(0);
        } while (cursor.moveToNext());
        cursor.close();
        return total_usage;
    }


    //BLOB DATA

    public byte[] getBlob(Drawable drawable) {


        Bitmap bitmap = getBitmapFromVector(drawable);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytesArray = baos.toByteArray();

        return bytesArray;
    }

    public Bitmap getBitmapFromVector(Drawable vectorDrawable) {
        // createBitmap rejects a non-positive width or height, so the drawable needs a real
        // intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without these bounds the drawable would draw at whatever bounds it had before, possibly
        // outside the bitmap.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    public Drawable getDrawable(byte[] bytes) {
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Wrapping with the app's Resources lets BitmapDrawable scale the bitmap for the screen
        // density.
        return new BitmapDrawable(context.getResources(), bmp);
    }


}
