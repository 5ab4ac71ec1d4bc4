/*
 * Walks the user through creating a map overlay as a fixed sequence of steps: pick an image or
 * PDF, image point A, matching map point A, image point B, map point B, a name, then save.
 * currentState indexes the steps. gotoNextStep and gotoPreviousStep move it by one, and runAction
 * starts the child activity for the new step. Each child's answer comes back through
 * onActivityResult, is written into the shared kml object and advances the state again. The
 * dialogDisplayed flag blocks every transition while a dialog is open. kml and currentState
 * survive recreation through the saved instance state.
 */
package com.ixtaro.mapover.overlays;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.misc.PreviewPdfActivity;
import com.ixtaro.mapover.model.AppFileException;
import com.ixtaro.mapover.model.Kml;
import com.ixtaro.mapover.model.Overlay;
import com.ixtaro.mapover.model.OverlayFile;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.ImageUtils;
import com.ixtaro.mapover.utils.KmzUtils;
import com.ixtaro.mapover.utils.NavDrawerBaseActivity;
import com.ixtaro.mapover.utils.PointToLatLngTransform;
import com.ixtaro.mapover.utils.SimpleFileBrowserActivity;
import com.ixtaro.mapover.utils.UI;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class CreateOverlayActivity extends NavDrawerBaseActivity
{
    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * The overlay being built. Each step writes its result into it (icon file name, point pairs,
     * name), and saveOverlay reads it at the end.
     */
    private Kml kml;
    /**
     * Set in onCreate. It gates the overlay count limit and PDF import.
     */
    private boolean isProUser = false;
    private final int EDIT_MODE = 1; // Mode passed to PointImageActivity and PointMapActivity.
    /**
     * True while an error or confirmation dialog is open. While it is set, gotoNextStep,
     * gotoPreviousStep and runAction return at once; the dialog callbacks clear it before
     * resuming.
     */
    private boolean dialogDisplayed = false;

    private static final String KEY_KML = "kml";
    private static final String KEY_CURRENT_STATE = "currentState";

    /**
     * Lowest state. Stepping back below it finishes the activity.
     */
    private int startState;
    private int currentState;

    /**
     * runAction handles these in order, and gotoNextStep and gotoPreviousStep move by plus or
     * minus one, so the values must stay consecutive.
     */
    private static final int STATE_INTRO = 0;
    private static final int STATE_PICK_IMAGE = 1;
    private static final int STATE_IMAGE_POINT_A = 2;
    private static final int STATE_MAP_POINT_A = 3;
    private static final int STATE_IMAGE_POINT_B = 4;
    private static final int STATE_MAP_POINT_B = 5;
    private static final int STATE_GET_NAME = 6;
    private static final int STATE_COMPLETE = 7;

    // Request codes.
    private static final int SELECT_PICTURE = 1;
    /**
     * These codes tell onActivityResult which extended-data entry gets the result (0 for A, 1 for
     * B) and whether it is an image point or map coordinates.
     */
    private static final int PICK_IMAGE_POINT_1 = 2;
    private static final int PICK_IMAGE_POINT_2 = 3;
    private static final int PICK_MAP_POINT_1 = 4;
    private static final int PICK_MAP_POINT_2 = 5;
    private static final int SELECT_NAME = 6;
    private static final int PROCESS_PDF = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.drawer_create_overlay);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            createDrawer(this, toolbar);

            Button btnSave = findViewById(R.id.btnSave);
            btnSave.setText(R.string.create_start);

            isProUser = FileUtils.isProUser();

            // Without pro, 3 or more existing overlays block creation. The message callback
            // finishes the activity, and the return skips setting up kml and the state.
            if (!isProUser && FileUtils.getOverlayCount() >= 3)
            {


                UI.displayMessageWithUpgrade (this, this.getString(R.string.create_overlay_limit_caption),
                        String.format(Locale.getDefault(),
                        this.getString(R.string.create_overlay_limit_text), 3), new UI.AlertDialogCallback<Boolean>()
                {
                    @Override
                    public void alertDialogCallback(Boolean value)
                    {
                        // Return to main menu.
                        finish();
                    }
                });
                return;
            }

            startState = STATE_INTRO;

            // After recreation the overlay and step are restored instead of starting over. The
            // intro help page is reloaded in both cases.
            if (savedInstanceState != null)
            {
                kml = savedInstanceState.getParcelable(KEY_KML);
                currentState = savedInstanceState.getInt(KEY_CURRENT_STATE);
            }
            else
            {
                initNewOverlay();
                currentState = startState;
            }

            displayIntroHelp();
        }
        catch (Exception e)
        {
            Log.i(LOG_TAG, "onCreate", e);
            // The exception is logged and rethrown, so onCreate still fails as it would without
            // the catch.
            throw e;
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // The override configuration is skipped on SDK 21 to 25.
        boolean isLollipopThru25 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1);

        if (!isLollipopThru25)
        {
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }

    /**
     * Used for STATE_INTRO. Loads the bundled help page from the app assets into the layout's
     * WebView.
     */
    private void displayIntroHelp ()
    {
        WebView webView = findViewById(R.id.create_instructions);
        webView.loadUrl ("file:///android_asset/www/create_en.htm");
    }

    private void initNewOverlay ()
    {
        // Fresh overlay, built only when there is no saved state to restore.
        kml = new Kml(Overlay.INIT_EXTENDED_DATA);
    }

    private void abortCreate ()
    {
        // Yes finishes without saving. No reruns runAction for the current state, which reopens
        // that step's child activity.
        UI.displayYesNoDialog(this, "Cancel Create", "Cancel creating new overlay. Are you sure?" , new UI.AlertDialogCallback<Boolean>()
        {
            @Override
            public void alertDialogCallback(Boolean value)
            {
                if (value)
                {
                    finish();
                }
                else
                {
                    // Try select overlay image again.
                    runAction ();
                }
            }
        });
    }

    // region FILE OPERATIONS

    public void btnOverlayImage_onClick (final View view)
    {
        launchImagePicker();
    }

    /**
     * Offers any openable file, narrowed to the listed image and PDF MIME types. If no app handles
     * the request, the in-app file browser starts with the same request code, so its result takes
     * the same SELECT_PICTURE path.
     */
    private void launchImagePicker()
    {
        Intent intent;

        intent = new Intent (Intent.ACTION_GET_CONTENT);
        intent.addCategory (Intent.CATEGORY_OPENABLE);
        intent.setType ("*/*");
        intent.putExtra (Intent.EXTRA_MIME_TYPES, new String[]
                { "image/jpeg", "image/png", "image/gif", "image/x-ms-bmp", "application/pdf" });

        try
        {
            startActivityForResult(intent, SELECT_PICTURE);
        }
        catch (ActivityNotFoundException ex)
        {
            Intent simpleFileBrowser = new Intent(this, SimpleFileBrowserActivity.class);
            startActivityForResult(simpleFileBrowser, SELECT_PICTURE);
        }
    }

    /**
     * Copies the picked file into app storage and scales and converts it. Only the copied file's
     * name, not its path, becomes the overlay icon.
     */
    private void processImageUpdate (final Uri uri)
    {
        File  image;

        try
        {
            image = FileUtils.copyFileFromStorage(this, uri);
            ImageUtils.scaleAndConvertImportImage(this, image);
            kml.getOverlay().getIcon().setHrefFilename(image.getName());
        }
        catch (IOException | AppFileException ex)
        {
            // Set before the dialog because changeImage still returns "img" and onActivityResult
            // then calls gotoNextStep. The flag turns that call into a no-op, so the state stays
            // at STATE_PICK_IMAGE; the callback clears it and reopens the picker.
            dialogDisplayed = true;

            UI.displayErrorMessage(this, "Error loading image file.", ex, new UI.AlertDialogCallback<Boolean>()
            {
                @Override
                public void alertDialogCallback(Boolean value)
                {
                    dialogDisplayed = false;
                    runAction();
                }
            });
        }
    }

    // This will just update the icon in the KML object.
    private void processPdfUpdate (final File image)
    {
        // As with images, only the file name is stored. The file path comes from
        // PreviewPdfActivity's FILENAME result.
        kml.getOverlay().getIcon().setHrefFilename(image.getName());
    }

    // Copies the PDF to local storage and opens it in PreviewPdfActivity.
    private void requestPdfConversion  (Uri uri)
    {
        File     pdf;
        Intent   conversion;

        try
        {
            pdf        = FileUtils.copyFileFromStorage(this, uri);
            conversion = new Intent(this, PreviewPdfActivity.class);

            // PreviewPdfActivity receives the absolute path of the local copy. Its RESULT_OK
            // answer is handled under PROCESS_PDF.
            conversion.putExtra ("PDF_NAME", pdf.getAbsolutePath());

            startActivityForResult(conversion, PROCESS_PDF);
        }
        catch (IOException | AppFileException ex)
        {
            // changeImage still returns "pdf" here, which does not advance. Closing the dialog
            // therefore reopens the picker for the unchanged STATE_PICK_IMAGE.
            dialogDisplayed = true;

            UI.displayErrorMessage(this, "Error loading PDF file.", ex, new UI.AlertDialogCallback<Boolean>()
            {
                @Override
                public void alertDialogCallback(Boolean value)
                {
                    dialogDisplayed = false;
                    runAction();
                }
            });
        }
    }

    /**
     * Routes a picked file by extension and returns a token that onActivityResult switches on.
     * "img" means an image was processed right away, "pdf" means PDF review was started and
     * advancing waits for it, and "nul" means a dialog was shown instead.
     */
    private String changeImage (final Uri uri)
    {
        final String DEFAULT_FILE_EXTENSIONS = "jpg,bmp,jpeg,png,gif,pdf";

        String uriCheck;
        String fileExt;

        uriCheck = FileUtils.getFileNameFromUri(this, uri);

        if (FileUtils.isValidExtension(uriCheck, DEFAULT_FILE_EXTENSIONS))
        {
            // Once isValidExtension accepts a name such as "Plan.PDF", it is trimmed and
            // lowercased to "plan.pdf", so the .pdf test matches regardless of case.
            fileExt = uriCheck.trim().toLowerCase();

            if (fileExt.endsWith(".pdf"))
            {
                if (isProUser)
                {
                    // Special handling for pdf. User must review and approve.
                    requestPdfConversion(uri);
                    return "pdf";
                }
                else
                {
                    dialogDisplayed = true;
                    // Keeps the state on the pick step so that the retry in the callback
                    // relaunches the picker.
                    currentState = STATE_PICK_IMAGE;

                    UI.displayYesNoDialog(this, "PDF Conversion", "This feature is only available with MapOver Pro. Try again?", new UI.AlertDialogCallback<Boolean>()
                    {
                        @Override
                        public void alertDialogCallback(Boolean value)
                        {
                            if (value)
                            {
                                // Try select overlay image again.
                                dialogDisplayed = false;
                                runAction();
                            }
                            else
                            {
                                dialogDisplayed = false;
                                abortCreate();
                            }
                        }
                    });

                    return "nul";
                }
            }

            processImageUpdate(uri);
            return "img";
        }

        // Unrecognized extension: the state is unchanged. Yes relaunches the picker through
        // runAction, and no goes to the cancel confirmation.
        dialogDisplayed = true;

        UI.displayYesNoDialog(this,"Error Importing Image", "Unrecognized file extension. Try again?", new UI.AlertDialogCallback<Boolean>()
        {
            @Override
            public void alertDialogCallback(Boolean value)
            {
                if (value)
                {
                    // Try select overlay image again.
                    dialogDisplayed = false;
                    runAction();
                }
                else
                {
                    dialogDisplayed = false;
                    abortCreate();
                }
            }
        });

        return "nul";
    }

    // endregion

    // region PICK IMAGE AND MAP POINTS

    private void pickImagePoint (Point point, Point oppositePoint, String pointName, int requestCode, String message)
    {
        // Opens PointImageActivity on the overlay image by absolute path. This step's existing
        // point goes in as X1/Y1 so it can be edited, and the other point as X2/Y2. The answer
        // returns under PICK_IMAGE_POINT_1 or PICK_IMAGE_POINT_2 as x and y extras.
        String imagePath = kml.getOverlay().getIcon().getHrefAbsolutePath();


        Intent intent = new Intent(this, PointImageActivity.class);

        intent.putExtra("IMAGE_PATH", imagePath);

        // Point coordinates.
        if (point != null)
        {
            intent.putExtra("X1", point.x);
            intent.putExtra("Y1", point.y);
        }

        // Opposite point coordinates.
        if (oppositePoint != null)
        {
            intent.putExtra("X2", oppositePoint.x);
            intent.putExtra("Y2", oppositePoint.y);
        }

        if (message != null) intent.putExtra("PROMPT", message);

        intent.putExtra("POINT", pointName);
        intent.putExtra("MODE", EDIT_MODE);

        startActivityForResult(intent, requestCode);
    }

    private void pickMapPoint (LatLng point, LatLng oppositePoint, String pointName, int requestCode, String message)
    {
        // Map counterpart of pickImagePoint. The chosen coordinates come back as LAT and LNG
        // extras.
        Intent intent = new Intent(this, PointMapActivity.class);

        // Point coordinates.
        if (point != null)
        {
            intent.putExtra("LAT1", point.latitude);
            intent.putExtra("LNG1", point.longitude);
        }
        else if (oppositePoint != null)
        {
            // If second map point already exists zoom map to general area.
            intent.putExtra("LAT1", oppositePoint.latitude);
            intent.putExtra("LNG1", oppositePoint.longitude);
        }

        // Opposite point coordinates.
        if (oppositePoint != null)
        {
            intent.putExtra("LAT2", oppositePoint.latitude);
            intent.putExtra("LNG2", oppositePoint.longitude);
        }

        if (message != null) intent.putExtra("PROMPT", message);

        intent.putExtra("POINT", pointName);
        intent.putExtra("MODE", EDIT_MODE);

        startActivityForResult(intent, requestCode);
    }

    // endregion

    // region GET NAME

    private void getOverlayName ()
    {
        String filename;
        String name;
        Overlay overlay;

        overlay = kml.getOverlay();

        if (overlay.getName() == null)
        {
            // Default the name to the image file name without extension.
            filename = new File(overlay.getIcon().getHref()).getName();

            // For example "city.map.png" gives "city.map", since only the text after the last dot
            // is cut; "city" with no dot is used whole.
            if (filename.contains("."))
            {
                name = filename.substring(0, filename.lastIndexOf("."));
            }
            else
            {
                name = filename;
            }

            overlay.setName(name);
        }

        // GetNameActivity shows this name for editing and returns the final one under SELECT_NAME.
        Intent intent = new Intent(this, GetNameActivity.class);
        intent.putExtra("NAME", overlay.getName());
        startActivityForResult(intent, SELECT_NAME);
    }

    // endregion

    // region COMPLETE CREATE

    private boolean saveOverlay()
    {
        String        filename;

        try
        {
            filename = kml.getOverlay().getName();

            // Computes the overlay bounds from the overlay and the icon image's dimensions, then
            // writes a KMZ named after the overlay. Any exception shows an error and makes the
            // method return false.
            PointToLatLngTransform transform = new PointToLatLngTransform(kml.getOverlay());
            transform.calculateBounds(kml.getOverlay(), ImageUtils.getImageDimensions(kml.getOverlay().getIcon().getHrefAbsolutePath()));

            OverlayFile file = new OverlayFile(filename, true);
            KmzUtils.saveKmzFile(file, kml.getOverlay());
            return true;
        }
        catch (IOException ex)
        {
            UI.displayErrorMessage(CreateOverlayActivity.this, "IO error saving file.", ex);
        }
        catch (Exception ex)
        {
            UI.displayErrorMessage(CreateOverlayActivity.this, "Error saving file.", ex);
        }

        // Reached only after an error message was shown.
        return false;
    }

    private void goToEditOverlay ()
    {
        Intent         intent;

        intent = new Intent(this, EditOverlayActivity.class);
        intent.putExtra("name", kml.getOverlay().getName());
        intent.putExtra("enabled", true); // Default enabled when just created.

        startActivity(intent);

        // Finishing removes the wizard from the back stack, so going back from the editor does not
        // return to it.
        finish();
    }

    private void completeCreate ()
    {
        Log.i (LOG_TAG, "CreateOverlayActivity completeCreate: ".concat(kml.getOverlay().getName()));

        // On failure nothing further happens. The state stays at STATE_COMPLETE with the error
        // shown.
        if (saveOverlay())
        {
            UI.displayToast("Overlay created");
            goToEditOverlay();
        }
    }

    // endregion

    // region STATE TRANSITIONS.

    private void gotoNextStep ()
    {
        // Ignore while a dialog is displayed.
        if (dialogDisplayed) return;

        // A further call past STATE_COMPLETE reaches runAction's default case and does nothing.
        currentState++;
        runAction ();
    }

    private void gotoPreviousStep ()
    {
        // Ignore while a dialog is displayed.
        if (dialogDisplayed) return;

        // From STATE_PICK_IMAGE (1) this gives 0 and shows the intro again. Only stepping back
        // from the intro (giving -1) finishes the activity.
        currentState--;

        if (currentState < startState)
        {
            finish();
        }
        else
        {
            runAction ();
        }
    }

    private void runAction ()
    {
        // Ignore while a dialog is displayed.
        if (dialogDisplayed) return;

        Point   pointA;
        Point   pointB;
        LatLng  mapPointA;
        LatLng  mapPointB;

        // Index 0 holds the A pair and index 1 the B pair. Each step passes its own point and the
        // opposite one, and the picker methods accept null for either.
        pointA    = kml.getImagePoint(0);
        pointB    = kml.getImagePoint(1);
        mapPointA = kml.getMapPoint(0);
        mapPointB = kml.getMapPoint(1);

        switch (currentState)
        {
            // The intro only reloads the help page; the wizard then waits for the Save button.
            case STATE_INTRO:
                displayIntroHelp ();
                break;
            case STATE_PICK_IMAGE:
                launchImagePicker();
                break;
            case STATE_IMAGE_POINT_A:
                pickImagePoint (pointA, pointB, "A", PICK_IMAGE_POINT_1, "Select first Image Point A.");
                break;
            case STATE_MAP_POINT_A:
                pickMapPoint (mapPointA, mapPointB, "A", PICK_MAP_POINT_1, "Select Map Point A to\nmatch Image Point A.");
                break;
            case STATE_IMAGE_POINT_B:
                pickImagePoint (pointB, pointA, "B", PICK_IMAGE_POINT_2, "Select second Image Point B.");
                break;
            case STATE_MAP_POINT_B:
                pickMapPoint (mapPointB, mapPointA, "B", PICK_MAP_POINT_2, "Select Map Point B to\nmatch Image Point B.");
                break;
            case STATE_GET_NAME:
                getOverlayName ();
                break;
            case STATE_COMPLETE:
                completeCreate();
                break;
            default:
                break;
        }
    }

    // endregion

    // region BUTTON HANDLERS

    public void btnSave_onClick (View view)
    {
        // The Save button drives the wizard forward; on the intro it opens the file picker.
        gotoNextStep();
    }

    public void btnCancel_onClick (View view)
    {
        // Leaves at once, with no confirmation and nothing saved.
        finish();
    }

    // endregion

    // region NEW INTENT HANDLERS

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Both values are read back in onCreate when the activity is recreated.
        bundle.putParcelable (KEY_KML, kml);
        bundle.putInt(KEY_CURRENT_STATE, currentState);
    }

    @Override
    protected void onActivityResult (int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        LatLng mapPoint;
        Bundle extras;

        // Branches on the result code first. RESULT_OK stores the child's answer and advances.
        // RESULT_CANCELED steps back or asks to abort. RESULT_FIRST_USER, as GetNameActivity sends
        // on back, steps back one state.
        switch (result)
        {
            case Activity.RESULT_OK:

                switch (request)
                {
                    case SELECT_PICTURE:

                        switch (changeImage(data.getData()))
                        {
                            case "img": gotoNextStep(); break;
                            case "pdf": break; // Advanced when PreviewPdfActivity returns.
                            case "nul": break; // Error, pdf and non standard extension handled in method.
                        }

                        break;
                    case PICK_IMAGE_POINT_1:
                        // Missing x or y extras default to 0.
                        kml.getOverlay().getExtendedData().get(0).setImagePoint
                                (new Point (data.getIntExtra("x", 0), data.getIntExtra("y", 0)));
                        UI.displayToast("Image Point A set");
                        gotoNextStep();
                        break;
                    case PICK_IMAGE_POINT_2:
                        kml.getOverlay().getExtendedData().get(1).setImagePoint
                                (new Point (data.getIntExtra("x", 0), data.getIntExtra("y", 0)));
                        UI.displayToast("Image Point B set");
                        gotoNextStep();
                        break;
                    case PICK_MAP_POINT_1:
                        // Missing LAT or LNG extras default to 0.
                        mapPoint = new LatLng(
                                data.getDoubleExtra ("LAT", 0),
                                data.getDoubleExtra ("LNG", 0));
                        kml.getOverlay().getExtendedData().get(0).setGeoLatLng (mapPoint);
                        UI.displayToast("Map Point A set");
                        gotoNextStep();
                        break;
                    case PICK_MAP_POINT_2:
                        mapPoint = new LatLng(
                                data.getDoubleExtra ("LAT", 0),
                                data.getDoubleExtra ("LNG", 0));
                        kml.getOverlay().getExtendedData().get(1).setGeoLatLng (mapPoint);
                        UI.displayToast("Map Point B set.");
                        gotoNextStep();
                        break;
                    case SELECT_NAME:
                        extras = data.getExtras();

                        if (extras != null)
                        {
                            // Without extras, the name already set in getOverlayName is kept.
                            kml.getOverlay().setName (extras.getString("NAME"));
                        }

                        gotoNextStep();
                        break;
                    case PROCESS_PDF:
                        // The converted image's path comes back under FILENAME, but only its name
                        // is stored.
                        File outputFile = new File(data.getStringExtra ("FILENAME"));
                        processPdfUpdate (outputFile);
                        gotoNextStep();
                        break;
                }

                break; // end case Activity.RESULT_OK:

            case Activity.RESULT_CANCELED:
                // Cancelling the first picker returns to the intro instead of asking to abort.
                if (currentState == STATE_PICK_IMAGE)
                {
                    // At first pick overlay step.
                    // i.e. currentState == STATE_PICK_IMAGE --> startState == STATE_INTRO
                    gotoPreviousStep();
                }
                else
                {
                    // At all successive steps.
                    abortCreate();
                }
                break;

            case Activity.RESULT_FIRST_USER:
                gotoPreviousStep();
                break;
        }
    }

    // endregion
}
