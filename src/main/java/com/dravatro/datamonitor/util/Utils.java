/*
 * Static helpers for the network type, one SharedPreferences file named by Constant.APP_DEFAULTS,
 * device traffic totals, and timestamp and size formatting. All save/get pairs share that file, so
 * a key must be read with the getter matching the type it was saved with. Each save commits
 * synchronously before returning and logs the key and value. getTotalDataUsage reports megabytes
 * since boot, and byteCount turns such megabyte figures into readable strings.
 */
package com.dravatro.datamonitor.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
    /**
     * Returns a network label: WI_FI, MOBILE, or DISCONNECTED for no network or
     * any other type.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return Constant.WI_FI; // Wi-Fi
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return Constant.MOBILE; // Mobile Data
            }
        }
        return Constant.DISCONNECTED; // Disconnected
    }

    public static void saveToUserDefaults(Context c, String Key, String value) {
        // MODE_PRIVATE keeps the file readable only by this app. commit below blocks until the
        // write is on disk.
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(Key, value);
        editor.commit();
        Log.e("Saved:", Key + "-" + value);
    }

    public static String getFromUserDefaults(Context c, String Key) {
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        // Returns an empty string for a key never saved.
        return sharedpreferences.getString(Key, "");
    }

    public static void saveIntToUserDefaults(Context c, String Key, int value) {
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(Key, value);
        editor.commit();
        Log.e("Saved:", Key + "-" + value);
    }

    public static int getIntFromUserDefaults(Context c, String Key) {
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        // Returns 0 for a key never saved; the Interstitial counters rely on this to start at 0.
        return sharedpreferences.getInt(Key, 0);
    }

    public static void saveDoubleToUserDefaults(Context c, String Key, double value) {
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // SharedPreferences has no double type, so the value's exact bit pattern is stored as a
        // long; 1.5 is kept bit for bit.
        editor.putLong(Key, Double.doubleToRawLongBits(value));
        editor.commit();
        Log.e("Saved:", Key + "-" + value);
    }

    public static double getDoubleFromUserDefaults(Context c, String Key) {
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        // A missing key reads as 0 bits, which decodes to 0.0.
        return Double.longBitsToDouble(sharedpreferences.getLong(Key, 0));
    }

    public static void saveLongToUserDefaults(Context c, String Key, long value) {
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(Key, value);
        editor.commit();
        Log.e("Saved:", Key + "-" + value);
    }

    public static long getLongFromUserDefaults(Context c, String Key) {
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        return sharedpreferences.getLong(Key, 0);
    }

    public static void clearUserDefaults(Activity c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences(Constant.APP_DEFAULTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Removes every key in the file, including counters and stored session values.
        editor.clear();
        editor.commit();
    }

    public static double getTotalDataUsage() {
        double totalDataUsageAfterBoot;
        // TrafficStats counters run since boot; dividing by 1024 squared gives mebibytes, so
        // 1048576 received plus 524288 sent bytes returns 1.5.
        double downloadedData = TrafficStats.getTotalRxBytes() / (1024.0 * 1024.0);
        double uploadedData = TrafficStats.getTotalTxBytes() / (1024.0 * 1024.0);
        totalDataUsageAfterBoot = downloadedData + uploadedData;
        Debug.e("TOTAL_DATA_USAGE", "" + totalDataUsageAfterBoot);
        return totalDataUsageAfterBoot;
    }

    public static String getDateFromTimeStamp(Context context, long milliSeconds) {
        String pattern;
        // Takes the user's locale date pattern, date only, and rebuilds a SimpleDateFormat from it
        // so the output follows device settings.
        Format df = DateFormat.getDateFormat(context);
        SimpleDateFormat sdf = (SimpleDateFormat) df;
        pattern = sdf.toPattern();
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Debug.e("PATTERN", "" + pattern);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    public static String getTimeFromTimeStamp(Context context, long milliSeconds) {
        // A 12-hour clock with an AM/PM marker, such as 02:05 PM; no date is included.
        SimpleDateFormat simpleDate = new SimpleDateFormat("hh:mm aa");
        Date time = new Date(milliSeconds);
        return simpleDate.format(time);
    }

    public static String getOnlyDateFromTimeStamp(long milliseconds) {
        Date mDate = new java.util.Date(milliseconds);
        Debug.e("DATE***", (String) DateFormat.format("dd", mDate));
        // Only the two-digit day of the month, from 01 to 31.
        return (String) DateFormat.format("dd", mDate);
    }

    public static String fullDate(long milliseconds) {
        Date mDate = new java.util.Date(milliseconds);
        // Full month name, with no space after the comma before the four-digit year.
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd MMMM,yyyy");
        return simpleDate.format(mDate);
    }


    public static String getDateWithFormatFromTimeStamp(long milliSeconds, String dateFormat) {

        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());

    }


    /**
     * Parses a 12-hour-hours pattern and outputs hours, minutes, AM/PM and day/month, dropping
     * seconds and year. Input that does not parse prints a stack trace and returns null.
     */
    public static String removeSecondsFromDate(String time) {
        String inputPattern = "dd/MM/yyyy hh:mm:sss";
        String outputPattern = "hh:mm aa, dd/MM";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String str = null;

        try {
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String byteCount(double mbs, boolean si) {
        // The input is in decimal megabytes, so 1.5 becomes 1500000 bytes.
        long bytes = (long) (mbs * 1000000);
        int unit = si ? 1000 : 1024;
        String s;
        // Values below one unit, including zero and negatives, print as plain bytes, for example
        // "500 B".
        if (bytes < unit) s = bytes + " B";
        else {
            // exp is the largest power of the unit not above the byte count. For 1500000 bytes
            // with si=true, log ratio 2.06 gives exp 2 and prefix M, printing "1.5 MB". With
            // si=false, unit 1024 also gives exp 2 and prefix Mi, and 1500000/1048576 prints "1.4
            // MiB".
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = ("KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return s;

    }

}
