/*
 * On first creation it puts the profile fragment into nav_container and opens the drawer. On
 * recreation it does neither, because the fragment manager restores the fragment and adding it
 * again would stack a second copy. closeDrawer is public so code holding the activity can shut the
 * drawer, animated.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.settings.fragments.ProfileFragment;
import shotime.stream.com.R;

/** The launcher: the profile screen in a navigation drawer, open when the dashboard starts. */
public class DashboardActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        drawerLayout = findViewById(R.id.drawer_layout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_container, ProfileFragment.Companion.newInstance())
                    .commit();
            // false opens it without animation, so the screen starts with the drawer already open.
            drawerLayout.openDrawer(GravityCompat.START, false);
        }
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }
}
