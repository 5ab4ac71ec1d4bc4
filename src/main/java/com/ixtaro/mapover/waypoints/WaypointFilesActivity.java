/*
 * Lists the GPX waypoint files, loaded off the main thread, and lets the user open, import, delete
 * or share them. The waypointFiles field and the adapter share one List, so imports and deletes
 * edit it and then call notifyDataSetChanged. An import starts from the floating button and passes
 * a limit check and a confirmation before the system file picker opens. The picked file comes back
 * through onActivityResult into addWaypointFile. Until the background load finishes, waypointFiles
 * and adapter are null.
 */
package com.ixtaro.mapover.waypoints;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.misc.WebViewActivity;
import com.ixtaro.mapover.model.WaypointFile;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.NavDrawerBaseActivity;
import com.ixtaro.mapover.utils.UI;
import com.ixtaro.mapover.utils.WaypointUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WaypointFilesActivity extends NavDrawerBaseActivity {

    private static final String LOG_TAG = WaypointFilesActivity.class.getSimpleName();

    /**
     * Request code used both by the file picker and by WaypointsActivity. onActivityResult treats
     * any OK result carrying it as a picked file.
     */
    private static final int SELECT_WAYPOINT = 0;

    private final Context context = this;
    private List<WaypointFile> waypointFiles;
    private ListView lvGpxList;
    private WaypointFileListAdapter adapter;
    /**
     * Read by importWaypoints; while false, the user must confirm before the picker opens.
     */
    private boolean disableHelp;
    private boolean isProUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_waypoint_files);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        createDrawer(this, toolbar);

        // Read once here; it controls both the options menu and the free-version import limit.
        this.isProUser = FileUtils.isProUser();

        disableHelp = false;

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importWaypoints();
            }
        });

        lvGpxList = findViewById(R.id.lvGpx);
        lvGpxList.setClickable(true);
        lvGpxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WaypointFile wpf = (WaypointFile) WaypointFilesActivity.this.lvGpxList.getItemAtPosition(position);

                startWaypointsActivity(wpf.getFileName());
            }
        });
        registerForContextMenu(lvGpxList);

        // Fills the list asynchronously; onPostExecute installs the adapter through
        // setWaypointFiles.
        new loadWaypointsTask().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (isProUser) {
            // Users without Pro get no options menu from this activity.
            getMenuInflater().inflate(R.menu.menu_waypoint_files, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_go_to_target:
                WaypointUtils.goToTarget(this);
                break;
            case R.id.menu_clear_target:
                WaypointUtils.clearTarget(this);
                break;
            case R.id.menu_help:
                Intent intent = new Intent(this, WebViewActivity.class);
                startActivity(intent);
                break;
        }
        return true;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.lvGpx) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position indexes waypointFiles directly because that list is the one the
            // adapter displays.
            menu.setHeaderTitle(waypointFiles.get(info.position).getName());
            String[] menuItems = getResources().getStringArray(R.array.waypoints_popup_menu);
            for (int i = 0; i < menuItems.length; i++) {
                // Each item's id is its index in waypoints_popup_menu, which onContextItemSelected
                // uses to look up the action name.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int menuItemIndex = item.getItemId();
        // This array must run parallel to waypoints_popup_menu, because the item id indexes both.
        // Its entries must also match the case strings below. For example, if the second entry is
        // Delete, id 1 runs deleteWaypoints.
        String[] menuItems = getResources().getStringArray(R.array.waypoints_popup_action);
        String menuItemName = menuItems[menuItemIndex];

        WaypointFile wpf = waypointFiles.get(info.position);
        switch (menuItemName) {
            case "Edit":
                startWaypointsActivity(wpf.getFileName());
                break;
            case "Delete":
                deleteWaypoints(info.position);
                break;
            case "Share":
                shareItem(wpf);
                break;
        }
        return true;
    }

    private void shareItem(WaypointFile item) {

        Log.i(LOG_TAG, "WaypointsActivity.shareItem: " + item.getFileName());

        // FileProvider turns the file into a content URI under the given authority, which must
        // match a declared provider so the receiving app can read the file.
        Uri fileUri = FileProvider.getUriForFile(this, "com.ixtaro.mapover.pro.provider", item.getFile());

        this.grantUriPermission("com.ixtaro.mapover", fileUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("application/gpx+xml");

        // The chooser asks the user which app receives the file.
        startActivity(Intent.createChooser(shareIntent, "Share GPX file to..."));

    }

    /**
     * Builds the adapter over this same List, so later edits to waypointFiles reach the view after
     * refreshListView.
     */
    private void setWaypointFiles(List<WaypointFile> waypointFiles) {
        this.waypointFiles = waypointFiles;
        this.adapter = new WaypointFileListAdapter(this, waypointFiles);
        this.lvGpxList.setAdapter(this.adapter);
    }

    private void startWaypointsActivity(String fileName) {

        Intent intent = new Intent(this, WaypointsActivity.class);
        intent.putExtra("filename", fileName);
        // Started for a result with SELECT_WAYPOINT, so its OK result comes back through
        // onActivityResult.
        startActivityForResult(intent, SELECT_WAYPOINT);

    }

    private void launchFilePicker() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // To search for all documents available via installed storage providers,
        // it would be "*/*".
        intent.setType("*/*");

        try {
            // If no app handles ACTION_GET_CONTENT, ActivityNotFoundException is caught and shown
            // as an error message.
            startActivityForResult(intent, SELECT_WAYPOINT);
        } catch (ActivityNotFoundException e) {
            UI.displayErrorMessage(context, "File manager not working", e);
        }
    }

    private void importWaypoints() {
        // Free users may hold at most 3 files. With a count of 3 the upgrade message shows and
        // nothing is imported; with 2 the import goes ahead.
        if (!isProUser && FileUtils.getWaypointFileCount() >= 3) {
            UI.displayMessageWithUpgrade(this, "Waypoint File Limit",
                    String.format(Locale.getDefault(),
                            "Free version supports %d waypoint files. " + "Upgrade to Pro version for unlimited waypoint files.",
                            3));
        } else {
            if (disableHelp) {
                launchFilePicker();
            } else {
                UI.displayYesNoDialog(this, "Import Waypoints", "Import waypoints from an existing GPX file. Continue?",
                        new UI.AlertDialogCallback<Boolean>() {
                            @Override
                            public void alertDialogCallback(Boolean result) {
                                if (result) {
                                    launchFilePicker();
                                }
                            }
                        });
            }
        }
    }

    private void deleteWaypoints(int position) {
        // The item is captured as final before the dialog opens, so the callback deletes exactly
        // the object the user confirmed.
        final WaypointFile waypointFile = (WaypointFile) lvGpxList.getItemAtPosition(position);

        UI.displayYesNoDialog(this, "Delete Waypoint File", String.format("Delete Waypoint file \"%s\". Are you sure?",
                waypointFile.getName()), new UI.AlertDialogCallback<Boolean>() {
            @Override
            public void alertDialogCallback(Boolean result) {
                if (result) {
                    deleteWaypointFile(waypointFile);
                }
            }
        });
    }

    private void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    private void addWaypointFile(Intent resultData) {

        Uri uri = resultData.getData();

        // The display name resolved from the picked URI decides both the .gpx check and the saved
        // file name.
        File wptFile = new File(FileUtils.getFileNameFromUri(this, uri));
        // Case and trailing spaces are ignored in the check: a name of Trail.GPX passes, and the
        // output file keeps the name Trail.GPX.
        if (wptFile.getName().toLowerCase().trim().endsWith(".gpx")) {
            File wptDir = FileUtils.getWaypointFileDirectory();
            File gpxFile = new File(wptDir, "import.gpx");
            final File outFile = new File(wptDir, wptFile.getName());
            // Refuses the import when the name clashes with an existing file in either its enabled
            // or its disabled form.
            if (FileUtils.enabledOrDisabledFileExists(outFile)) {
                UI.displayMessage(this, "Import Error", "File name already exists.");
            } else {
                wptDir.mkdirs();
                try {
                    // The picked content is first copied to a fixed import.gpx in the waypoint
                    // directory. importGpxFile then reads that copy to write outFile.
                    FileUtils.saveFileFromUri(this, uri, gpxFile);
                    FileUtils.deleteDisableFile(outFile);
                    WaypointUtils.importGpxFile(gpxFile, outFile);
                    WaypointFile wf = new WaypointFile(outFile);
                    // Drops any list entry with the same name so the new file is not listed twice,
                    // then re-sorts by WaypointFile's natural order.
                    removeExistingWaypointFile(wf);
                    waypointFiles.add(wf);
                    Collections.sort(waypointFiles);
                    refreshListView();
                    UI.displayToast("Waypoint file added");
                } catch (Exception e) {
                    UI.displayErrorMessage(this, "Error importing waypoint file.", e, new UI.AlertDialogCallback<Boolean>() {
                        @Override
                        public void alertDialogCallback(Boolean result) {
                            // Called back from the error dialog; deletes outFile so a partly
                            // imported file is not left behind.
                            outFile.delete();
                        }
                    });
                }
            }
        } else {
            UI.displayMessage(this, "Error Adding File",
                    String.format("The file '%s' is not a waypoint file. File name needs to end with '.gpx'.", wptFile.getName()));
        }
    }

    /**
     * Removes only the first entry with a matching name. Returning right after remove ends the
     * loop before the iterator sees the changed list, which avoids
     * ConcurrentModificationException.
     */
    private void removeExistingWaypointFile(WaypointFile waypointFile) {
        for (WaypointFile wf : waypointFiles) {
            if (wf.getName().equals(waypointFile.getName())) {
                waypointFiles.remove(wf);
                return;
            }
        }

    }

    private void deleteWaypointFile(WaypointFile waypointFile) {
        Log.i(LOG_TAG, "WaypointFilesActivity.deleteWaypointFile: " + waypointFile.getFileName());
        // Removes the file from disk, then removes the same object from the shared list, then
        // redraws the view.
        waypointFile.getFile().delete();
        this.waypointFiles.remove(waypointFile);
        refreshListView();
        UI.displayToast("Waypoint file deleted");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result with request code SELECT_WAYPOINT is handled as a picked GPX file
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_WAYPOINT) {
                addWaypointFile(data);
            } else {
                // OK results for other request codes go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the file list on a background thread. onPostExecute runs on the main thread, where the
     * ListView may be touched.
     */
    private class loadWaypointsTask extends AsyncTask<Void, Void, List<WaypointFile>> {

        @Override
        protected List<WaypointFile> doInBackground(Void... params) {
            return WaypointUtils.getWaypointFiles();
        }

        @Override
        protected void onPostExecute(List<WaypointFile> waypoints) {
            setWaypointFiles(waypoints);
        }

    }

}
