/*
 * Common base for the app's screens; it holds the request codes passed to startActivityForResult.
 */
package com.dravatro.datamonitor.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Activity request codes
     */
    public static final int RESULT_ACTIVITY_APPS_LIST = 1;
    public static final int RESULT_ACTIVITY_APP_DETAIL = 2;
}
