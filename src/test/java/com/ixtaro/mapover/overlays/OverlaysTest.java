/*
 * Tests the overlay list screen and the overlay editor. With the sample overlay it checks enabling
 * and disabling, opening the editor, sharing, showing on the map and deleting. It imports KMZ
 * files built here by hand, checks that bad imports are refused, and moves a map reference point
 * in the editor. Before each test, openList grants fine location and opens the list from the main
 * screen. Most assertions reload the saved KMZ by file name through KmzUtils, so the stored file
 * names and their contents are what they check.
 */
package com.ixtaro.mapover.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.ixtaro.mapover.AppTestBase;
import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.Overlay;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.KmzUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OverlaysTest extends AppTestBase {

    /**
     * The imported test files share this box, running from -33.80 to -33.82 north to south and
     * from 151.27 to 151.30 west to east, so its centre latitude is -33.81.
     */
    private static final String BOX = "<LatLonBox><north>-33.80</north><south>-33.82</south>"
            + "<east>151.30</east><west>151.27</west></LatLonBox>";

    private OverlaysActivity list;

    @Before
    public void openList() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = start(MainActivity.class);
        main.btnOverlays_onClick(null);
        list = (OverlaysActivity) follow(main);
    }

    private ListView listView() {
        return list.findViewById(R.id.overlay_list_view);
    }

    /**
     * Sends a context-menu action for one list row. The menu info carries the row as both position
     * and id, with no view.
     */
    private void contextItem(int position, int action) {
        RoboMenuItem item = new RoboMenuItem(action) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        list.onContextItemSelected(item);
        idle();
    }

    /** A KMZ made by hand: doc.kml with the given overlay XML, plus a JPEG when imageName is set. */
    private static Uri kmz(String fileName, String overlayXml, String imageName) throws Exception {
        // The file is written to the root of external storage, outside the overlay directory.
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                    + overlayXml + "</kml>").getBytes("UTF-8"));
            if (imageName != null) {
                // The image is 300 by 200 pixels, so its far corner in pixel terms is 299,199.
                Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.GREEN);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                zip.putNextEntry(new ZipEntry("images/" + imageName));
                zip.write(jpeg.toByteArray());
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Imports through the add button: item 1 of its chooser starts a GET_CONTENT picker, and the
     * given uri is handed back to the list as the picked file.
     */
    private void importKmz(Uri uri) {
        list.findViewById(R.id.fab).performClick();
        idle();
        chooseItem(1);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(list).peekNextStartedActivityForResult().intent.getAction());
        returnResult(list, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Overlay load(String fileName) throws Exception {
        // Reads a stored overlay back by file name, first unzipping it and then parsing its KML.
        return KmzUtils.loadKmlFile(KmzUtils.unzipKmzFile(fileName, null)).getOverlay();
    }

    @Test
    public void listEnablesEditsSharesShowsAndDeletes() throws Exception {
        // The list starts with only the sample overlay, and it is enabled.
        assertEquals(1, listView().getCount());
        CheckBox enabled = listView().getChildAt(0).findViewById(R.id.chkSelected);
        assertTrue(enabled.isChecked());
        enabled.performClick();
        // Unticking the box renames the file with a leading underscore. The map then has no ground
        // overlay and shows a warning.
        assertTrue(new File(FileUtils.getKmzFileDirectory(), "_Sample Overlay.kmz").exists());
        MainActivity main = start(MainActivity.class);
        main.btnMap_onClick(null);
        assertTrue(map((MapActivity) follow(main)).getGroundOverlays().isEmpty());
        assertEquals("Warning: no overlays loaded", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Ticking the box again restores the plain name.
        enabled.performClick();
        assertTrue(new File(FileUtils.getKmzFileDirectory(), "Sample Overlay.kmz").exists());

        // Clicking a row opens the editor for a result, passing the overlay's name and whether it
        // is enabled.
        listView().performItemClick(listView().getChildAt(0), 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(EditOverlayActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Sample Overlay", edit.getStringExtra("name"));
        assertTrue(edit.getBooleanExtra("enabled", false));
        // Saving the sample unchanged keeps it upright, in the same box.
        Overlay sample = load("Sample Overlay.kmz");
        start(EditOverlayActivity.class, edit).onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_overlay));
        assertEquals(0, load("Sample Overlay.kmz").getBox().getRotation(), 1e-6);
        assertEquals(sample.getBox().boxToString(), load("Sample Overlay.kmz").getBox().boxToString());

        // Context action 2 shares the file through a chooser. The inner intent carries the KMZ
        // type and a content uri under the provider's kmz path, with the space encoded.
        contextItem(0, 2);
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.google-earth.kmz", share.getType());
        assertEquals("content://com.ixtaro.mapover.pro.provider/kmz/Sample%20Overlay.kmz",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Action 3 goes through a redirect activity marked main_redirect=map, which opens the map
        // centred on the sample box at latitude (-33.86 + -33.85) / 2 = -33.855.
        contextItem(0, 3);
        Activity redirect = follow(list);
        assertEquals("map", redirect.getIntent().getStringExtra("main_redirect"));
        GoogleMap map = map((MapActivity) follow(redirect));
        assertEquals(-33.855, map.getCameraPosition().target.latitude, 1e-9);

        // Action 1 deletes after confirmation, removing both the file and the row.
        contextItem(0, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(FileUtils.getKmzFileDirectory(), "Sample Overlay.kmz").exists());
        assertEquals(0, listView().getCount());
    }

    @Test
    public void importedKmzGetsTiePointsAndItsOwnName() throws Exception {
        // The overlay is stored under its KML name as Lake.kmz, not under the name of the imported
        // file.
        importKmz(kmz("hand.kmz", "<GroundOverlay><name>Lake</name><Icon><href>images/lake.jpg</href></Icon>"
                + BOX + "</GroundOverlay>", "lake.jpg"));
        assertEquals(2, listView().getCount());
        assertFalse(new File(FileUtils.getKmzFileDirectory(), "hand.kmz").exists());
        Overlay lake = load("Lake.kmz");
        // The file has no tie points, so the import makes them from the image corners and the box:
        // pixel 0,0 becomes the north-west corner (-33.80, 151.27) and pixel 299,199 the
        // south-east corner (-33.82, 151.30).
        assertEquals("0,0", lake.getExtendedData().get(0).getImage());
        assertEquals("299,199", lake.getExtendedData().get(1).getImage());
        assertEquals(new LatLng(-33.80, 151.27), lake.getExtendedData().get(0).getGeoLatLng());
        assertEquals(new LatLng(-33.82, 151.30), lake.getExtendedData().get(1).getGeoLatLng());
    }

    @Test
    public void importRefusesBadFiles() throws Exception {
        // A path whose name holds an encoded ../ is refused by its name.
        importKmz(Uri.parse("file:///sdcard/..%2Fescape.kmz"));
        assertEquals("Invalid filename", message());
        // This import is refused because a stored overlay already has the sample's file name.
        importKmz(kmz("Sample Overlay.kmz", "<GroundOverlay/>", null));
        assertEquals("Filename already exists", message());
        importKmz(kmz("hand.zip", "<GroundOverlay/>", null));
        assertEquals("Import Error. File must end with \".kmz\"", message());
        importKmz(kmz("empty.kmz", "", null));
        // Without GroundOverlay the KML still reads as an overlay that has no Icon.
        assertEquals("Import Error. Overlay doesn't contain an Icon.", message());
        importKmz(kmz("noicon.kmz", "<GroundOverlay><name>N</name>" + BOX + "</GroundOverlay>", null));
        assertTrue(message(), message().contains("Icon"));
        importKmz(kmz("noimage.kmz", "<GroundOverlay><name>N</name><Icon><href>images/x.jpg</href></Icon>"
                + BOX + "</GroundOverlay>", null));
        assertTrue(message(), message().startsWith("Import Error."));
        // None of the refused imports leaves a file behind, so only the sample remains.
        String[] left = FileUtils.getKmzFileDirectory().list();
        assertEquals(1, left.length);
    }

    @Test
    public void editorMovesMapPointBAndSavesTheNewBox() throws Exception {
        importKmz(kmz("hand.kmz", "<GroundOverlay><name>Lake</name><Icon><href>images/lake.jpg</href></Icon>"
                + BOX + "</GroundOverlay>", "lake.jpg"));
        // Row 0 is the imported Lake overlay, as the camera centre of -33.81, midway between
        // -33.80 and -33.82, confirms.
        listView().performItemClick(null, 0, 0);
        EditOverlayActivity editor = start(EditOverlayActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
        GoogleMap map = map(editor);
        assertEquals(1, map.getGroundOverlays().size());
        assertEquals(-33.81, map.getCameraPosition().target.latitude, 1e-9);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_overlay_details));
        // The details list image point B as 299, 199 and map point A at the box's north-west
        // corner.
        assertTrue(message(), message().contains("Image Pt B: 299, 199"));
        assertTrue(message(), message().contains("Map Pt A: -33.800000, 151.270000"));

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_point_b));
        Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
        // The point picker is asked to start at point B's current latitude, -33.82.
        assertEquals(-33.82, request.getDoubleExtra("LAT1", 0), 1e-9);
        PointMapActivity pick = start(PointMapActivity.class, request);
        // Moving the picker's camera and pressing save returns the camera's centre as the new
        // point B.
        map(pick).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.84, 151.33), 15));
        pick.findViewById(R.id.btnSave).performClick();
        returnResult(editor, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_overlay));

        Overlay saved = load("Lake.kmz");
        // Geo strings put longitude first, so B is now 151.33, -33.84. The box is rebuilt so that
        // its south edge lies below -33.83, and the editor's ground overlay uses the same south
        // bound.
        assertEquals("151.330000,-33.840000", saved.getExtendedData().get(1).getGeo());
        assertTrue(saved.getBox().getSouth() < -33.83);
        assertEquals(saved.getBox().getSouth(), map.getGroundOverlays().get(0).getBounds().southwest.latitude, 1e-9);

        // Points too close: the error shows and the file stays as it was.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_point_b));
        // Worked example: the new B equals A at (-33.80, 151.27), zero distance apart.
        returnResult(editor, Activity.RESULT_OK, new Intent().putExtra("LAT", -33.80).putExtra("LNG", 151.27));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_overlay));
        assertTrue(message(), message().contains("Map reference points are too close."));
        assertEquals("151.330000,-33.840000", load("Lake.kmz").getExtendedData().get(1).getGeo());
    }
}
