/*
 * Provides static helpers for waypoints: listing and importing GPX waypoint files, opening the map
 * at a waypoint or at the navigation target, keeping one navigation target, and an edit dialog for
 * degree/minute input. The target is loaded lazily from shared preferences by getTargetWaypoint
 * and then served from a static field. setTargetWaypoint and clearTarget update both the field and
 * the stored preference, so the two stay in step. The edit dialog validates its fields, builds a
 * new Waypoint and passes it with the original to a caller-supplied callback. updateTarget takes
 * the same original/new pair and matches the target by coordinates at a precision of a thousandth
 * of a minute.
 */
package com.ixtaro.mapover.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.MapOverApplication;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.Waypoint;
import com.ixtaro.mapover.model.WaypointFile;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WaypointUtils {

    /**
     * Cached target, valid only once targetInitialized is true; null means no target is set.
     */
    private static Waypoint targetWaypoint;
    /**
     * Set by the first getTargetWaypoint call and never reset. After that, preferences are not
     * reread, because the setters write the field directly.
     */
    private static boolean targetInitialized = false;

    /**
     * Receives the waypoint given to editWaypointDialog, which is null when creating a new one,
     * and the waypoint built from the validated fields.
     */
    public interface OnEditWaypointDialogCallback {
        void onDialogCallback(Waypoint origWaypoint, Waypoint newWaypoint);
    }

    /**
     * Creates the directory if needed, keeps only names ending in .gpx in any letter case, and
     * wraps each in a WaypointFile. The result is empty when listFiles returns null.
     */
    public static List<WaypointFile> getWaypointFiles() {
        List<WaypointFile> files = new ArrayList<>();

        File pathDir = FileUtils.getWaypointFileDirectory();
        pathDir.mkdirs();

        File[] waypointFiles = pathDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".gpx");
            }
        });

        if (waypointFiles != null) {
            for (File f : waypointFiles) {
                WaypointFile waypointFile = new WaypointFile(f);
                files.add(waypointFile);
            }

            // The order is whatever WaypointFile's own comparison defines.
            Collections.sort(files);
        }
        return files;
    }

    /**
     * Parses the temporary file first, then points the same WaypointFile at the destination and
     * saves it, so only data that loaded is written. Any failure is wrapped and rethrown. The
     * temporary file is deleted in every case, so a failed import cannot be retried from it.
     */
    public static void importGpxFile(File tempFile, File filePath) throws Exception {
        try {
            WaypointFile waypointFile = new WaypointFile(tempFile);
            waypointFile.load();
            // Must come after load, so that the content read from tempFile is what gets written to
            // filePath.
            waypointFile.setFile(filePath);
            waypointFile.save();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            // delete temp file
            tempFile.delete();
        }
    }


    public static void goToWaypoint(Context context, Waypoint waypoint) {
        // The position is handed over through a shared preference, while the intent only asks for
        // the map view.
        FileUtils.writeSharedPreference(context, "position_waypoint", MapUtils.latLngToString(waypoint.getLatLng()));

        // open map with temporary position
        Intent mainActivity = new Intent(context, MainActivity.class);
        mainActivity.putExtra("main_redirect", "map");
        // Brings an existing MainActivity to the front and drops the activities above it instead
        // of stacking a new instance.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainActivity);
    }

    public static void goToTarget(Context context) {
        if (getTargetWaypoint() == null) {
            UI.displayToast("Target not set");
            return;
        }

        // Stores a marker string rather than coordinates; the coordinates themselves are read
        // through getTargetWaypoint.
        FileUtils.writeSharedPreference(context, "position_target", "goToTarget");

        // open map with temporary position
        Intent mainActivity = new Intent(context, MainActivity.class);
        mainActivity.putExtra("main_redirect", "map");
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainActivity);
    }

    /**
     * Toasts and returns when no target is set; otherwise asks for confirmation and only then
     * calls the no-argument clearTarget.
     */
    public static void clearTarget(Context context) {

        if (getTargetWaypoint() == null) {
            UI.displayToast("Target not set");
            return;
        }

        UI.displayYesNoDialog(context, "Clear Target", "Clear current target waypoint?", new UI.AlertDialogCallback<Boolean>() {
            @Override
            public void alertDialogCallback(Boolean confirmed) {
                if (confirmed) {
                    WaypointUtils.clearTarget();
                    UI.displayToast("Target cleared");
                }
            }
        });

    }

    /**
     * On the first call it reads target_latlng, where the string "null" (also the default) means
     * no target. Otherwise it splits the "lat,lon" text written by setTargetWaypoint, so
     * "47.123450,8.543210" gives 47.12345 and 8.54321, and pairs it with the stored name and
     * description.
     */
    public static Waypoint getTargetWaypoint() {

        if (!targetInitialized) {
            String latLngString = FileUtils.readSharedPreference(MapOverApplication.getAppContext(), "target_latlng", "null");

            if (latLngString.equals("null")) {
                targetWaypoint = null;
            } else {
                // setTargetWaypoint formats with Locale.ROOT, which writes a dot as the decimal
                // separator, so splitting on the comma yields exactly the two numbers.
                String[] strLatLng = latLngString.split(",");
                String targetName = FileUtils.readSharedPreference(MapOverApplication.getAppContext(), "target_name", "");
                String targetDesc = FileUtils.readSharedPreference(MapOverApplication.getAppContext(), "target_desc", "");

                targetWaypoint = new Waypoint(targetName, targetDesc, Double.parseDouble(strLatLng[0]), Double.parseDouble(strLatLng[1]));
            }

            // Set even when no target exists, so a missing target is not looked up again on every
            // call.
            targetInitialized = true;
        }

        return targetWaypoint;
    }

    /**
     * Only target_latlng is reset; the stored name and description stay but are ignored, because
     * getTargetWaypoint checks target_latlng first.
     */
    public static void clearTarget() {
        targetWaypoint = null;
        FileUtils.writeSharedPreference(MapOverApplication.getAppContext(), "target_latlng", "null");
    }

    public static void setTargetWaypoint(Waypoint waypoint) {
        // The field keeps the waypoint as given for this session. The preferences hold values
        // rounded by MapUtils.roundDecimalDegree and printed with six decimals, so a target
        // reloaded later has those stored values.
        targetWaypoint = waypoint;

        if (waypoint == null) {
            FileUtils.writeSharedPreference(MapOverApplication.getAppContext(), "target_latlng", "null");
        } else {
            // save lat lon values
            String latLngString = String.format(Locale.ROOT, "%f,%f",
                    MapUtils.roundDecimalDegree(waypoint.getLatitude()), MapUtils.roundDecimalDegree(waypoint.getLongitude()));
            FileUtils.writeSharedPreference(MapOverApplication.getAppContext(), "target_latlng", latLngString);

            FileUtils.writeSharedPreference(MapOverApplication.getAppContext(), "target_name", waypoint.getName());
            FileUtils.writeSharedPreference(MapOverApplication.getAppContext(), "target_desc", waypoint.getDesc());
        }
    }

    /**
     * Only asks the question; the callback receives the answer and decides what happens next.
     */
    public static void confirmTargetWaypoint(Context context, Waypoint waypoint, final UI.AlertDialogCallback<Boolean> callback) {
        UI.displayYesNoDialog(context, "Set Target",
                String.format("Set waypoint \"%s\" as navigation target?", waypoint.getNameDesc()), callback);
    }

    /**
     * The whole string must be one or more ASCII letters or digits, so an empty name, or one with
     * spaces or punctuation, fails.
     */
    private static boolean isValidGeoCode(String geoCode) {
        Pattern p = Pattern.compile("[A-Za-z0-9]+");
        Matcher m = p.matcher(geoCode);

        return m.matches();
    }

    public static void linkToGeocacheApp(Context context, Waypoint waypoint) {
        // open the geocache page if the waypoint name is a geocache code

        String geoCode = waypoint.getName();

        // Only names that pass the code check are appended to the coord.info URL and opened in a
        // browser.
        if (isValidGeoCode(geoCode)) {
            Uri uriUrl = Uri.parse("https://coord.info/" + geoCode);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            context.startActivity(launchBrowser);
        } else {
            UI.displayToast("Waypoint name is not a Geocache code");
        }
    }


    public static void updateTarget(Waypoint origWaypoint, Waypoint newWaypoint) {
        // Does nothing when there is no target.
        Waypoint targetWaypoint = getTargetWaypoint();

        if (targetWaypoint == null) {
            return;
        }

        // The target is matched by coordinates rather than by name, so renaming a waypoint still
        // carries the target over, while moving it replaces the target with the new position.
        // equalLatLng also matches a target read back from its rounded stored values.
        if (equalLatLng(targetWaypoint.getLatLng(), origWaypoint.getLatLng())) {
            setTargetWaypoint(newWaypoint);
        }

    }

    /**
     * Collects every problem into one message and returns an empty string when the input is valid;
     * the caller tests for "". Signs come from the N/S and E/W buttons, so negative magnitudes are
     * rejected. For example, a blank longitude minutes field adds the blank message and then the
     * numeric message, because parseDouble("") throws.
     */
    private static String isValidWaypoint(String name, String latDegStr, String latMinStr,
                                          String lonDegStr, String lonMinStr) {
        StringBuilder sbError = new StringBuilder();

        if (name == null || name.trim().length() == 0) {
            sbError.append("Name can't be blank. ");
        }

        if (latDegStr.trim().length() == 0 || lonDegStr.trim().length() == 0 ||
                latMinStr.trim().length() == 0 || lonMinStr.trim().length() == 0) {
            sbError.append("Latitude and longitude values can't be blank.  ");
        }

        // All four values are parsed before any range check, so one unparsable field suppresses
        // every range message.
        try {
            double latDeg = Double.parseDouble(latDegStr);
            double latMin = Double.parseDouble(latMinStr);
            double lonDeg = Double.parseDouble(lonDegStr);
            double lonMin = Double.parseDouble(lonMinStr);

            if (latDeg < 0 || latDeg > 90) {
                sbError.append("Latitude degrees must be between 0 and 90. ");
            }

            // 60 itself passes, so 10° 60' is accepted and converts to 11°.
            if (latMin < 0 || latMin > 60) {
                sbError.append("Latitude minutes must be between 0 and 60. ");
            }

            if (lonDeg < 0 || lonDeg > 180) {
                sbError.append("Longitude degrees must be between 0 and 180. ");
            }

            if (lonMin < 0 || lonMin > 60) {
                sbError.append("Longitude minutes must be between 0 and 60. ");
            }

        } catch (NumberFormatException ne) {
            sbError.append("Latitude and longitude values must be numeric. ");
        }

        return sbError.toString();
    }

    /**
     * Turns degrees plus decimal minutes into signed decimal degrees, and the ±1 multiplier
     * applies to the whole sum. For example, S, 33 and 52.500 give -(33 + 0.875) = -33.875. It
     * parses the fields again, so it is only reached after isValidWaypoint reported no error.
     */
    private static LatLng DecMinToLatLng(int latDegMultiplier, EditText txtLatitudeDeg, EditText txtLatitudeMin,
                                         int lonDegMultiplier, EditText txtLongitudeDeg, EditText txtLongitudeMin) {

        double lat = latDegMultiplier * (Double.parseDouble(txtLatitudeDeg.getText().toString())
                + Double.parseDouble(txtLatitudeMin.getText().toString()) / 60);

        double lon = lonDegMultiplier * (Double.parseDouble(txtLongitudeDeg.getText().toString())
                + Double.parseDouble(txtLongitudeMin.getText().toString()) / 60);

        return new LatLng(lat, lon);
    }

    /**
     * Fills the fields from origWaypoint when one is given. The callback fires only after a valid
     * OK, and the dialog stays open on errors.
     */
    public static void editWaypointDialog(final Context context, String title, final Waypoint origWaypoint, final OnEditWaypointDialogCallback callback) {

        LayoutInflater li = LayoutInflater.from(context);
        View dialogAddWaypoint = li.inflate(R.layout.dialog_map_add_waypoint, null);
        final TextView lblTitle = dialogAddWaypoint.findViewById(R.id.lblTitle);
        final EditText txtWaypointName = dialogAddWaypoint.findViewById(R.id.edtWaypointName);
        final EditText txtWaypointDesc = dialogAddWaypoint.findViewById(R.id.edtWaypointDesc);
        final EditText txtLatitudeDeg = dialogAddWaypoint.findViewById(R.id.txtLatitudeDeg);
        final EditText txtLatitudeMin = dialogAddWaypoint.findViewById(R.id.txtLatitudeMin);
        final EditText txtLongitudeDeg = dialogAddWaypoint.findViewById(R.id.txtLongitudeDeg);
        final EditText txtLongitudeMin = dialogAddWaypoint.findViewById(R.id.txtLongitudeMin);
        final Button btnLatitudeSign = dialogAddWaypoint.findViewById(R.id.btnLatitudeSign);
        final Button btnLongitudeSign = dialogAddWaypoint.findViewById(R.id.btnLongitudeSign);

        // The OK handler validates every field again, whatever these filters let through.
        txtLatitudeDeg.setFilters(new InputFilter[]{new InputFilterDegree(90)});
        txtLatitudeMin.setFilters(new InputFilter[]{new InputFilterMinute()});
        txtLongitudeDeg.setFilters(new InputFilter[]{new InputFilterDegree(180)});
        txtLongitudeMin.setFilters(new InputFilter[]{new InputFilterMinute()});

        lblTitle.setText(title);
        if (origWaypoint != null) {
            txtWaypointName.setText(origWaypoint.getName());
            txtWaypointDesc.setText(origWaypoint.getDesc());

            // The fields show magnitudes only, and the sign goes on the buttons below. A value of
            // exactly zero is shown as N or E. Locale.US writes the dot that the parser reads.
            txtLatitudeDeg.setText(String.format(Locale.US, "%.0f", Math.abs(origWaypoint.getLatitudeDegrees())));
            // Minutes are shown with three decimals, i.e. to a thousandth of a minute, the same
            // precision equalLatLng compares at.
            txtLatitudeMin.setText(String.format(Locale.US, "%.3f", Math.abs(origWaypoint.getLatitudeMinutes())));
            txtLongitudeDeg.setText(String.format(Locale.US, "%.0f", Math.abs(origWaypoint.getLongitudeDegrees())));
            txtLongitudeMin.setText(String.format(Locale.US, "%.3f", Math.abs(origWaypoint.getLongitudeMinutes())));

            if (origWaypoint.getLatitude() >= 0) {
                btnLatitudeSign.setText("N");
            } else {
                btnLatitudeSign.setText("S");
            }

            if (origWaypoint.getLongitude() >= 0) {
                btnLongitudeSign.setText("E");
            } else {
                btnLongitudeSign.setText("W");
            }
        }

        btnLatitudeSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button) view;
                // Any text other than "N" becomes "N", so the toggle settles into the N/S pair
                // from any starting text.
                if (btn.getText().equals("N")) {
                    btn.setText("S");
                } else {
                    btn.setText("N");
                }
            }
        });

        btnLongitudeSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button) view;
                // This toggle tests for "W", so any text other than "W" becomes "W".
                if (btn.getText().equals("W")) {
                    btn.setText("E");
                } else {
                    btn.setText("W");
                }
            }
        });

        // auto show keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(txtWaypointName, InputMethodManager.SHOW_IMPLICIT);
        }

        // The positive button gets no listener here; it is replaced after show, so that a failed
        // validation can keep the dialog open.
        final AlertDialog editDialog = new AlertDialog.Builder(context)
                .setView(dialogAddWaypoint)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // setCancelable(false) only blocks the back key and outside taps; Cancel
                        // still closes the dialog here.
                        dialogInterface.cancel();
                    }
                }).create();

        if (editDialog.getWindow() != null) {
            editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // getButton returns the button only after the dialog is shown, so the listener below must
        // be attached after this call.
        editDialog.show();

        // overriding positive button here allows us to not close the dialog when validation
        // fails, but still allows us to use the builder pattern to create the dialog
        editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String name = txtWaypointName.getText().toString();
                    String desc = txtWaypointDesc.getText().toString();
                    String latDegStr = txtLatitudeDeg.getText().toString();
                    String latMinStr = txtLatitudeMin.getText().toString();
                    String lonDegStr = txtLongitudeDeg.getText().toString();
                    String lonMinStr = txtLongitudeMin.getText().toString();

                    String error = isValidWaypoint(name, latDegStr, latMinStr, lonDegStr, lonMinStr);

                    if (error.equals("")) {
                        // save waypoint and complete
                        int latDegMultiplier = (btnLatitudeSign.getText().equals("N")) ? 1 : -1;
                        int lonDegMultiplier = (btnLongitudeSign.getText().equals("E")) ? 1 : -1;

                        LatLng latLng = DecMinToLatLng(latDegMultiplier, txtLatitudeDeg, txtLatitudeMin,
                                lonDegMultiplier, txtLongitudeDeg, txtLongitudeMin);
                        // Rounds again, so the new waypoint carries the same precision as a stored
                        // target.
                        Waypoint newWaypoint = new Waypoint(name, desc, MapUtils.roundDecimalDegree(latLng.latitude), MapUtils.roundDecimalDegree(latLng.longitude));

                        // Runs before the toast and dismiss. If the callback throws, the catch
                        // below shows the message and the dialog stays open.
                        callback.onDialogCallback(origWaypoint, newWaypoint);

                        UI.displayToast("Updated waypoint");

                        editDialog.dismiss();
                    } else {
                        UI.displayMessage(context, "Waypoint Error", error);
                    }
                } catch (Exception e) {
                    UI.displayToast("Error saving waypoint: ".concat(e.getMessage()));
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getMarkerNameDesc(Marker marker) {
        // The title is followed directly by the snippet with no separator, and surrounding
        // whitespace is trimmed.
        return marker.getTitle().concat(marker.getSnippet()).trim();
    }

    /**
     * Compares positions rounded to a thousandth of a minute (1/60000 degree), so values that
     * differ only by rounding match. For example, 47.12345 × 60000 = 2827407 and 47.123452 × 60000
     * = 2827407.12 both round to 2827407. A null on either side returns false.
     */
    public static boolean equalLatLng(LatLng l1, LatLng l2) {
        if (l1 == null || l2 == null) {
            return false;
        }

        return Math.round(l1.latitude * 60000) == Math.round(l2.latitude * 60000) &&
                Math.round(l1.longitude * 60000) == Math.round(l2.longitude * 60000);
    }

}
