/*
 * Shows the waypoints of one waypoint file, named by the "filename" intent extra, as a sortable
 * list and lets the user set a target, view, edit, delete, add or share them. onCreate wires up
 * the list and the menu, then a background task reads the file into the waypoints list, sorts it
 * and only after that builds the adapter over that same list. Later changes (add, edit, delete,
 * re-sort) change that list in place and call notifyDataSetChanged. Add, edit and delete first
 * write through WaypointFile and only then touch the list. The sort order is kept both in the
 * saved-state bundle and in a shared preference.
 */
package com.ixtaro.mapover.waypoints;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.misc.WebViewActivity;
import com.ixtaro.mapover.model.Waypoint;
import com.ixtaro.mapover.model.WaypointFile;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.NavDrawerBaseActivity;
import com.ixtaro.mapover.utils.UI;
import com.ixtaro.mapover.utils.WaypointUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WaypointsActivity extends NavDrawerBaseActivity {

    private static final String LOG_TAG = WaypointsActivity.class.getSimpleName();

    /**
     * Gives the anonymous listener and callback classes below a context for dialogs, since inside
     * them "this" means the inner object.
     */
    private final Context activityContext = this;

    /**
     * Shared by the loading task, the adapter and the edit handlers. The task replaces it once,
     * before the adapter exists. After that it is only changed in place, so the adapter, which
     * wraps this exact list, keeps seeing it.
     */
    private List<Waypoint> waypoints = new ArrayList<>();
    /**
     * Stays null until the loading task succeeds, so code that can run before then must check it.
     */
    private ArrayAdapter<Waypoint> adapter;
    private ListView lvWaypointFileList;
    private WaypointFile waypointFile;
    /**
     * Read once in onCreate; it decides whether addWaypoint enforces the three-waypoint limit.
     */
    private boolean isProUser = false;

    /**
     * These codes are stored in the saved-state bundle and in the pref_waypoint_sort_order
     * preference, so their values must stay stable. sortWaypoints treats any value other than
     * SORT_BY_DESC as sort by name.
     */
    private static final int SORT_BY_DESC = 0;
    private static final int SORT_BY_NAME = 1;
    private int sortOrder = SORT_BY_DESC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_waypoints);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        createDrawer(this, toolbar);

        // Add waypoint button
        FloatingActionButton fab = findViewById(R.id.fab);
        isProUser = FileUtils.isProUser();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addWaypoint();
            }
        });

        // Waypoint file passed in the start intent
        waypointFile = new WaypointFile(new File(getIntent().getStringExtra("filename")));

        getSupportActionBar().setTitle(String.format("%s", waypointFile.getName()));

        // A recreated activity takes its order from the bundle. A fresh start reads the stored
        // preference, falling back to sorting by description.
        if (savedInstanceState != null) {
            sortOrder = savedInstanceState.getInt("sortOrder");
        } else {
            sortOrder = FileUtils.readSharedPreference(this, "pref_waypoint_sort_order", SORT_BY_DESC);
        }

        lvWaypointFileList = findViewById(R.id.lvGpx);
        lvWaypointFileList.setClickable(true);
        lvWaypointFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap asks the user to confirm the waypoint as target; a long press opens the
                // full action menu.
                confirmTargetWaypoint((Waypoint) lvWaypointFileList.getItemAtPosition(position));
            }
        });
        lvWaypointFileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Popup dialog for the item
                popupDialog((Waypoint) lvWaypointFileList.getItemAtPosition(position));
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        // Loading runs off the UI thread. Until onPostExecute the list is empty and adapter is
        // null.
        new getWaypointsTask().execute(waypointFile);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_waypoints, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_item_share:
                // Sharing returns at once; the other handled items break out to the shared return
                // true below.
                shareItem();
                return true;
            case R.id.menu_clear_target:
                WaypointUtils.clearTarget(this);
                break;
            case R.id.menu_go_to_target:
                WaypointUtils.goToTarget(this);
                break;
            case R.id.menu_help:
                startActivity(new Intent(this, WebViewActivity.class));
                break;
            case R.id.menu_sort_by_name:
                sortOrder = SORT_BY_NAME;
                // Storing the choice makes it the default on the next fresh start.
                FileUtils.writeSharedPreference(this, "pref_waypoint_sort_order", sortOrder);
                sortWaypoints();
                // Before the list has loaded there is no adapter; the load sorts by the new order.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.menu_sort_by_desc:
                sortOrder = SORT_BY_DESC;
                FileUtils.writeSharedPreference(this, "pref_waypoint_sort_order", sortOrder);
                sortWaypoints();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Sorts in place, so the adapter wrapping this same list only needs notifyDataSetChanged
     * afterwards.
     */
    private void sortWaypoints() {
        if (sortOrder == SORT_BY_DESC) {
            Collections.sort(waypoints, Waypoint.byDescComparator);
        } else {
            Collections.sort(waypoints, Waypoint.byNameComparator);
        }
    }

    private void shareItem() {
        Log.i(LOG_TAG, "WaypointsActivity.shareItem: " + waypointFile.getFileName());

        // FileProvider turns the file into a content URI that the receiving app can read through
        // the granted permission. getUriForFile throws IllegalArgumentException if the authority
        // or file path is not covered by a declared provider.
        Uri path = FileProvider.getUriForFile(this, "com.ixtaro.mapover.pro.provider", waypointFile.getFile());
        grantUriPermission("com.ixtaro.mapover", path, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, path);
        shareIntent.setType("application/gpx+xml");

        startActivity(Intent.createChooser(shareIntent, "Share GPX file to..."));
    }

    private void confirmTargetWaypoint(final Waypoint waypoint) {
        // The target is set only when the dialog callback reports true.
        WaypointUtils.confirmTargetWaypoint(WaypointsActivity.this, waypoint, new UI.AlertDialogCallback<Boolean>() {
            @Override
            public void alertDialogCallback(Boolean result) {
                if (result) {
                    WaypointUtils.setTargetWaypoint(waypoint);
                    UI.displayToast("Target set");
                }
            }
        });
    }

    private void addWaypoint() {
        // New waypoints always go to the My Waypoints file, whichever file this screen shows. This
        // local shadows the field of the same name, so the callback reaches the displayed file as
        // WaypointsActivity.this.waypointFile.
        final WaypointFile waypointFile = new WaypointFile(WaypointFile.getMyWaypointsFile());
        final Waypoint waypoint = new Waypoint("", "", new LatLng(0, 0));

        try {
            // Free users may add only while My Waypoints holds fewer than 3 waypoints. With 2
            // stored the dialog opens; with 3 the upgrade message appears instead. Pro users skip
            // the count.
            if (isProUser || waypointFile.count() < 3) {
                // Add waypoint dialog
                WaypointUtils.editWaypointDialog(WaypointsActivity.this, "Add Waypoint", null, new WaypointUtils.OnEditWaypointDialogCallback() {
                    @Override
                    public void onDialogCallback(Waypoint oldWaypoint, Waypoint saveWaypoint) {
                        try {
                            waypointFile.addWaypoint(saveWaypoint);
                            // Update the display when this screen shows the My Waypoints file
                            if (waypointFile.getFile().getName().equals(WaypointsActivity.this.waypointFile.getFile().getName())) {
                                waypoints.add(saveWaypoint);
                                sortWaypoints();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // The waypoint is saved even when the file is disabled; the toast only
                            // warns.
                            if (!waypointFile.isEnabled()) {
                                UI.displayToast("Warning: My Waypoint file is disabled.");
                            }
                        } catch (Exception ex) {
                            UI.displayToast("Error adding waypoint");
                        }
                    }
                });
            } else {
                UI.displayMessageWithUpgrade(WaypointsActivity.this, "Waypoint Limit", String.format(Locale.getDefault(), "MapOver Free only supports %d custom waypoints. Upgrade to MapOver Pro for unlimited custom waypoints.", 3));
            }
        } catch (Exception ex) {
            UI.displayToast("Error adding waypoint");
        }
    }

    private void editWaypoint(final Waypoint waypoint) {
        WaypointUtils.editWaypointDialog(WaypointsActivity.this, "Edit Waypoint", waypoint, new WaypointUtils.OnEditWaypointDialogCallback() {
            @Override
            public void onDialogCallback(Waypoint oldWaypoint, Waypoint saveWaypoint) {
                try {
                    // The file is written first; if that throws, the list and the target are left
                    // unchanged. Both versions are then passed to updateTarget.
                    waypointFile.editWaypoint(oldWaypoint, saveWaypoint);
                    WaypointUtils.updateTarget(oldWaypoint, saveWaypoint);
                    // Update the display
                    int position = waypoints.indexOf(oldWaypoint);
                    waypoints.set(position, saveWaypoint);
                    sortWaypoints();
                    // Here adapter is set, because editing is reached only by long-pressing an
                    // item of the loaded list.
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    UI.displayToast("Error saving waypoint");
                }
            }
        });
    }

    private void deleteWaypoint(final Waypoint waypoint) {
        UI.displayYesNoDialog(this, "Delete Waypoint", String.format("Ok to delete waypoint \"%s?\"", waypoint.getNameDesc()), new UI.AlertDialogCallback<Boolean>() {
            @Override
            public void alertDialogCallback(Boolean result) {
                if (result) {
                    try {
                        // The file is deleted before the list entry. If the file delete throws,
                        // the list keeps the waypoint and the exception is shown.
                        waypointFile.deleteWaypoint(waypoint);
                        waypoints.remove(waypoint);
                        // Update the display
                        adapter.notifyDataSetChanged();
                        UI.displayToast("Waypoint deleted");
                    } catch (Exception ex) {
                        UI.displayErrorMessage(activityContext, "Error deleting waypoint", ex);
                    }
                }
            }
        });
    }

    private void viewOnMappingApp(Waypoint waypoint) {
        // Locale.US forces a dot as decimal separator whatever the device locale. Four decimals
        // round 47.123456 to 47.1235, about 11 m of latitude.
        Uri location = Uri.parse(String.format(Locale.US, "geo:%.4f,%.4f", waypoint.getLatitude(), waypoint.getLongitude()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
        // Limits the intent to Google Maps. resolveActivity returns null when no activity in that
        // package can handle it, so startActivity is skipped rather than throwing
        // ActivityNotFoundException.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            UI.displayMessage(this, "View Location", "Can't view, mapping application not found");
        }
    }

    private void navigateWithMappingApp(Waypoint waypoint) {
        // Same rounding and locale as viewOnMappingApp, but the google.navigation scheme asks
        // Google Maps to start navigation to the point.
        Uri location = Uri.parse(String.format(Locale.US, "google.navigation:q=%.4f,%.4f", waypoint.getLatitude(), waypoint.getLongitude()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            UI.displayMessage(this, "Navigate to Location", "Can't navigate, mapping application not found");
        }
    }

    private void popupDialog(final Waypoint waypoint) {

        // The switch below matches on the index into this array, so reordering or inserting items
        // means moving the cases as well.
        String[] listItems = new String[]{"Set as target", "View on Map", "Edit", "Delete",
                "Send to Geocaching App", "Send to Mapping App", "Send to Navigation App"};

        AlertDialog.Builder dialog = new AlertDialog.Builder(WaypointsActivity.this);
        dialog.setTitle(waypoint.getNameDesc());
        // A null listener means Cancel just dismisses the dialog.
        dialog.setNegativeButton("Cancel", null);
        dialog.setItems(listItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        WaypointUtils.setTargetWaypoint(waypoint);
                        UI.displayToast("Target set");
                        break;
                    case 1:
                        // View on Map
                        WaypointUtils.goToWaypoint(activityContext, waypoint);
                        break;
                    case 2:
                        // Edit
                        editWaypoint(waypoint);
                        break;
                    case 3:
                        // Delete
                        deleteWaypoint(waypoint);
                        break;
                    case 4:
                        // Send to Geocache App
                        WaypointUtils.linkToGeocacheApp(activityContext, waypoint);
                        break;
                    case 5:
                        // Send to Mapping App
                        viewOnMappingApp(waypoint);
                        break;
                    case 6:
                        // Send to Navigation App
                        navigateWithMappingApp(waypoint);
                        break;
                }
            }
        });

        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, where it takes priority over the stored preference.
        outState.putInt("sortOrder", sortOrder);
        super.onSaveInstanceState(outState);
    }

    /**
     * doInBackground runs on a worker thread and writes the waypoints field. onPostExecute runs on
     * the UI thread and builds the adapter only after that write.
     */
    private class getWaypointsTask extends AsyncTask<WaypointFile, Void, Void> {

        /**
         * Holds a failure from doInBackground so onPostExecute, on the UI thread, can report it.
         */
        private Exception ex;

        @Override
        protected Void doInBackground(WaypointFile... params) {
            try {
                // Copying into a new ArrayList gives a list that can be sorted and changed in
                // place. Sorting here means the list is already ordered when first shown.
                waypoints = new ArrayList<>(params[0].listWaypoints());
                WaypointsActivity.this.sortWaypoints();
            } catch (Exception ex) {
                this.ex = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);

            if (ex == null) {
                // Uses the two-line built-in row with text1 as the text field. super.getView fills
                // text1 from toString, then the override below replaces both lines.
                adapter = new ArrayAdapter<Waypoint>(activityContext, android.R.layout.simple_list_item_2, android.R.id.text1, waypoints) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text1 = view.findViewById(android.R.id.text1);
                        TextView text2 = view.findViewById(android.R.id.text2);
                        // The top line shows the current sort key: by name puts the name above the
                        // description, by description the reverse. getView reads sortOrder on each
                        // call, so notifyDataSetChanged after a re-sort also swaps the lines.
                        if (sortOrder == SORT_BY_NAME) {
                            text1.setText(waypoints.get(position).getName());
                            text2.setText(waypoints.get(position).getDesc());
                        } else {
                            text1.setText(waypoints.get(position).getDesc());
                            text2.setText(waypoints.get(position).getName());
                        }
                        return view;
                    }
                };
                lvWaypointFileList.setAdapter(adapter);
            } else {
                // A failed read leaves nothing to show, so closing the error dialog finishes the
                // activity.
                UI.displayErrorMessage(activityContext, "Error getting waypoint file.", ex, new UI.AlertDialogCallback<Boolean>() {
                    @Override
                    public void alertDialogCallback(Boolean result) {
                        WaypointsActivity.this.finish();
                    }
                });
            }
        }
    }

}
