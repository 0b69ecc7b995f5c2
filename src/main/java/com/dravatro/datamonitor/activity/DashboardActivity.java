/*
 * The main screen: a pager with the Home page (top apps of a date range) and the History page
 * (recorded sessions). The FROM extra names the screen that opened it; coming back from a
 * session's app list ("APPLIST") opens the History page, anything else the Home page.
 */
package com.dravatro.datamonitor.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.fragment.HistoryFragment;
import com.dravatro.datamonitor.fragment.HomeFragment;

public class DashboardActivity extends BaseActivity
{
    private static final String[] PAGE_TITLES = {"Home", "History"};

    Toolbar toolbar;
    ViewPager viewPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        initToolbar();
        initViews();

        if ("APPLIST".equals(getIntent().getStringExtra("FROM"))) {
            viewPager.setCurrentItem(1);
        }
    }

    public void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
    }

    public void initViews(){
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new HomeFragment() : new HistoryFragment();
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return PAGE_TITLES[position];
            }
        });
    }
}
