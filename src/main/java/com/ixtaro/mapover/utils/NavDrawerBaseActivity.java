/*
 * Base activity that sets up a navigation drawer on a toolbar. The listed menu items and the
 * header image each open MainActivity with a "main_redirect" extra naming the destination, and
 * Back closes an open drawer before leaving the screen. Subclasses call createDrawer once their
 * layout with drawer_layout and nav_view is set. That method looks those views up and relies on
 * onCreate having already loaded the "learned_drawer" preference, so it can open the drawer once
 * on first run.
 */
package com.ixtaro.mapover.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.google.android.material.navigation.NavigationView;

public class NavDrawerBaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private Boolean mUserLearnedDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check SharedPreferences whether the user has seen the drawer yet
        mUserLearnedDrawer = Boolean.valueOf(FileUtils.readSharedPreference(this, "learned_drawer", "false"));
    }

    protected void createDrawer(Activity currentActivity, Toolbar toolbar)
    {
        final DrawerLayout drawer  = findViewById(R.id.drawer_layout);
        // The toggle turns the toolbar's navigation icon into a drawer button; syncState makes the
        // icon match whether the drawer is currently open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                currentActivity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View navHeaderView = navigationView.getHeaderView(0);
        ImageView headerImageView = navHeaderView.findViewById(R.id.ivDrawerHeader);
        headerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(GravityCompat.START);
                // A tap on the header image goes to the "main" destination, closing the drawer
                // first so it is not left open behind the redirect.
                startActivityForRedirect("main");
            }
        });

        if (!mUserLearnedDrawer)
        {
            // If the user hasn't opened the drawer before, open it for them and save to SharedPreferences
            drawer.openDrawer(GravityCompat.START);
            // Also updates the in-memory flag so another createDrawer call on this instance does
            // not reopen the drawer.
            mUserLearnedDrawer = true;
            FileUtils.writeSharedPreference(this, "learned_drawer", "true");
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Lets subclasses whose layout has no drawer_layout still get the normal Back behaviour.
        if(drawer != null)
        {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    private void startActivityForRedirect(String redirectId)
    {
        Intent intent  = new Intent(this, MainActivity.class);
        intent.putExtra("main_redirect", redirectId);
        // If MainActivity is already in the task, the activities above it are finished and it is
        // brought forward instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // An id matching none of these items starts nothing; the drawer is still closed below.
        if (id == R.id.nav_map) {
            startActivityForRedirect("map");
        } else if (id == R.id.nav_compass) {
            startActivityForRedirect("compass");
        } else if (id == R.id.nav_create) {
            startActivityForRedirect("create");
        } else if (id == R.id.nav_overlays) {
            startActivityForRedirect("overlays");
        } else if (id == R.id.nav_waypoints) {
            startActivityForRedirect("waypoint_files");
        } else if (id == R.id.nav_settings) {
            startActivityForRedirect("settings");
        } else if (id == R.id.nav_help) {
            startActivityForRedirect("help");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled and shows it as selected.
        return true;
    }

}
