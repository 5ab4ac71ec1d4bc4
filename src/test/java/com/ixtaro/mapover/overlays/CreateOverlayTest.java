/*
 * Walks the overlay-creation wizard and the checks behind it. CreateOverlayActivity starts each
 * step for a result. step starts that child with the peeked intent, and back returns the finished
 * child's result through returnResult, so the two must alternate. openWizard sets create, which
 * all the helpers share, and presses Save to open the file picker. The tests cover image, PDF and
 * browser sources, the error, back and cancel dialogs, and PointToLatLngTransform's refusals and
 * bounds.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.ixtaro.mapover.AppTestBase;
import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.misc.PreviewPdfActivity;
import com.ixtaro.mapover.model.AppValidationException;
import com.ixtaro.mapover.model.Kml;
import com.ixtaro.mapover.model.Overlay;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.KmzUtils;
import com.ixtaro.mapover.utils.PointToLatLngTransform;
import com.ixtaro.mapover.utils.SimpleFileBrowserActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class CreateOverlayTest extends AppTestBase {

    /**
     * Set by openWizard; every helper below acts on this instance.
     */
    private CreateOverlayActivity create;

    /**
     * Runs before each test, ahead of any map screen.
     */
    @Before
    public void grantLocation() {
        // The map screens would otherwise ask for it, and the request is a started screen too.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void openWizard() {
        MainActivity main = start(MainActivity.class);
        main.btnCreate_onClick(null);
        create = (CreateOverlayActivity) follow(main);
        // Save on the first screen starts the file picker for a result, which the tests then
        // answer with returnResult.
        create.findViewById(R.id.btnSave).performClick();
    }

    /** Starts the screen the wizard asked for. */
    private Activity step() throws Exception {
        // peek leaves the request queued; back later takes it through returnResult, which consumes
        // it.
        Intent intent = shadowOf(create).peekNextStartedActivityForResult().intent;
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Hands the finished screen's result back to the wizard. */
    private void back(Activity child) {
        // The child must have finished itself before its result code and intent are handed back.
        assertTrue(child.isFinishing());
        returnResult(create, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static File image(String name) throws Exception {
        // Written to external storage, so a file: Uri reaches it and the file browser, rooted
        // there, lists it.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // The image is 400 x 300; the picked points (50,50) and (350,250) fall inside it, and the
        // bounds check uses the same size.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void pickImagePoint(float x, float y) throws Exception {
        PointImageActivity points = (PointImageActivity) step();
        SubsamplingScaleImageView view = points.findViewById(R.id.iv_photo);
        // The view is drawn into a throwaway bitmap before and after the move. setScaleAndCenter
        // keeps the current scale and only moves the center to the chosen image point, which Save
        // then records.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        view.setScaleAndCenter(view.getScale(), new PointF(x, y));
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        points.findViewById(R.id.btnSave).performClick();
        back(points);
    }

    private void pickMapPoint(double lat, double lng) throws Exception {
        PointMapActivity points = (PointMapActivity) step();
        // Save records the camera target: the test later finds (-33.81, 151.12) stored as point
        // B's geo.
        map(points).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        points.findViewById(R.id.btnSave).performClick();
        back(points);
    }

    private void finishWizard(String name) throws Exception {
        // The order is image A, map A, image B and map B; the name step follows.
        pickImagePoint(50, 50);
        pickMapPoint(-33.80, 151.10);
        pickImagePoint(350, 250);
        pickMapPoint(-33.81, 151.12);
        GetNameActivity getName = (GetNameActivity) step();
        ((EditText) getName.findViewById(R.id.txtOverlayName)).setText(name);
        getName.findViewById(R.id.btnSave).performClick();
        back(getName);
    }

    @Test
    public void imageThroughPointsAndNameBecomesAnOverlay() throws Exception {
        openWizard();
        // The picker is answered directly with a file: Uri to the PNG.
        returnResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("scan.png"))));
        finishWizard("Park");

        File kmz = new File(FileUtils.getKmzFileDirectory(), "Park.kmz");
        assertTrue(kmz.exists());
        // Both overlays come from the same saved file. calculateBounds is rerun on the second with
        // the 400 x 300 size, so the stored box must equal a fresh calculation.
        Overlay saved = KmzUtils.loadKmlFile(KmzUtils.unzipKmzFile("Park.kmz", null)).getOverlay();
        Overlay expected = KmzUtils.loadKmlFile(KmzUtils.unzipKmzFile("Park.kmz", null)).getOverlay();
        new PointToLatLngTransform(expected).calculateBounds(expected, new android.graphics.Point(400, 300));
        // Image points are stored as "x,y"; geo values as "lng,lat" with six decimals.
        assertEquals("50,50", saved.getExtendedData().get(0).getImage());
        assertEquals("151.120000,-33.810000", saved.getExtendedData().get(1).getGeo());
        assertEquals(expected.getBox().boxToString(), saved.getBox().boxToString());
        // The image reaches past both picked points.
        assertTrue(saved.getBox().getSouth() < -33.81 && saved.getBox().getNorth() > -33.80);
        assertTrue(saved.getBox().getWest() < 151.10 && saved.getBox().getEast() > 151.12);

        // After naming, the wizard opens the edit screen for the new overlay and finishes.
        Intent edit = shadowOf(create).getNextStartedActivity();
        assertEquals(EditOverlayActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Park", edit.getStringExtra("name"));
        assertTrue(create.isFinishing());
    }

    @Test
    public void fileBrowserPicksTheImageWhenNoAppAnswers() throws Exception {
        image("browsed.png");
        // With activity checking on, GET_CONTENT finds no app to handle it, so the wizard opens
        // SimpleFileBrowserActivity instead.
        shadowOf(app).checkActivities(true);
        openWizard();
        SimpleFileBrowserActivity browser = (SimpleFileBrowserActivity) step();
        // The browser's ListView is the only child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // The browser opens at external storage, where image() wrote the file; a file shows under
        // its plain name, without a slash.
        int position = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition("browsed.png");
        list.performItemClick(null, position, position);
        back(browser);
        // The picked image is copied into the working directory's images folder, and the next step
        // is the image-point screen.
        assertTrue(new File(FileUtils.getWorkingFileDirectory(), "images/browsed.png").exists());
        assertEquals(PointImageActivity.class.getName(),
                shadowOf(create).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pdfPageBecomesTheOverlayImage() throws Exception {
        File pdf = new File(Environment.getExternalStorageDirectory(), "plan.pdf");
        try (PDDocument document = new PDDocument()) {
            // Page 1 is a plain A4 page, so the preview opens on "1 / 2".
            document.addPage(new PDPage(PDRectangle.A4));
            // A letter page cropped to 400 x 600 and turned a quarter shows as 600 x 400.
            PDPage turned = new PDPage(PDRectangle.LETTER);
            turned.setCropBox(new PDRectangle(100, 100, 400, 600));
            turned.setRotation(90);
            document.addPage(turned);
            document.save(pdf);
        }
        openWizard();
        returnResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        PreviewPdfActivity preview = (PreviewPdfActivity) step();
        assertEquals("plan.pdf 1 / 2", preview.getSupportActionBar().getTitle().toString());
        PDFView view = preview.findViewById(R.id.pdfView);
        // A click moves the preview to the next page, and the title follows it to "2 / 2".
        view.performClick();
        assertEquals(2, view.getPageCount());
        assertEquals("plan.pdf 2 / 2", preview.getSupportActionBar().getTitle().toString());
        preview.findViewById(R.id.btnSave).performClick();
        idle();
        File png = new File(FileUtils.getWorkingFileDirectory(), "images/plan.png");
        assertEquals(png.getAbsolutePath(), shadowOf(preview).getResultIntent().getStringExtra("FILENAME"));
        // The whole turned page, and nothing else, is rendered near the 4 MP import size.
        java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(png);
        // 2449 x 1632 keeps the 600:400 ratio (2449 / 1632 ≈ 1.5006) and totals 3,996,768 pixels.
        assertEquals(2449, saved.getWidth());
        assertEquals(1632, saved.getHeight());
        // The bottom-right pixel is fully opaque, so the page fills the image out to its last
        // corner.
        assertEquals(0xFF, saved.getRGB(2448, 1631) >>> 24);
        back(preview);
        finishWizard("Plan");
        assertTrue(new File(FileUtils.getKmzFileDirectory(), "Plan.kmz").exists());
    }

    @Test
    public void unreadablePdfShowsTheErrorAndCancels() throws Exception {
        File pdf = new File(Environment.getExternalStorageDirectory(), "broken.pdf");
        java.nio.file.Files.write(pdf.toPath(), "not a PDF".getBytes());
        openWizard();
        returnResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        PreviewPdfActivity preview = (PreviewPdfActivity) step();
        assertEquals("broken.pdf", preview.getSupportActionBar().getTitle().toString());
        preview.findViewById(R.id.btnSave).performClick();
        idle();
        // Save on an unreadable PDF shows the error dialog instead of returning an image.
        assertTrue(message(), message().startsWith("Error converting PDF file."));
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the error ends the preview with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void wrongExtensionBlankNameBackAndCancel() throws Exception {
        File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        assertTrue(text.createNewFile());
        openWizard();
        returnResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // A .txt file is refused with a retry prompt.
        assertEquals("Unrecognized file extension. Try again?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Try again reopens the picker.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(create).peekNextStartedActivityForResult().intent.getAction());
        returnResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("a.png"))));

        // Back on a step goes to the one before; Cancel asks, and No stays.
        Activity pointA = step();
        // Back on the first point step returns to the picker, the step before it.
        pointA.onBackPressed();
        back(pointA);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(create).peekNextStartedActivityForResult().intent.getAction());
        returnResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("a.png"))));
        pickImagePoint(10, 10);
        Activity mapA = step();
        // Cancel on a map step reaches the wizard, which asks for confirmation; the negative
        // answer keeps the wizard open.
        mapA.findViewById(R.id.btnCancel).performClick();
        back(mapA);
        assertEquals("Cancel creating new overlay. Are you sure?", message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(create.isFinishing());
        // After No, the wizard asks again for the same map point A.
        pickMapPoint(-33.80, 151.10);
        pickImagePoint(300, 200);
        pickMapPoint(-33.81, 151.12);

        GetNameActivity getName = (GetNameActivity) step();
        ((EditText) getName.findViewById(R.id.txtOverlayName)).setText("  ");
        // A name of spaces only counts as blank, and the name screen stays open.
        getName.findViewById(R.id.btnSave).performClick();
        assertEquals("Overlay name can't be blank. Please try again.", message());
        assertFalse(getName.isFinishing());
        // The name is trimmed before it is used, so spaces around it still find the overlay.
        ((EditText) getName.findViewById(R.id.txtOverlayName)).setText(" Sample Overlay ");
        // " Sample Overlay " is trimmed and matches the sample overlay copied on first launch.
        getName.findViewById(R.id.btnSave).performClick();
        assertEquals("Name already exists, overwrite?", message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(getName.isFinishing());
        // Cancel on the name step, then Yes on the confirmation, finishes the wizard.
        getName.findViewById(R.id.btnCancel).performClick();
        back(getName);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
    }

    @Test
    public void transformRefusesPointsTooCloseOrTheSame() {
        // The Kml holds extended-data entries 0 and 1 for reference points A and B.
        Kml kml = new Kml(true);
        kml.getOverlay().getExtendedData().get(0).setImagePoint(0, 0);
        kml.getOverlay().getExtendedData().get(1).setImagePoint(100, 100);
        kml.setMapPointA(10.0, 20.0);
        // The map points are only 1e-6 degree apart, which the constructor refuses.
        kml.setMapPointB(10.000001, 20.000001);
        assertRefused(kml.getOverlay(), "Map reference points are too close. Select points that are further apart.");

        // The map points are now far enough apart; both image points at (0,0) trigger the second
        // refusal.
        kml.setMapPointB(10.0, 20.01);
        kml.getOverlay().getExtendedData().get(1).setImagePoint(0, 0);
        assertRefused(kml.getOverlay(), "Image reference points are the same. Select points that are further apart.");
    }

    @Test
    public void transformKeepsGroundProportionsWhenPointsShareALatitude() throws Exception {
        Kml kml = new Kml(true);
        kml.getOverlay().getExtendedData().get(0).setImagePoint(0, 0);
        kml.getOverlay().getExtendedData().get(1).setImagePoint(100, 0);
        kml.setMapPointA(60.0, 20.0);
        kml.setMapPointB(60.0, 20.01);
        // A at (0,0) and B at (100,0), with 0.01 degree of longitude between them, give 1e-4
        // degree per pixel across the 200 px width: 0.02 degree.
        new PointToLatLngTransform(kml.getOverlay()).calculateBounds(kml.getOverlay(), new android.graphics.Point(200, 100));
        // 1e-4 degrees of longitude a pixel is half as many degrees of latitude at 60 degrees.
        assertEquals(0.02, kml.getOverlay().getBox().getEast() - kml.getOverlay().getBox().getWest(), 1e-9);
        // At 60 degrees a degree of longitude covers half the ground of a degree of latitude, so
        // 100 px × 0.5e-4 = 0.005 degree.
        assertEquals(0.005, kml.getOverlay().getBox().getNorth() - kml.getOverlay().getBox().getSouth(), 1e-9);
    }

    /**
     * The constructor itself validates the points; if it returns without an exception, the overlay
     * was accepted.
     */
    private static void assertRefused(Overlay overlay, String message) {
        try {
            new PointToLatLngTransform(overlay);
            throw new AssertionError("accepted");
        } catch (AppValidationException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
