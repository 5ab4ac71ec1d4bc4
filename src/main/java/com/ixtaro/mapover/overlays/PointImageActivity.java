/*
 * Lets the user pick one point on an image by panning it under the view's center, then returns
 * that point in the coordinates of the original image file. The file is first scaled down to a
 * megapixel limit, and the field scale links the two coordinate systems: incoming X1/Y1 and X2/Y2
 * extras are divided by it, and the saved center is multiplied by it. When the image is ready, the
 * view centers on the incoming first point. Saving is refused if the picked point lies within 1.0
 * of the second point. The caller gets RESULT_OK with x and y extras on save, RESULT_CANCELED on
 * Cancel and RESULT_FIRST_USER on back.
 */
package com.ixtaro.mapover.overlays;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.misc.WebViewActivity;
import com.ixtaro.mapover.model.AppFileException;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ixtaro.mapover.utils.ImageUtils;
import com.ixtaro.mapover.utils.ScaledBitmap;
import com.ixtaro.mapover.utils.UI;

public class PointImageActivity extends AppCompatActivity {
    private final String LOG_TAG = this.getClass().getSimpleName();

    private SubsamplingScaleImageView iv;
    /**
     * pt1 starts as the incoming first point and is replaced by the view's center on save. pt2 is
     * the optional second point, used only to reject picks too close to it. Both are in
     * scaled-bitmap coordinates.
     */
    private PointF pt1;
    private PointF pt2;
    private double scale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_image);
        Toolbar toolbar = findViewById(R.id.toolbar);
        iv = findViewById(R.id.iv_photo);
        iv.setPanLimit(3);
        iv.setMinimumDpi(40);
        iv.setDoubleTapZoomDpi(40);
        TextView tv = findViewById(R.id.lblPrompt);

        Bundle extras = getIntent().getExtras();
        // Without extras, the activity shows no image and has no points, and this return also
        // skips the toolbar setup at the end.
        if (extras == null) {
            return;
        }

        String imagePath = extras.getString("IMAGE_PATH");

        // Get the photo to upload and scale it to less than max dimension.
        // Store the scale factor so we can later scale the correct point.
        try {
            ScaledBitmap scaledBitmap
                    = ImageUtils.scaleImageToMegapixelLimit(imagePath,
                                                            ImageUtils.getImageImportSize(this));
            iv.setImage(ImageSource.bitmap(scaledBitmap.getBitmap()));
            scale = scaledBitmap.getScale();
            iv.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                @Override
                public void onReady() {
                    // This runs once the image is ready, after onCreate has filled in pt1 below.
                    // The local scale is the view's current zoom, not the field of the same name,
                    // so only the center moves.
                    if (pt1 != null) {
                        // Set center of image
                        float scale = iv.getScale();
                        iv.setScaleAndCenter(scale, pt1);
                    }
                }

                @Override
                public void onImageLoaded() {
                }

                @Override
                public void onPreviewLoadError(Exception e) {
                }

                @Override
                public void onImageLoadError(Exception e) {
                }

                @Override
                public void onTileLoadError(Exception e) {
                }

                @Override
                public void onPreviewReleased() {
                }
            });
        } catch (AppFileException e) {
            // If loading fails, the error dialog closes the activity once it is dismissed, and no
            // result is set, so the caller gets the default canceled result.
            UI.displayErrorMessage(this, "Error loading image.", e, new UI.AlertDialogCallback<Boolean>() {
                @Override
                public void alertDialogCallback(Boolean result) {
                    finish();
                }
            });
        }

        // Initialize the points from the set values
        if (extras.containsKey("X1") && extras.containsKey("Y1")) {
            // Example: with scale 2.0, X1 = 1000 and Y1 = 600 become the bitmap point (500, 300).
            double x = extras.getInt("X1");
            //noinspection UnnecessaryLocalVariable
            double scaledX = x / scale;
            double y = extras.getInt("Y1");
            //noinspection UnnecessaryLocalVariable
            double scaledY = y / scale;
            pt1 = new PointF((float) scaledX, (float) scaledY);
        } else {
            pt1 = null;
        }

        if (extras.containsKey("X2") && extras.containsKey("Y2")) {
            double x = extras.getInt("X2");
            //noinspection UnnecessaryLocalVariable
            double scaledX = x / scale;
            double y = extras.getInt("Y2");
            //noinspection UnnecessaryLocalVariable
            double scaledY = y / scale;
            pt2 = new PointF((float) scaledX, (float) scaledY);
        } else {
            pt2 = null;
        }

        String point = extras.getString("POINT");
        toolbar.setTitle(String.format("Image Point %s", point));

        // Check if another label was passed in
        if (extras.containsKey("PROMPT")) {
            tv.setText(extras.getString("PROMPT"));
        } else {
            tv.setText(String.format("Select image point %s", point));
        }

        iv.setPanEnabled(true);

        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_generic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isValid() {
        // Make sure the points are far enough apart
        if (pt2 != null) {
            // The distance is measured in scaled-bitmap coordinates. Without a second point there
            // is nothing to compare, so any pick passes.
            double distance = ImageUtils.pointDistance(pt1, pt2);
            if (distance <= 1.0) {
                String msg = "Points need to be further apart. Please try again.";
                UI.displayMessage(this, "Points Too Close", msg);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Distinguish back navigation from an explicit cancel
        setResult(Activity.RESULT_FIRST_USER, new Intent());

        super.onBackPressed();
    }

    public void btnSave_onClick(View view) {
        // The picked point is whatever lies under the view's center. getCenter can return null,
        // and then Save does nothing.
        pt1 = iv.getCenter();

        if (pt1 != null && isValid()) {
            // Example: a center of (500.4, 250.6) with scale 2.0 gives x = 1001 and y = 501 after
            // rounding.
            Intent intent = new Intent();

            // Scale the point back to the original image coordinates
            intent.putExtra("x", (int) Math.round(pt1.x * scale));
            intent.putExtra("y", (int) Math.round(pt1.y * scale));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public void btnCancel_onClick(View view) {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
