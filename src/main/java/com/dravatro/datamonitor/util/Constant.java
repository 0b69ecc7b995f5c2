/*
 * Shared constants: SharedPreferences keys, the preferences file name, network labels and the
 * notification id. WI_FI and MOBILE must match the literals that DatabaseHandler.getTopApps writes
 * into its SQL filters. Changing one without the other makes that filter match no sessions.
 */
package com.dravatro.datamonitor.util;

import android.app.Activity;

public class Constant {
    public static final String DATA_USAGE_AFTER_BOOT = "data_usage_after_boot";
    public static final String SESSION_START_TIME = "session_start_time";
    public static final String SESSION_END_TIME = "session_end_time";
    public static final String INSTALLATION_DATE = "installation_date";
    public static final String TIPS_HOME = "show_tips_home";
    /**
     * Returned by Utils.getNetworkType and compared against stored session network types.
     */
    public static final String WI_FI = "Wi-Fi";
    public static final String MOBILE = "Mobile";
    public static final String DISCONNECTED = "Disconnected";
    public static final String TEMP_DATA_USAGE = "temp_data_usage";
    public static final String CURRENT_NETWORK = "current_network";
    public static final String DEVICE_BOOT = "device_boot";
    /**
     * Not final, so other code may reassign it at runtime.
     */
    public static String SIMPLE_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
    /**
     * A mutable static slot with no owner in this file.
     */
    public static Activity currentContext;
    public static final String APP_FIRST_VISIT = "app_first_visit";
    public static final String APP_DEFAULTS = "DataMonitor";
    public static final int NOTIFICATION_ID = 5162;
    public static final String APP_CLICK = "app_click";
    public static final String APP_EXIT_CLICK = "app_exit_click";
}
