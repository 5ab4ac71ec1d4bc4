/*
 * Starts the app through the launcher intent and prints the first screen to standard output. It
 * prints the toolbar title, every Button found under the drawer layout, each drawer menu title,
 * and each path found under the files directory. The test asserts nothing.
 */
package com.ixtaro.mapover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's start under Robolectric (README): starts MapOverApplication and the launcher activity
 * through the launcher intent, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the launcher intent, so the run follows whatever the
        // manifest names as launcher.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + toolbar.getTitle());
        // Walks the view tree from the drawer layout; printButtons recurses into every ViewGroup
        // below it.
        printButtons(activity.findViewById(R.id.drawer_layout));
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer item: " + drawer.getItem(i).getTitle());
        }
        ArrayList<File> files = new ArrayList<>();
        // FileUtils fills the list with what it finds under the files directory.
        com.ixtaro.mapover.utils.FileUtils.listAllDirectories(context.getFilesDir().getAbsolutePath(), files);
        for (File file : files) {
            // The files-directory path and one separator are cut off, so ".../files/kmz/Sample
            // Overlay.kmz" prints as "kmz/Sample Overlay.kmz".
            System.out.println("File: " + file.getAbsolutePath().substring(context.getFilesDir().getAbsolutePath().length() + 1));
        }
    }

    private static void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("Button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup && !(view instanceof NavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
