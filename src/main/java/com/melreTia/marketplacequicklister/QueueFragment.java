/*
 * The toolbar becomes the action bar with an up arrow. A two-page FragmentPagerAdapter builds
 * ListQueFrag at position 0 and ReviseQueFrag at position 1. The TabLayout takes its tabs and
 * their titles from that adapter.
 */
package com.melreTia.marketplacequicklister;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The queue screen, opened by DrawerActivity: the listing queue and the revise queue, one tab
 * each. Up returns to the drawer.
 */
public class QueueFragment extends AppCompatActivity {

    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);
        toolbar = (Toolbar) findViewById(R.id.toolbarQueue);
        toolbar.setTitle("QUEUE");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        // This must follow setSupportActionBar, which makes the toolbar the bar whose up arrow is
        // enabled here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.viewpagerQueue);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position but 0 maps to ReviseQueFrag. getCount keeps positions to 0 and 1,
                // so adding a third page means changing both methods.
                return position == 0 ? new ListQueFrag() : new ReviseQueFrag();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "LISTING" : "REVISE";
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tabsQueue);
        // This is called after setAdapter, so the tabs are built from the adapter's count and page
        // titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish, rather than starting a new activity, resumes the screen beneath.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
