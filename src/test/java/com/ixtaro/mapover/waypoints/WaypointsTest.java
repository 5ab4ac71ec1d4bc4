/*
 * Robolectric tests that drive the waypoint screens through their own buttons, dialogs and menus:
 * the file list reached from MainActivity, where GPX files are imported, shared, opened and
 * deleted, and the per-file list, where waypoints are added, edited, deleted, sorted, shown on the
 * map and made the target. Every check of saved data rereads the GPX file from FileUtils' waypoint
 * directory rather than trusting the list on screen. The target tests clear WaypointUtils' static
 * targetInitialized flag so the next read comes from storage, as after a restart. The last tests
 * check the input filters and Waypoint comparators directly.
 */
package com.ixtaro.mapover.waypoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannedString;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtaro.mapover.AppTestBase;
import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.Waypoint;
import com.ixtaro.mapover.model.WaypointFile;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.InputFilterDegree;
import com.ixtaro.mapover.utils.InputFilterMinute;
import com.ixtaro.mapover.utils.WaypointUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WaypointsTest extends AppTestBase {

    /**
     * Reaches the files screen the way a user does; the cast fails if the activity main started is
     * another one.
     */
    private WaypointFilesActivity openFiles() {
        MainActivity main = start(MainActivity.class);
        main.btnWaypoints_onClick(null);
        return (WaypointFilesActivity) follow(main);
    }

    /**
     * Parses the file afresh, so a test sees what the app saved, not what its list shows.
     */
    private static List<Waypoint> read(String fileName) throws Exception {
        return new WaypointFile(new File(FileUtils.getWaypointFileDirectory(), fileName)).listWaypoints();
    }

    /**
     * Builds the row through the adapter with no recycled view, so any position can be read, not
     * only rows the ListView has laid out.
     */
    private static String firstLine(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Writes outside the waypoint directory, like a file picked elsewhere; FileWriter truncates,
     * so reusing a name replaces the content behind the same URI.
     */
    private static Uri gpx(String name, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return Uri.fromFile(file);
    }

    /**
     * Follows the screen's order: the fab's dialog is confirmed, then the picked URI comes back to
     * files as an OK result.
     */
    private static void importGpx(WaypointFilesActivity files, Uri uri) {
        files.findViewById(R.id.fab).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        returnResult(files, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void filesListEnablesImportsSharesAndDeletes() throws Exception {
        WaypointFilesActivity files = openFiles();
        ListView list = files.findViewById(R.id.lvGpx);
        assertEquals(1, list.getCount());
        assertEquals("Sample Waypoints", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // Ticking the box makes _Sample Waypoints.gpx exist; the second click unticks it, and the
        // share check below expects the plain name.
        list.getChildAt(0).findViewById(R.id.chkSelected).performClick();
        assertTrue(new File(FileUtils.getWaypointFileDirectory(), "_Sample Waypoints.gpx").exists());
        list.getChildAt(0).findViewById(R.id.chkSelected).performClick();

        importGpx(files, gpx("trip.gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                + "<metadata><name>m</name></metadata><wpt lat=\"1.5\" lon=\"2.5\"><name>A</name><ele>3</ele></wpt></gpx>"));
        // The imported copy is named after the picked file, so trip.gpx becomes the second row.
        assertEquals(2, list.getCount());
        assertEquals("A", read("trip.gpx").get(0).getName());
        // The same name is refused although the content differs from the first import.
        importGpx(files, gpx("trip.gpx", "<gpx/>"));
        assertEquals("File name already exists.", message());
        importGpx(files, gpx("trip.txt", "<gpx/>"));
        assertTrue(message().startsWith("The file 'trip.txt' is not a waypoint file."));
        // After the parse error is dismissed, no bad.gpx is left behind and the list keeps two
        // rows.
        importGpx(files, gpx("bad.gpx", "not xml"));
        assertTrue(message().startsWith("Error importing waypoint file."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(FileUtils.getWaypointFileDirectory(), "bad.gpx").exists());
        assertEquals(2, list.getCount());

        // Item id 2 shares; the override supplies the menu info a long press would carry, position
        // 0, the sample file.
        RoboMenuItem share = new RoboMenuItem(2) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        files.onContextItemSelected(share);
        Intent chooser = shadowOf(files).getNextStartedActivity();
        // The chooser wraps the actual send intent as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", send.getType());
        // The space in the file name is encoded as %20 in the provider's content URI.
        assertEquals("content://com.ixtaro.mapover.pro.provider/waypoint/Sample%20Waypoints.gpx",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The second row opens the waypoint list for result with the absolute path of trip.gpx.
        list.performItemClick(null, 1, 1);
        assertEquals(new File(FileUtils.getWaypointFileDirectory(), "trip.gpx").getAbsolutePath(),
                shadowOf(files).getNextStartedActivityForResult().intent.getStringExtra("filename"));

        // Item id 1 deletes the row at position 1, trip.gpx, once confirmed.
        RoboMenuItem delete = new RoboMenuItem(1) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        };
        files.onContextItemSelected(delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(FileUtils.getWaypointFileDirectory(), "trip.gpx").exists());
        assertEquals(1, list.getCount());
    }

    @Test
    public void waypointsAreAddedEditedDeletedSortedAndTargeted() throws Exception {
        WaypointFilesActivity files = openFiles();
        ((ListView) files.findViewById(R.id.lvGpx)).performItemClick(null, 0, 0);
        WaypointsActivity screen = (WaypointsActivity) start(WaypointsActivity.class,
                shadowOf(files).getNextStartedActivityForResult().intent);
        ListView list = screen.findViewById(R.id.lvGpx);
        // In this order each row's first line is the description; the name behind this row,
        // GC1ABCD, only leads after sorting by name.
        assertEquals("Botanic Garden cache", firstLine(list, 0));

        screen.findViewById(R.id.fab).performClick();
        ((EditText) dialog().findViewById(R.id.edtWaypointName)).setText("Camp");
        for (int id : new int[]{R.id.txtLatitudeDeg, R.id.txtLatitudeMin, R.id.txtLongitudeDeg, R.id.txtLongitudeMin}) {
            ((EditText) dialog().findViewById(id)).setText("10");
        }
        press(AlertDialog.BUTTON_POSITIVE);
        // New waypoints are saved in My Waypoints.gpx, not the file on screen.
        assertEquals("Camp", read("My Waypoints.gpx").get(0).getName());
        // Camp went to My Waypoints, so this file's list doesn't show it.
        assertEquals(4, list.getCount());

        // Edit Opera House with S and W: both degrees turn negative.
        int opera = 3;
        assertEquals("Sydney Opera House forecourt", firstLine(list, opera));
        list.getOnItemLongClickListener().onItemLongClick(list, null, opera, opera);
        // Menu item 2 of the long-press menu opens the edit dialog.
        chooseItem(2);
        ((EditText) dialog().findViewById(R.id.edtWaypointName)).setText("Opera");
        dialog().findViewById(R.id.btnLongitudeSign).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The fourth row is the file's first waypoint: list order and file order differ, yet the
        // edit lands on the right entry.
        Waypoint edited = read("Sample Waypoints.gpx").get(0);
        assertEquals("Opera", edited.getName());
        // Latitude keeps its southern sign; only longitude flips, from 151.215297 to -151.215297.
        assertEquals(-33.856783, edited.getLatitude(), 1e-5);
        assertEquals(-151.215297, edited.getLongitude(), 1e-5);

        // Delete after the edit still reaches the file.
        assertEquals("Ferry wharves", firstLine(list, 1));
        // The row reading Ferry wharves is the waypoint named Circular Quay; item 3 deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        chooseItem(3);
        press(AlertDialog.BUTTON_POSITIVE);
        List<Waypoint> left = read("Sample Waypoints.gpx");
        // Four entries before, three after, since Camp never belonged to this file.
        assertEquals(3, left.size());
        for (Waypoint waypoint : left) {
            assertFalse(waypoint.getName().equals("Circular Quay") || waypoint.getName().equals("Camp"));
        }

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_name));
        assertEquals("GC1ABCD", firstLine(list, 0));
        // Sorting by name stores 1 as the sort order preference.
        assertEquals(1, FileUtils.readSharedPreference(app, "pref_waypoint_sort_order", 0));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_desc));
        assertEquals("Botanic Garden cache", firstLine(list, 0));

        // Tapping and confirming makes the row the target; the Botanic Garden cache row is named
        // GC1ABCD.
        list.performItemClick(null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("GC1ABCD", WaypointUtils.getTargetWaypoint().getName());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 1 asks for the map and stores the position as latitude,longitude text with six
        // decimals.
        chooseItem(1);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals("map", map.getStringExtra("main_redirect"));
        assertEquals("-33.864167,151.216111", FileUtils.readSharedPreference(app, "position_waypoint", ""));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", send.getType());
    }

    @Test
    public void sortBeforeTheListLoadsAndEditUnderACommaLocaleAfterARestartKeepTheTarget() throws Exception {
        // Name order (Hut, Peak) and description order (Alpha for Peak, Zulu for Hut) disagree
        // here.
        try (FileWriter writer = new FileWriter(new File(FileUtils.getWaypointFileDirectory(), "trip.gpx"))) {
            writer.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                    + "<wpt lat=\"-33.12345678\" lon=\"151.87654321\"><name>Hut</name><desc>Zulu</desc></wpt>"
                    + "<wpt lat=\"1.5\" lon=\"2.5\"><name>Peak</name><desc>Alpha</desc></wpt></gpx>");
        }
        WaypointFilesActivity files = openFiles();
        ((ListView) files.findViewById(R.id.lvGpx)).performItemClick(null, 1, 1);
        List<Runnable> loads = new ArrayList<>();
        // Background tasks are queued instead of run, so the sort can be chosen before the list
        // loads.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        WaypointsActivity screen = (WaypointsActivity) start(WaypointsActivity.class,
                shadowOf(files).getNextStartedActivityForResult().intent);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_name));
        // Running the held load, then idling, delivers its result to the list.
        loads.get(0).run();
        idle();
        ListView list = screen.findViewById(R.id.lvGpx);
        // Description order would put Peak first, so Hut proves the early name sort was applied.
        assertEquals("Hut", firstLine(list, 0));

        list.performItemClick(null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // A restart reads the target back rounded to six places.
        ReflectionHelpers.setStaticField(WaypointUtils.class, "targetInitialized", false);
        Locale locale = Locale.getDefault();
        // This locale writes decimals with a comma; finally restores the default so later tests
        // are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            chooseItem(2);
            ((EditText) dialog().findViewById(R.id.edtWaypointName)).setText("Hut 2");
            press(AlertDialog.BUTTON_POSITIVE);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Hut 2", read("trip.gpx").get(0).getName());
        // The target follows the rename although its reread latitude, -33.123457, no longer equals
        // the file's -33.12345678.
        assertEquals("Hut 2", WaypointUtils.getTargetWaypoint().getName());
    }

    @Test
    public void targetIsSavedAndReadBackAfterARestart() {
        WaypointUtils.setTargetWaypoint(new Waypoint("Hut", "Old hut", -33.1234567, 151.7654321));
        ReflectionHelpers.setStaticField(WaypointUtils.class, "targetInitialized", false);
        Waypoint target = WaypointUtils.getTargetWaypoint();
        assertEquals("Hut", target.getName());
        assertEquals("Old hut", target.getDesc());
        // -33.1234567 rounded to six places is -33.123457, and the delta of 0 demands exactly
        // that.
        assertEquals(-33.123457, target.getLatitude(), 0);

        WaypointUtils.clearTarget();
        ReflectionHelpers.setStaticField(WaypointUtils.class, "targetInitialized", false);
        // After a clear nothing is stored, so the reread gives null.
        assertNull(WaypointUtils.getTargetWaypoint());
    }

    @Test
    public void degreeAndMinuteFiltersKeepValuesInRange() {
        InputFilterDegree latitude = new InputFilterDegree(90);
        // Under the InputFilter contract null accepts and an empty string rejects: 8 then 9 makes
        // 89, within 90.
        assertNull(latitude.filter("9", 0, 1, new SpannedString("8"), 1, 1));
        // 9 then 1 would make 91, above 90.
        assertEquals("", latitude.filter("1", 0, 1, new SpannedString("9"), 1, 1));
        assertEquals("", latitude.filter("-", 0, 1, new SpannedString(""), 0, 0));
        InputFilterMinute minute = new InputFilterMinute();
        // 59.99 plus 9 is 59.999, still below 60.
        assertNull(minute.filter("9", 0, 1, new SpannedString("59.99"), 5, 5));
        assertEquals("", minute.filter("0", 0, 1, new SpannedString("6"), 1, 1));
        // 1.2341 is below 60 yet refused, while 59.999 passed: a fourth decimal is too many.
        assertEquals("", minute.filter("1", 0, 1, new SpannedString("1.234"), 5, 5));
    }

    @Test
    public void comparatorsSortByNameOrByDescriptionFallingBackToName() {
        Waypoint b = new Waypoint("b", "", 0, 0);
        Waypoint a = new Waypoint("A", "z", 0, 0);
        Waypoint c = new Waypoint("c", "C desc", 0, 0);
        List<Waypoint> list = new ArrayList<>(Arrays.asList(b, a, c));
        Collections.sort(list, Waypoint.byNameComparator);
        assertEquals(Arrays.asList(a, b, c), list);
        Collections.sort(list, Waypoint.byDescComparator);
        // The empty description sorts first: "" before "C desc" before "z".
        assertEquals(Arrays.asList(b, c, a), list);
        // Natural order is by description too, and one read without a description sorts by name.
        Waypoint d = new Waypoint("d", null, 0, 0);
        list.add(0, d);
        Collections.sort(list);
        // d's missing description is compared as its name, d, landing after "C desc" and before
        // "z".
        assertEquals(Arrays.asList(b, c, d, a), list);
    }
}
