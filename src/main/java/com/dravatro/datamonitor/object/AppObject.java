/*
 * Mutable record of one app's icon, label, package name, network name and usage figure, with empty
 * defaults.
 */
package com.dravatro.datamonitor.object;

import android.graphics.drawable.Drawable;

public class AppObject {

    public Drawable appDrawable= null;
    public String appName					= "";
    public String appPackageName =   "";
    public double dataUsage_total			= 0;
    public String networkType 				= "";

}
