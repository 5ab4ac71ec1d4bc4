package com.ixtaro.mapover.overlays;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.Kml;
import com.ixtaro.mapover.model.OverlayFile;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.KmzUtils;
import com.ixtaro.mapover.utils.NavDrawerBaseActivity;
import com.ixtaro.mapover.utils.UI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Lists the overlay files. Supports adding (create or import), editing, deleting, sharing and
 * showing an overlay on the map.
 */
public class OverlaysActivity
        extends NavDrawerBaseActivity {
    private final String LOG_TAG = this.getClass().getSimpleName();

    private static final int EDIT_OVERLAY = 0;
    private static final int CREATE_OVERLAY = 1;
    private static final int IMPORT_OVERLAY = 2;

    @SuppressWarnings("FieldCanBeLocal")
    private ListView overlayListView;
    private List<OverlayFile> overlayNameList;
    private ArrayAdapter adapter;
    private boolean isProUser = false;
    private final Context context = this;

    // Used to hold the overlay file when prompting for deletion
    private OverlayFile overlayFile;

    // Handle messages when trying to delete an overlay file
    private final DialogInterface.OnClickListener deleteDialogClickListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Deletes the file and then reloads the list from disk.
                            KmzUtils.deleteKmzFile(overlayFile);
                            refreshListView();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //Do nothing so dialog closes
                            break;
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_overlays);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Navigation drawer
        createDrawer(this, toolbar);

        isProUser = FileUtils.isProUser();

        // Button for adding a new overlay
        FloatingActionButton fabNew = findViewById(R.id.fab);
        fabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewOverlay();
            }
        });

        // Create field so we have access to it for the click
        // handler
        overlayListView = findViewById(R.id.overlay_list_view);
        // This same list instance is given to the adapter. refreshListView refills it in place so
        // the adapter keeps seeing the current data.
        overlayNameList = KmzUtils.getOverlayList();
        adapter = new OverlayFileListAdapter(this, overlayNameList);
        overlayListView.setAdapter(adapter);
        overlayListView.setClickable(true);

        overlayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OverlayFile overlayFile = (OverlayFile) overlayListView.getItemAtPosition(position);
                editOverlay(overlayFile);
            }
        });

        // A long press opens the context menu built in onCreateContextMenu.
        registerForContextMenu(overlayListView);
    }

    /**
     * Handle when user wants to delete an overlay. Create dialog box
     * and ensure they want to delete overlay.
     *
     * @param position position of listview that user selected to delete
     */
    private void deleteOverlay(int position) {
        // Get an instance of the OverlayFile object for the user's selection
        overlayFile = (OverlayFile)overlayListView.getItemAtPosition(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String
                msg =
                String.format("Delete overlay \"%s\". Are you sure?", overlayFile.getName());
        builder.setTitle("Delete Overlay")
               .setMessage(msg)
               .setPositiveButton("Yes", deleteDialogClickListener)
               .setNegativeButton("No", deleteDialogClickListener)
               .show();
    }

    /**
     * Handle when user wants to edit an overlay. Starts the edit
     * activity for user to make changes.
     *
     * @param overlayFile holds information about the overlay file
     *                    filename and whether it's enabled.
     */
    private void editOverlay(OverlayFile overlayFile) {
        // Only the name and enabled flag are passed. The EDIT_OVERLAY result falls into the final
        // branch of onActivityResult, which reloads the list.
        Intent i = new Intent(getApplicationContext(), EditOverlayActivity.class);
        i.putExtra("name", overlayFile.getName());
        i.putExtra("enabled", overlayFile.isEnabled());
        startActivityForResult(i, EDIT_OVERLAY);
    }

    /**
     * Handle when user wants to share an overlay. Start an activity
     * giving user ability to share the overlay.
     *
     * @param overlayFile holds information about the overlay file
     *                    name and whether it's enabled.
     */
    private void shareItem(OverlayFile overlayFile) {
        Log.i(LOG_TAG, "EditOverlayActivity.shareItem: " + overlayFile.getFileName());
        // The authority string must match a FileProvider configured for the app, otherwise
        // getUriForFile throws. The file is looked up inside the KMZ directory.
        Uri uri =
                FileProvider.getUriForFile(this,
                                           "com.ixtaro.mapover.pro.provider",
                                           new File(FileUtils.getKmzFileDirectory(),
                                                    overlayFile.getFileName()));
        String packageName = "com.ixtaro.mapover";
        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // KMZ MIME type, so receiving apps can recognise the file.
        shareIntent.setType("application/vnd.google-earth.kmz");
        startActivity(Intent.createChooser(shareIntent, "Share KMZ file to..."));
    }

    /**
     * Handler for when user wants to set position of kmz file.
     * This will set the shared preference and go over to the map.
     *
     * @param overlayFile holds the filename of the kmz file.
     */
    private void goToMap(OverlayFile overlayFile) {
        // Any failure here (unzip, KML parse, missing box) is shown as an error, and this activity
        // stays open.
        try {
            // Notify user that visibility is off
            if (!overlayFile.isEnabled()) {
                Toast.makeText(this, "Note: Visibility is off.", Toast.LENGTH_LONG).show();
            }

            // Get the position information from overlay
            File kml = KmzUtils.unzipKmzFile(overlayFile.getFileName(), null);
            Kml kmlFileContents = KmzUtils.loadKmlFile(kml);

            // Save the bounds in shared preference
            FileUtils.writeSharedPreference(this,
                                            "position_view_bounds",
                                            kmlFileContents.getOverlay().getBox().boxToString());

            // Move to the map activity restoring its state information.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("overlay_name", overlayFile.getFileName());
            intent.putExtra("main_redirect", "map");
            // CLEAR_TOP brings an existing MainActivity forward and removes the activities above
            // it. This activity also finishes itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            UI.displayErrorMessage(this, "Unable to go to map.", e);
        }
    }

    /**
     * Handle when something happens that changes the overlays.
     * Reload the data in the listview.
     */
    private void refreshListView() {
        // Update the list view of kmz files
        List<OverlayFile> overlayNameListNew = KmzUtils.getOverlayList();
        // Cleared and refilled instead of reassigned, because the adapter holds a reference to
        // overlayNameList.
        overlayNameList.clear();
        overlayNameList.addAll(overlayNameListNew);
        adapter.notifyDataSetChanged();
    }

    /**
     * Handle when user long presses on an item listed in the
     * overlays list.
     *
     * @param menu the menu item for the context menu
     * @param view the listview object
     * @param menuInfo provides access to the specific list item
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == R.id.overlay_list_view) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position indexes overlayNameList directly, so the list and the adapter must
            // stay in the same order.
            OverlayFile overlayFile = overlayNameList.get(info.position);
            menu.setHeaderTitle(overlayFile.getName());
            String[] menuItems = getResources().getStringArray(R.array.overlays_popup_menu);
            for (int i = 0; i<menuItems.length; i++) {
                // Each item's id is its index in overlays_popup_menu. onContextItemSelected uses
                // that id to index overlays_popup_action, so both arrays need the same length and
                // order.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    /**
     * Handle when user selects an item from the context menu.
     *
     * @param item menu item selected
     * @return always true
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        String[] menuItems = getResources().getStringArray(R.array.overlays_popup_action);
        OverlayFile overlayFile = overlayNameList.get(info.position);

        // Action strings must match these labels exactly. An unmatched entry does nothing, but the
        // item is still reported as handled.
        switch (menuItems[menuItemIndex]) {
            case "Edit":
                editOverlay(overlayFile);
                break;
            case "Delete":
                deleteOverlay(info.position);
                break;
            case "Share":
                shareItem(overlayFile);
                break;
            case "Show":
                goToMap(overlayFile);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Launch the file picker. Issue if number of overlays is pro
     * required.
     */
    private void launchFilePicker() {
        // Free users are capped at 3 overlays. The cap is checked here as well as in
        // addNewOverlay.
        if (!isProUser && FileUtils.getOverlayCount() >= 3) {
            UI.displayMessageWithUpgrade(context,
                                         "Overlay Limit",
                                         String.format(Locale.getDefault(),
                                                       "Free version supports up to %d overlays. "
                                                       + "Upgrade to Pro version for unlimited overlays.",
                                                       3));
        } else {
            Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is offered in the picker.
            chooseFile.setType("*/*");
            try {
                startActivityForResult(chooseFile, IMPORT_OVERLAY);
            } catch (ActivityNotFoundException e) {
                UI.displayErrorMessage(this,
                                       "File manager not working",
                                       e);
            }
        }
    }

    /**
     * Launch the main activity with a request saying where it should redirect.
     *
     * @param redirectName String name of the activity to open.
     */
    private void startActivityForRedirect(String redirectName) {
        // MainActivity opens the screen named by "main_redirect". Unlike goToMap, this activity is
        // not finished.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("main_redirect", redirectName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Launch dialog prompting user to create or import an overlay.
     */
    private void displayNewOverlayDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Add Overlay")
                .setItems(R.array.overlays_new_options,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  // eq "Create", "Import"
                                  switch (which) {
                                  // `which` is the index into overlays_new_options: 0 is create, 1
                                  // is import.
                                  case 0:
                                      startActivityForRedirect("create");
                                      break;
                                  case 1:
                                      launchFilePicker();
                                      break;
                                  }
                              }
                          }).show();
    }

    /**
     * Handle when user wants to create or import overlay. Any
     * checks regarding limits should be made in this function.
     */
    private void addNewOverlay() {
        // Insure user stays below limit -- only the free version
        if (!isProUser && FileUtils.getOverlayCount() >= 3) {
            UI.displayMessageWithUpgrade(context,
                                         "Overlay Limit", String.format(Locale.getDefault(),
                                                                        "MapOver Free supports up to %d overlays. "
                                                                        + "Upgrade to MapOver Pro for unlimited overlays.",
                                                                        3));
        } else {
            // Prompt user for option to create or import
            displayNewOverlayDialog();
        }
    }

    /**
     * Import a kmz file into the kmz directory.
     *
     * @param sourceFileUri the location of the kmz file to import.
     */
    private void importKmzFile(Uri sourceFileUri) {
        Log.i(LOG_TAG, String.format("Importing KMZ file %s", sourceFileUri.toString()));
        // The target name comes from the source URI and is placed in the KMZ directory.
        File outputFile = new File(FileUtils.getKmzFileDirectory(),
                                   FileUtils.getFileNameFromUri(this, sourceFileUri));
        // A name that resolves outside the KMZ directory, for example through "..", is refused.
        if (!isInsideKmzDirectory(outputFile)) {
            UI.displayMessage(this, "Import Error", "Invalid filename");
        } else if (FileUtils.enabledOrDisabledFileExists(outputFile)) {
            UI.displayMessage(this, "Import Error", "Filename already exists");
        } else {
            try {
                KmzUtils.importKmzFile(sourceFileUri, outputFile, this);
                refreshListView();
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
                UI.displayErrorMessage(this, "Import Error.", e);
            }
        }
    }

    /**
     * Check that a file resolves to a location within the kmz directory.
     *
     * @param file the file to check.
     * @return true if the file lies within the kmz directory.
     */
    private boolean isInsideKmzDirectory(File file) {
        try {
            // Canonical paths resolve ".." and links. Appending the separator stops a sibling such
            // as "kmz2" from matching "kmz", and excludes the directory itself. An IOException
            // counts as outside.
            String base = new File(FileUtils.getKmzFileDirectory(), "").getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handle when another activity has finished. Check the result to see
     * that it exists and is okay and whether to create a new overlay.
     *
     * @param requestCode code indicating the request activity
     * @param resultCode  code indicating the success or failure
     * @param intent holds information returned by the request activity
     *               This would be an overlay name for the creates request
     *               code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle when we're creating a new kmz file
        if (requestCode == CREATE_OVERLAY && resultCode == Activity.RESULT_OK) {
            // The newly created overlay is opened in the editor and marked enabled.
            Bundle res = intent.getExtras();
            if (res != null) {
                String overlayName = res.getString("name");
                OverlayFile overlayFile = new OverlayFile(overlayName, true);
                editOverlay(overlayFile);
            }
        // Handle when we're importing a kmz file
        } else if (requestCode == IMPORT_OVERLAY && resultCode == Activity.RESULT_OK) {
            // getData holds the URI of the file picked in launchFilePicker.
            importKmzFile(intent.getData());

        // There was an issue or they didn't import a file
        } else {
            // Every other result, including edits, cancels and failed imports, reloads the list.
            super.onActivityResult(requestCode, resultCode, intent);
            refreshListView();
        }
    }
}
