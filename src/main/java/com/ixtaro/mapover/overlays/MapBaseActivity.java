/*
 * Shows a Google Map inside the navigation drawer and draws KML/KMZ ground overlays and waypoint
 * markers on it, with map type, style and target-waypoint handling. onCreate builds and connects a
 * Play services client. onConnected checks location permission, starts fused location updates and
 * asks the fragment for the map. onMapReady then applies the type and style, wires the info-window
 * listeners, and positions the camera, loads overlays and starts the background waypoint load as
 * the enable flags say. Those flags are read only in onMapReady, so callers must set them before
 * the map is ready. The markers and groundOverlays lists record what is drawn, and every add or
 * remove keeps them in step with the map.
 */
package com.ixtaro.mapover.overlays;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.misc.WebViewActivity;
import com.ixtaro.mapover.model.Overlay;
import com.ixtaro.mapover.model.OverlayFile;
import com.ixtaro.mapover.model.Waypoint;
import com.ixtaro.mapover.model.WaypointFile;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.ImageUtils;
import com.ixtaro.mapover.utils.KmzUtils;
import com.ixtaro.mapover.utils.MapUtils;
import com.ixtaro.mapover.utils.NavDrawerBaseActivity;
import com.ixtaro.mapover.utils.UI;
import com.ixtaro.mapover.utils.WaypointUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own map-ready, connection and location callback, but the listener registered
 * for fused updates is a WeakLocationListener built around this activity rather than the activity
 * itself.
 */
public class MapBaseActivity extends NavDrawerBaseActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back, so a recreated activity
	 * can restore the view and the last fix.
	 */
	private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";

	// Used in checking for runtime permissions.
	private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	
	/**
	 * Built from getClass, so when a subclass runs this code its log lines carry the subclass
	 * name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	private Context mContext;
	/**
	 * Kept in a field so onMapReady can apply it. getPreferences overwrites it from the "map_type"
	 * preference on every resume.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL; // satellite, roadmap, terrain
	private GoogleMap mMap;
	private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
	/**
	 * Last known device fix, taken from saved state, getLastLocation or onLocationChanged. It is
	 * null when unknown and cleared when permission is denied. Null leaves the distance text empty
	 * and moves positionCamera on to its next fallback.
	 */
	private Location mCurrentLocation;
	/**
	 * Camera to restore. It is set from saved state, captured from the map before each menu
	 * action, or loaded from the "last_camera_position" preference in positionCamera.
	 */
	private CameraPosition mCameraPosition;
	private WeakLocationListener weakLocationListener;

	private boolean isProUser = false;
	private boolean useMetricUnits = false;
	/**
	 * Set true only by a granted permission check or result. onRequestPermissionsResult resets it
	 * to false before reading the grant.
	 */
	private boolean mLocationPermissionGranted;
	/**
	 * Each marker added through loadMarker or the waypoint task is added here. The edit and delete
	 * paths remove a marker from both this list and the map, so setMarkerIcon and reloads see
	 * exactly what is drawn.
	 */
	private final List<Marker> markers = new ArrayList<>();
	/**
	 * Overlays currently on the map. loadGroundOverlays removes and clears them before adding new
	 * ones, and setGroundOverlaysTransparency walks them.
	 */
	private final List<GroundOverlay> groundOverlays = new ArrayList<>();

	// Default configuration settings.
	private boolean forceVisible = false;
	/**
	 * Feature switches read only in onMapReady, so a subclass must set them through the setters
	 * before the map becomes ready.
	 */
	private boolean enableMyLocation = false;
	private boolean enableZoom = false;
	private boolean enableGroundOverlays = false;
	private boolean enableCamera = false;
	private boolean enableCompass = false;
	private boolean enableWaypoints = false;
	/**
	 * Empty means every enabled overlay is loaded. A file name limits loading to that one file and
	 * skips the kml directory cleanup.
	 */
	private String singleOverlayName = "";

	/**
	 * Applied to each overlay when it is created. setGroundOverlaysTransparency changes existing
	 * overlays without updating this field.
	 */
	private float transparency;
	/**
	 * Refreshed by getPreferences and passed to scaleImageToMegapixelLimit as the size cap for
	 * overlay bitmaps.
	 */
	private int prefMaxOverlayImageSize;

	/**
	 * Zoom level used by every camera move that centres on a single point.
	 */
	private static final int DEFAULT_ZOOM = 15;
	// Camera position used when the device location is not known.
	private final LatLng mDefaultLocation = new LatLng(-33.8523341, 151.2106085);
	/**
	 * Updates are requested every 10,000 ms, but they are accepted as often as every 5,000 ms.
	 */
	private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 5;
	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 10;

	/**
	 * Holds a string resource id, not an index. The index into mStyleIds is what gets persisted as
	 * "map_style".
	 */
	private int mSelectedStyleId = R.string.map_style_label_default;
	/**
	 * This order sets both the dialog order and the meaning of the saved index. For example, a
	 * saved 2 selects the night style. Reordering would change what existing saved preferences
	 * select.
	 */
	private final int[] mStyleIds = { R.string.map_style_label_default,
									  R.string.map_style_label_retro,
    								  R.string.map_style_label_night,
    								  R.string.map_style_label_grayscale,
    								  R.string.map_style_label_no_pois_no_transit};
	/**
	 * Built once in onCreate and reused by showStylesDialog, which the style menu item calls.
	 */
	private AlertDialog styleDialog;

	/**
	 * Restores the saved camera and location first, so positionCamera can use them later. It then
	 * reads pro status and units, builds the style dialog, and creates and connects the client. A
	 * successful connect leads to onConnected, which requests the map.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		if (savedInstanceState != null) {
			mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
			mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
		}

		isProUser = FileUtils.isProUser();
		String units = FileUtils.readSharedPreference(this, "pref_units", "I");
		// Only the exact value "M" selects metric. The default "I" and any other value give
		// imperial distances.
		useMetricUnits = units.equals("M");

		createStylesDialog();
		buildGoogleApiClient();
		// The connect is asynchronous. Success arrives in onConnected and failure in
		// onConnectionFailed.
		mGoogleApiClient.connect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map_base, menu);
		return true;
	}

	/**
	 * Captures the current camera before handling the item, so mCameraPosition reflects the view
	 * the user was looking at. The method returns true for every item, including unknown ones.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mMap != null)
			mCameraPosition = mMap.getCameraPosition();
		switch (item.getItemId()) {
		case R.id.menu_roadmap:
			// Each type choice is applied and then persisted. If the map is not ready, setMapType
			// leaves mapType unchanged, so saveMapType writes the previous value again.
			setMapType(GoogleMap.MAP_TYPE_NORMAL);
			saveMapType();
			break;
		case R.id.menu_terrain:
			setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			saveMapType();
			break;
		case R.id.menu_satellite:
			setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			saveMapType();
			break;
		case R.id.menu_hybrid:
			setMapType(GoogleMap.MAP_TYPE_HYBRID);
			saveMapType();
			break;
		case R.id.menu_map_style_choose:
			showStylesDialog();
			break;
		case R.id.menu_clear_target:
			clearTarget();
			break;
		case R.id.menu_go_to_target:
			goToTarget();
			break;
		case R.id.menu_help:
			// Help opens WebViewActivity with no extras.
			Intent intent = new Intent(this, WebViewActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Animates to the stored target at zoom 15, or shows a toast if no target is set.
	 */
	private void goToTarget() {
		Waypoint target = WaypointUtils.getTargetWaypoint();
		if (target != null) {
			mMap.animateCamera(
					CameraUpdateFactory.newLatLngZoom(
							new LatLng(target.getLatitude(), target.getLongitude()),
							DEFAULT_ZOOM));
		} else {
			UI.displayToast("Target not set");
		}
	}

	/**
	 * On confirmation, setMarkerIcon(null) runs before clearTarget. setMarkerIcon reads the
	 * still-set target to restore that marker's file colour. Clearing first would leave the old
	 * marker violet.
	 */
	private void clearTarget() {
		if (WaypointUtils.getTargetWaypoint() != null) {
			UI.displayYesNoDialog(this,
					"Clear Target", "Clear current target waypoint?",
					new UI.AlertDialogCallback<Boolean>() {
				@Override
				public void alertDialogCallback(Boolean confirmed) {
					if (confirmed) {
						setMarkerIcon(null);
						WaypointUtils.clearTarget();
						UI.displayToast("Target cleared");
					}
				}
			});
		} else {
			UI.displayToast("Target not set");
		}
	}

	/**
	 * The field changes only when a map exists, so a later onMapReady applies the last type that
	 * succeeded.
	 */
	private void setMapType(int type) {
		if (mMap != null) {
			this.mapType = type;
			mMap.setMapType(mapType);
		} else {
			UI.displayToast("Map not ready");
		}
	}

	/**
	 * The labels are built in mStyleIds order, so the click position `which` indexes both the
	 * label list and mStyleIds.
	 */
	private void createStylesDialog() {
		// Create a list of Map Styles that the user can choose from.
		final List<String> styleNames = new ArrayList<>();
		for (int styleId : mStyleIds) {
			styleNames.add(getString(styleId));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.map_style_choose));
		builder.setItems(
				styleNames.toArray(new CharSequence[styleNames.size()]),
				(dialog, which) -> {
					// Save the selected style and apply it to the map.
					mSelectedStyleId = mStyleIds[which];
					UI.displayToast(getString(R.string.map_style_set_to, getString(mSelectedStyleId)));
					// Applies the style now if the map exists. saveStylePreference stores the
					// index `which`, not the resource id.
					setSelectedStyle();
					saveStylePreference(which);
					styleDialog.dismiss();
					// Custom styles change only the normal road map, so a non-default style
					// combined with another map type gets a long warning.
					if (mSelectedStyleId != R.string.map_style_label_default
							&& mapType != GoogleMap.MAP_TYPE_NORMAL) {
						UI.displayToast(getString(R.string.map_style_warning), Toast.LENGTH_LONG);
					}
				});
		styleDialog = builder.create();
	}

	private void showStylesDialog() {
		styleDialog.show();
	}

	/**
	 * Maps the selected resource id to style options. An unknown id returns without touching the
	 * map.
	 */
	private void setSelectedStyle() {
		// Load the selected style for the Google Map, if any.
		MapStyleOptions style;
		switch (mSelectedStyleId) {
			case R.string.map_style_label_retro:
				// Sets the retro style via raw resource JSON.
				style = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_retro);
				break;
			case R.string.map_style_label_night:
				// Sets the night style via raw resource JSON.
				style = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night);
				break;
			case R.string.map_style_label_grayscale:
				// Sets the grayscale style via raw resource JSON.
				style = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_grayscale);
				break;
			case R.string.map_style_label_no_pois_no_transit:
				// Sets the no POIs or transit style via JSON string.
				String jsonString = "[  {    \"featureType\":\"poi.business\",    \"elementType\":\"all\",    \"stylers\":[      "
						+ "{        \"visibility\":\"off\"      }    ]  },  {    \"featureType\":\"transit\",    \"elementType"
						+ "\":\"all\",    \"stylers\":[      {        \"visibility\":\"off\"      }    ]  }]";
				style = new MapStyleOptions(jsonString);
				break;
			case R.string.map_style_label_default:
                // A null style clears any custom style that was applied earlier.
                style = null;
				break;
            default:
            	return;
		}
		// Called from onMapReady and from the style dialog. A style chosen before the map is ready
		// is saved and applied by onMapReady.
		if (mMap != null) {
			mMap.setMapStyle(style);
		}
	}

    private void saveStylePreference(int styleIndex) {
	    FileUtils.writeSharedPreference(this, "map_style", styleIndex);
    }

	/**
	 * The location lookup runs before the map is requested, so mCurrentLocation can already be set
	 * when positionCamera runs. The map is requested only here, so onMapReady never runs before
	 * the client connects.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Connected to play services. Now request the GoogleMap.
		getDeviceLocation();
        // The subclass layout must contain a SupportMapFragment with id map, or the getMapAsync
        // call fails.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
	}
	
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		// The failure is only logged. This path does not request the map, so onMapReady is not
		// reached.
		Log.d(LOG_TAG, "Play services connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(LOG_TAG, "Play services connection suspended");
	}

	@Override
	public void onLocationChanged(Location location) {
		// The new fix is picked up the next time an info window is built or the camera falls back
		// to the device location.
		mCurrentLocation = location;
	}

	/**
	 * The order matters here. Type and style go first, then listeners, then camera, overlays and
	 * waypoints, each gated by its enable flag. The zoom and compass settings are applied last.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;

		// Apply the selected style if one is found.
		mMap.setMapType(mapType);
		setSelectedStyle();

		// updateLocationUI turns the my-location layer on or off based on the permission flag.
		if (enableMyLocation) updateLocationUI();

		// Allow users to see info windows with waypoint name and description.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			// Because getInfoWindow returns null, the map keeps its default window frame and fills
			// it with this custom title and snippet view.
			@Override
			public View getInfoContents(Marker marker) {
                return buildInfoContentsView(marker);
			}
			
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
		});

		// Set waypoint as target when user taps the info window.
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				confirmTargetWaypoint(marker);
			}
		});

		// Handle long clicks on info window to display additional options.
		mMap.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
			@Override
			public void onInfoWindowLongClick(Marker marker) {
				popupInfoWindowDialog(marker);
			}
		});

		if (enableCamera) {
			positionCamera();
		}

		if (enableGroundOverlays) {
			loadGroundOverlays();
		}

		if (enableWaypoints) {
			// Add custom waypoints on long press and load the waypoint markers.
			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng point) { addWaypoint(point);	}
			});
			// Waypoint files are read off the main thread, and the markers are added in
			// onPostExecute.
			new loadWaypointsTask().execute();
		}
		
		UiSettings settings = mMap.getUiSettings();
		settings.setZoomControlsEnabled(enableZoom);
		settings.setCompassEnabled(enableCompass);

		// Support for Accessibility
		map.setContentDescription("Google Map with ground overlay.");
	}
	
	// Get the distance between the selected marker and the target waypoint.
	private String getDistanceBetween(Marker markerA) {
		Waypoint target = WaypointUtils.getTargetWaypoint();
		String distanceTo = "";
		if (target != null) {
			Location locA = new Location("gps");
			locA.setLatitude(markerA.getPosition().latitude);
			locA.setLongitude(markerA.getPosition().longitude);
			Location locB = new Location("gps");
			locB.setLatitude(target.getLatitude());
			locB.setLongitude(target.getLongitude());
			float distance = locA.distanceTo(locB);
			distanceTo = String.format(" [%s to Target]", MapUtils.distanceToString(distance, useMetricUnits));
		}
		return distanceTo;
	}
	
	// Get the distance between the selected maker and the current location of the device.
	private String getDistanceFromCurrentLocation(Marker markerA) {
		String distance = "";
		if (mCurrentLocation != null) {
			Location markerLoc = new Location("gps");
			markerLoc.setLatitude(markerA.getPosition().latitude);
			markerLoc.setLongitude(markerA.getPosition().longitude);
			Location currentLoc = new Location("gps");
			currentLoc.setLatitude(mCurrentLocation.getLatitude());
			currentLoc.setLongitude(mCurrentLocation.getLongitude());
			float distanceFrom = markerLoc.distanceTo(currentLoc);
			distance = String.format(" [%s from Current Location]",
                    MapUtils.distanceToString(distanceFrom, useMetricUnits));
		}
		return distance;
	}
	
	/**
	 * The info window text is the snippet followed by the target distance and the current-location
	 * distance. Either distance part drops out when its source is missing.
	 */
	private View buildInfoContentsView(Marker marker) {
        // For Google Map info windows, build a vertical layout that contains the
        // title in bold at the top, and add the desc, if any, below that.
		LinearLayout infoView = new LinearLayout(mContext);
		infoView.setOrientation(LinearLayout.VERTICAL);
		
		TextView title = new TextView(mContext);
		title.setTextColor(Color.BLACK);
		title.setGravity(Gravity.CENTER);
		title.setTypeface(null, Typeface.BOLD);
		title.setText(marker.getTitle());
		
		String desc = marker.getSnippet().concat(getDistanceBetween(marker)).concat(getDistanceFromCurrentLocation(marker));
		TextView snippet = new TextView(mContext);
		snippet.setTextColor(Color.GRAY);
		snippet.setGravity(Gravity.CENTER);
		snippet.setText(desc);
		
		infoView.addView(title);
		infoView.addView(snippet);
		
		return infoView;
	}
	
	/**
	 * One-shot requests stored in preferences take priority, in this order: overlay bounds,
	 * target, then a specific waypoint. Each request is cleared after use, so the next open falls
	 * through to the saved camera, the instance-state camera, the device location and finally the
	 * default location.
	 */
	private void positionCamera() {
		String lastPosition = FileUtils.readSharedPreference(this, "last_camera_position", "");
		String boundsLastPosition = FileUtils.readSharedPreference(this, "position_view_bounds", "");
		if (!boundsLastPosition.equals("")) {
			LatLngBounds bounds = MapUtils.stringToLatLngBounds(boundsLastPosition);
			// Move the view to the bounds of the ground overlay.
			int overlayPadding = 25;
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, overlayPadding));
			FileUtils.writeSharedPreference(this, "position_view_bounds", "");
		} else {
			String target = FileUtils.readSharedPreference(this, "position_target", "");
			if (!target.equals("")) {
				// If go to target is selected, move camera to the target location.
				LatLng position = WaypointUtils.getTargetWaypoint().getLatLng();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM));
				FileUtils.writeSharedPreference(this, "position_target", "");
			} else {
				String lastWaypoint = FileUtils.readSharedPreference(this, "position_waypoint", "");
				if (!lastWaypoint.equals("")) {
					// If a waypoint position was requested, move camera to that waypoint.
					LatLng position = MapUtils.stringToLatLng(lastWaypoint);
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM));
					FileUtils.writeSharedPreference(this, "position_waypoint", "");
				} else {
					// Restore the last saved camera position, the saved instance camera position,
					// or move the camera to the device location.
					if (!lastPosition.equals("")) {
						mCameraPosition = MapUtils.stringToCameraPosition(lastPosition);
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
					} else if (mCameraPosition != null) {
						// Move camera to the last observed camera position.
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
					} else if (mCurrentLocation != null) {
						// If no initial camera position has been established, set the view to
						// the current location of the device.
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(mCurrentLocation.getLatitude(),
										mCurrentLocation.getLongitude()),
								DEFAULT_ZOOM));
					} else {
						// Device location failed, use defaults.
						Log.d(LOG_TAG, "Current location is null. Using defaults.");
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
						// Without a known location, the my-location button is hidden.
						mMap.getUiSettings().setMyLocationButtonEnabled(false);
					}
				}
			}
		}
	}
	
	/**
	 * Coordinates are rounded before the dialog opens. Name and description start empty. The file
	 * is written and the marker added only when the edit dialog calls back.
	 */
	private void addWaypoint(LatLng point) {
		// New waypoints are added to the My Waypoints file.
		final WaypointFile waypointFile = new WaypointFile(WaypointFile.getMyWaypointsFile());
		final LatLng latLng = new LatLng(
				MapUtils.roundDecimalDegree(point.latitude),
				MapUtils.roundDecimalDegree(point.longitude));
		final Waypoint waypoint = new Waypoint("", "", latLng);
		try {
			// If not pro user, prompt for upgrade if user attempts to add more than 3 waypoints.
			if (!isProUser && waypointFile.count() >= 3) {
				UI.displayMessageWithUpgrade(this, "Waypoint Limit",
						String.format(
								Locale.getDefault(),
								"MapOver Free only supports %d custom waypoints. Upgrade to MapOver Pro for unlimited custom waypoints.",
								3));
			} else {
				if (!waypointFile.isEnabled()) {
					// Enable the waypoint file when first waypoint is added.
					waypointFile.setEnabled(true);
					// The reload adds every waypoint again, so the markers already shown go first.
					for (Marker marker : markers) {
						marker.remove();
					}
					markers.clear();
					new loadWaypointsTask().execute();
					UI.displayToast("My Waypoint File has been enabled.");
				}
				// The dialog callback adds a marker only to the map. Markers of an enabled file's
				// reload come from loadWaypointsTask.
				WaypointUtils.editWaypointDialog(this, "Add Waypoint", waypoint,
						new WaypointUtils.OnEditWaypointDialogCallback() {
							@Override
							public void onDialogCallback(Waypoint oldWaypoint, Waypoint newWaypoint) {
								try {
									waypointFile.addWaypoint(newWaypoint);
									// Blue matches the colour getWaypointIcon gives to My
									// Waypoints markers.
									BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(
									        BitmapDescriptorFactory.HUE_BLUE);
									Marker marker = loadMarker(newWaypoint, icon, waypointFile);
									marker.showInfoWindow();
								} catch (Exception e) {
									UI.displayToast("Error adding waypoint");
								}
							}
						});
			}
		} catch (Exception e) {
			UI.displayToast("Error adding waypoint");
		}
	}
	
	/**
	 * The marker tag holds the file name that loadMarker or the task stored, so the tag reopens
	 * the file that owns this waypoint.
	 */
	private void editWaypoint(final Marker marker) {
        final Waypoint waypoint = WaypointFile.markerToWaypoint(marker);
		final WaypointFile waypointFile = new WaypointFile(new File(FileUtils.getWaypointFileDirectory(), (String) marker.getTag()));
		
		WaypointUtils.editWaypointDialog(this, "Edit Waypoint", waypoint,
				new WaypointUtils.OnEditWaypointDialogCallback() {
					@Override
					public void onDialogCallback(Waypoint oldWaypoint, Waypoint newWaypoint) {
						try {
								// getWaypointIcon below reads the target after this call, so the
								// new marker's colour reflects the target state after the edit.
								WaypointUtils.updateTarget(waypoint, newWaypoint);
	            				waypointFile.editWaypoint(waypoint, newWaypoint);
	            				// Remove the old marker and create a new one for the edited waypoint.
	            				markers.remove(marker);
	            				marker.remove();
	                			BitmapDescriptor waypointIcon = getWaypointIcon(waypointFile, newWaypoint,
				                        WaypointUtils.getTargetWaypoint());
	                			Marker newMarker = loadMarker(newWaypoint, waypointIcon, waypointFile);
	                			newMarker.showInfoWindow();
						} catch (Exception e) {
							UI.displayToast("Error saving waypoint");
						}
					}
            	});
    }
	
	/**
	 * Asks for confirmation. On yes, it reopens the owning file from the marker tag, deletes the
	 * waypoint rebuilt from the marker, and removes the marker from the list and the map.
	 */
	private void deleteWaypoint(final Marker marker) {
        UI.displayYesNoDialog(
                mContext, "Delete Waypoint",
                String.format("Ok to delete waypoint \"%s\"?",
                        WaypointUtils.getMarkerNameDesc(marker)),
                new UI.AlertDialogCallback<Boolean>() {
					@Override
					public void alertDialogCallback(Boolean answer) {
						if (answer) {
							try {
					            File file = new File(FileUtils.getWaypointFileDirectory(), (String) marker.getTag());
					            WaypointFile waypointFile = new WaypointFile(file);
				                Waypoint waypoint = WaypointFile.markerToWaypoint(marker);
				                waypointFile.deleteWaypoint(waypoint);

				                // Remove the marker from the map and markers list.
				                markers.remove(marker);
				                marker.remove();
				                UI.displayToast("Waypoint deleted");
				            } catch (Exception e) {
				                UI.displayErrorMessage(mContext, "Error deleting waypoint", e);
				            }
						}
					}
				}
        );
    }
	
	// Send waypoint to mapping app to show location. 
	private void viewOnMappingApp(Waypoint waypoint) {
		// Show the location in the default Maps app.
		Uri geoPosition = Uri.parse(
				String.format(Locale.US, "geo:%.4f,%.4f",
						waypoint.getLatitude(), waypoint.getLongitude()));
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoPosition);
		mapIntent.setPackage("com.google.android.apps.maps");
	    if (mapIntent.resolveActivity(getPackageManager()) != null) {
	    	startActivity(mapIntent);
	    } else {
	    	UI.displayMessage(this, "View Location", "Can't view, mapping application not found");
	    }
	}
	
	// Send waypoint to mapping app to navigate to location. 
	private void navigateWithMappingApp(Waypoint waypoint) {
		// Navigate to the location in default Maps app.
		Uri geoPosition = Uri.parse(
				String.format(Locale.US, "google.navigation:q=%.4f,%.4f",
	            waypoint.getLatitude(), waypoint.getLongitude()));
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoPosition);
		mapIntent.setPackage("com.google.android.apps.maps");
	    if (mapIntent.resolveActivity(getPackageManager()) != null) {
	    	startActivity(mapIntent);
	    } else {
	    	UI.displayMessage(this, "Navigate to Location", "Can't navigate, mapping application not found");
	    }
	}
	
	/**
	 * The item positions must match the switch cases below. Inserting or reordering an item
	 * requires renumbering the cases.
	 */
	private void popupInfoWindowDialog(final Marker marker) {
        // User can dismiss dialog via click or long tap anywhere other than on the dialog items.
        final String[] items = new String[] {
        		"Set as target",
	            "Edit",
                "Delete",
	            "Send to Geocaching App",
        		"Send to Mapping App",
	            "Send to Navigation App"
	    };
		// Convert the marker to a waypoint. This waypoint will be used for all menu options.
		final Waypoint waypoint = WaypointFile.markerToWaypoint(marker);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(waypoint.getNameDesc());
        builder.setNegativeButton("Cancel", null);
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0: 	// Set as target
                    // Recolours before storing the new target, so setMarkerIcon still sees the old
                    // target and resets it.
                    setMarkerIcon(waypoint);
                    WaypointUtils.setTargetWaypoint(waypoint);
                    UI.displayToast("Target set");
                    break;
                case 1: 	// Edit waypoint.
                    editWaypoint(marker);
                    break;
                case 2: 	// Delete waypoint.
                    deleteWaypoint(marker);
                    break;
                case 3:     // Send to geocaching app
                	WaypointUtils.linkToGeocacheApp(mContext, waypoint);
                    break;
                case 4: 	// Send to mapping app.
                    viewOnMappingApp(waypoint);
                    break;
                case 5: 	// Send to navigation app.
                    navigateWithMappingApp(waypoint);
                    break;
            }
        });
        builder.show();
	}

	/**
	 * Rebuilds all overlays each call, so it can be called again after the enabled set changes.
	 * Each failing file shows an error and the loop goes on to the next file.
	 */
	void loadGroundOverlays() {
		// Load the KML/KMZ list and add them to the map as ground overlays.
		// Show a warning if no ground overlays are loaded.
		// Remove existing ground overlays in case any have been enabled.
		for (GroundOverlay groundOverlay : groundOverlays) {
			groundOverlay.remove();
		}
		groundOverlays.clear();
		
		List<OverlayFile> kmlList = KmzUtils.getOverlayList();
		int count = 0;
		for (OverlayFile file : kmlList) {
			// A disabled file is still drawn when forceVisible is set. singleOverlayName then
			// narrows the selection to one file name.
			if (file.isEnabled() || forceVisible) {
				if (singleOverlayName.equals("") || singleOverlayName.equals(file.getFileName())) {
					File kmlFile = KmzUtils.unzipKmzFile(file.getFileName(), null);
					try {
						final GroundOverlay groundOverlay;
						Overlay overlay = KmzUtils.loadKmlFile(kmlFile).getOverlay();
						Overlay.LatLonBox box = overlay.getBox();
						final LatLng southWest = new LatLng(box.getSouth(), box.getWest());
						final LatLng northEast = new LatLng(box.getNorth(), box.getEast());
						LatLngBounds bounds = new LatLngBounds(southWest, northEast);
						// The image is read from the kml folder under the app files directory. It
						// is scaled to the preferred megapixel cap before being wrapped as a
						// bitmap descriptor.
						Bitmap overlayBitmap = ImageUtils.scaleImageToMegapixelLimit(
								getFilesDir() + "/kml/" + overlay.getIcon().getHref(),
								prefMaxOverlayImageSize).getBitmap();
						groundOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
								.image(BitmapDescriptorFactory.fromBitmap(overlayBitmap))
		                        .positionFromBounds(bounds)
		                        .bearing((float) -overlay.getBox().getRotation())
                                .transparency(transparency));
						Log.i(LOG_TAG,
							String.format("Loading overlay, image name: %s, width: %d, height: %d, id: %s",
								overlay.getIcon().getHref(),
								overlayBitmap.getWidth(),
								overlayBitmap.getHeight(),
								groundOverlay.getId()));
						groundOverlays.add(groundOverlay);
						count += 1;
					} catch (Exception e) {
						UI.displayErrorMessage(this, "Error loading overlay.", e);
					}
				}
				// When all overlays are being loaded, the directory is cleaned after each enabled
				// file.
				if (singleOverlayName.equals("")) {
					KmzUtils.cleanupKmlDirectory();
				}
			}
		}
		// count includes only overlays that were actually added. For example, two enabled files
		// with one failing gives count 1 and no warning.
		if (count == 0) {
			UI.displayToast("Warning: no overlays loaded");
		}
	}
	
	/**
	 * The tag set here is the file name that edit, delete and setMarkerIcon use to find the owning
	 * file or colour. The marker is recorded in markers.
	 */
	@NonNull
	private Marker loadMarker(Waypoint waypoint, BitmapDescriptor icon,
							  WaypointFile waypointFile) {
		MarkerOptions options = new MarkerOptions()
				.position(waypoint.getLatLng())
				.title(waypoint.getName())
				.snippet(waypoint.getDesc())
				.icon(icon);
		Marker marker = mMap.addMarker(options);
		// Tag the marker with the file name it belongs to. We need that when we
		// want to delete it from the file.
		marker.setTag(waypointFile.getFile().getName());
		markers.add(marker);
		return marker;
	}

	/**
	 * A target match wins over the My Waypoints file, which wins over the default icon. This is
	 * the same order getWaypointIconIndex uses in the background task.
	 */
	private BitmapDescriptor getWaypointIcon(
			WaypointFile waypointFile, Waypoint waypoint, Waypoint target) {
		BitmapDescriptor icon;
		if (target != null &&
            WaypointUtils.equalLatLng(target.getLatLng(), waypoint.getLatLng())) {
            icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
		} else if (waypointFile.getFile().getName().equals(WaypointFile.MY_WAYPOINTS_FILE.getName())) {
			// Show different icon for My Waypoint File.
            icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
		} else {
            icon = BitmapDescriptorFactory.defaultMarker();
        }
		return icon;
	}

	/**
	 * The waypoint is rebuilt from the marker's title, snippet and position. Hiding and reshowing
	 * an open info window rebuilds its contents, so the distance to the new target shows at once.
	 */
	private void confirmTargetWaypoint(final Marker marker) {
		final Waypoint waypoint = new Waypoint(marker.getTitle(), marker.getSnippet(),
				marker.getPosition().latitude, marker.getPosition().longitude);
		WaypointUtils.confirmTargetWaypoint(this, waypoint,
				new UI.AlertDialogCallback<Boolean>() {
                    @Override
                    public void alertDialogCallback(Boolean confirmed) {
                        if (confirmed) {
                            setMarkerIcon(waypoint);
                            WaypointUtils.setTargetWaypoint(waypoint);
                            UI.displayToast("Target set");
                            if (marker.isInfoWindowShown()) {
                            	marker.hideInfoWindow();
                            	marker.showInfoWindow();
                            }
                        }
                    }
		});
	}

	/**
	 * Markers are matched by position. Every marker at the old target's coordinates gets its file
	 * colour back, and every marker at the new waypoint's coordinates turns violet. A null
	 * waypoint only resets.
	 */
	private void setMarkerIcon(Waypoint waypoint) {
		// Set new marker icon for selected waypoint. Make sure to reset old selected 
		// marker back to the default, based on what file it belongs to.
		final Waypoint target = WaypointUtils.getTargetWaypoint();
		final String myWaypointsFileName = WaypointFile.MY_WAYPOINTS_FILE.getName();
		for (Marker marker : markers) {
			if (target != null) {
				if (WaypointUtils.equalLatLng(marker.getPosition(), target.getLatLng())) {
					if (marker.getTag().equals(myWaypointsFileName)) {
						marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
					} else {
						marker.setIcon(BitmapDescriptorFactory.defaultMarker());
					}
				}
			}
			if (waypoint != null) {
				if (WaypointUtils.equalLatLng(marker.getPosition(), waypoint.getLatLng())) {
			    	marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));				
				}
			}
		}
	}
	
	/**
	 * enableAutoManage ties the client to this activity's lifecycle. The location request is
	 * created here because getDeviceLocation uses it once the client connects.
	 */
	private synchronized void buildGoogleApiClient() {
		// Support for the fused location provider.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.enableAutoManage(this, this)
		.addConnectionCallbacks(this)
		.addApi(LocationServices.API)
		.build();
		createLocationRequest();
	}

	private void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Without permission, this asks for it and returns without a location.
	 * onRequestPermissionsResult then only updates the map UI. Updates start on a later call, such
	 * as in onResume, once the flag is true.
	 */
	private void getDeviceLocation() {
		/**
		 * Get the best and most recent location of the device, which may be null in rare
		 * cases when a location is not available.
		 */
		if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLocationPermissionGranted = true;
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
					PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		}
		if (mLocationPermissionGranted) {
			mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			// A new listener is created on every call. onPause removes the one stored in this
			// field.
			weakLocationListener = new WeakLocationListener(this);
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, weakLocationListener);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// The flag stays false when the request is cancelled and the arrays are empty, or when the
		// first result is not a grant.
		mLocationPermissionGranted = false;
		switch (requestCode) {
			case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mLocationPermissionGranted = true;
				}
			}
		}
		updateLocationUI();
	}

	/**
	 * This does nothing until the map exists. On denial it also drops mCurrentLocation, so
	 * distances and camera fallbacks stop using a stale fix.
	 */
	private void updateLocationUI() {
		if (mMap == null) {
			return;
		}
		if (mLocationPermissionGranted) {
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(true);
		} else {
			mMap.setMyLocationEnabled(false);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mCurrentLocation = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This restarts the updates that onPause removed. It is skipped until the client is
		// connected, which leaves the first start to onConnected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mLocationPermissionGranted) {
			getDeviceLocation(); 
		}
		// The map type and style read here are only stored in fields. They reach the map through
		// onMapReady or the menu.
		getPreferences();
	}
	
	@Override
	protected void onPause() {	
		super.onPause();
        // Removes the listener stored by the last getDeviceLocation call.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mLocationPermissionGranted) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, weakLocationListener);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is saved only once the map exists, so a recreation before that restores nothing.
		if (mMap != null) {
			outState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
			outState.putParcelable(KEY_LOCATION, mCurrentLocation);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "MapBaseActivity onDestroy");
		groundOverlays.clear();
		markers.clear();
		
		if (mMap != null) {
			mMap.clear();
			// setMyLocationEnabled requires the location permission, so it is called only while
			// the permission is still held.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(false);
			}
		}
		
		if (mGoogleApiClient != null) {
			// Callbacks are unregistered before the disconnect, so no connection callback reaches
			// the destroyed activity.
			mGoogleApiClient.unregisterConnectionCallbacks(this);
			mGoogleApiClient.unregisterConnectionFailedListener(this);
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			}
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
		
		super.onDestroy();
	}
	
	// Task to get waypoints in the background so the UI is snappy.
	private class loadWaypointsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds a failure from the background thread so onPostExecute can report it on the main
		 * thread.
		 */
		Exception ex;
		final List<WaypointMarker> waypointMarkers = new ArrayList<>();
		/**
		 * Indexed by getWaypointIconIndex: 0 is the default icon, 1 is blue for My Waypoints, and
		 * 2 is violet for the target.
		 */
		final BitmapDescriptor[] icons = new BitmapDescriptor[] {
				BitmapDescriptorFactory.defaultMarker(),
				BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE),
				BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)
				};
		
		// Class to hold marker information.
		private class WaypointMarker extends Waypoint {
		    final WaypointFile waypointFile;
		    final int iconColor;
		    
		    WaypointMarker(String name, String desc, LatLng position,
                           int iconColor, WaypointFile waypointFile) {
		    	setName(name);
		    	setDesc(desc);
                setLatLng(position);
                this.iconColor = iconColor;
		    	this.waypointFile = waypointFile;
		    }    
		}

		// Return 0 for regular marker, 1 for My Waypoint marker,
		// 2 for current target marker.
		private int getWaypointIconIndex(WaypointFile waypointFile,
                                         Waypoint waypoint, Waypoint target) {
			int index = 0;
			if (target != null &&
                    WaypointUtils.equalLatLng(target.getLatLng(), waypoint.getLatLng())) {
				index = 2;
			} else if (waypointFile.getFile().getName().equals(WaypointFile.MY_WAYPOINTS_FILE.getName())) {
				// Show different icon for My Waypoint File.
                index = 1;
			}
			return index;
		}
		
		/**
		 * The target is read once, so every waypoint in this run is compared with the same target.
		 * Disabled files are skipped, and the counts go only to the log.
		 */
		private void loadWaypointsInBackground() throws Exception {
			// Get the list of waypoint files and collect the markers of the enabled ones.
			final Waypoint target = WaypointUtils.getTargetWaypoint();
			List<WaypointFile> wpFiles = WaypointUtils.getWaypointFiles();
			int enabledWpFileCount = 0;
			int waypointCount = 0;
			for (WaypointFile wpFile : wpFiles) {
				if (wpFile.isEnabled()) {
					List<Waypoint> allWaypoints = wpFile.listWaypoints();
					waypointCount += allWaypoints.size();
					enabledWpFileCount += 1;
					for (Waypoint waypoint : allWaypoints) {
						int wpIcon = getWaypointIconIndex(wpFile, waypoint, target);
						WaypointMarker waypointMarker = new WaypointMarker(
								waypoint.getName(), waypoint.getDesc(),
                                waypoint.getLatLng(), wpIcon, wpFile);
						waypointMarkers.add(waypointMarker);
					}
				}
			}
			Log.i(LOG_TAG,
                    String.format("Waypoints total files: %d, enabled files: %d, waypoints: %d",
                    wpFiles.size(), enabledWpFileCount, waypointCount));
		}
		
		private void loadMarkerFromTask(WaypointMarker waypoint) {
			
			MarkerOptions options = new MarkerOptions()
				.position(waypoint.getLatLng())
				.title(waypoint.getName())
				.snippet(waypoint.getDesc())
				.icon(icons[waypoint.iconColor]);

			// Tagged and recorded the same way as loadMarker, so edit, delete and recolour work
			// for these markers too.
			Marker marker = mMap.addMarker(options);
			// Key the marker with the file name it belongs to. We need that when we
			// want to delete it from the file.
			marker.setTag(waypoint.waypointFile.getFile().getName());
			markers.add(marker);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadWaypointsInBackground();
			} catch (Exception e) {
				// On failure, onPostExecute adds none of the collected markers, even ones gathered
				// before the error.
				ex = e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Add waypoint markers to the map in main thread.
			if (ex == null) {
				for (WaypointMarker waypoint : waypointMarkers) {
					loadMarkerFromTask(waypoint);
				}
			} else {
				UI.displayErrorMessage(mContext, "Error getting waypoint file.", ex);
			}
		}
	}

	/**
	 * map_type is stored as a decimal string and parsed back. A style index past the end is reset
	 * to 0 and saved. For example, a saved 7 with 5 styles becomes 0, the default style.
	 */
	private void getPreferences() {
		prefMaxOverlayImageSize = ImageUtils.getImageOverlaySize(this);
		mapType = Integer.valueOf(FileUtils.readSharedPreference(this, "map_type", Integer.valueOf(GoogleMap.MAP_TYPE_NORMAL).toString()));
		int selectedStyle = FileUtils.readSharedPreference(this, "map_style", 0);
		if (selectedStyle >= mStyleIds.length) {
            saveStylePreference(0);
            selectedStyle = 0;
        }
        mSelectedStyleId = mStyleIds[selectedStyle];
	}
	
	private void saveMapType() {
		// Locale.ROOT keeps the digits parseable by Integer.valueOf in getPreferences.
		FileUtils.writeSharedPreference(this, "map_type", String.format(Locale.ROOT, "%d", mapType));
	}

	/**
	 * Writes the view that positionCamera restores when no one-shot request is pending.
	 */
	void saveLastCameraPosition() {
		if (mMap != null) {
			FileUtils.writeSharedPreference(this, "last_camera_position",
										MapUtils.cameraPositionToString(mMap.getCameraPosition()));
		}
	}

	/**
	 * Affects only overlays created afterwards by loadGroundOverlays.
	 */
	void setTransparency(float val) {
	    transparency = val;
    }

	/**
	 * Returns null until the map is ready.
	 */
	CameraPosition getCameraPosition() {
		if (mMap != null) {
            return mMap.getCameraPosition();
		}
		return null;
	}

	/**
	 * Animates to the point at zoom 15. It does nothing if the map is not ready.
	 */
	void animateCameraPosition(LatLng position) {
		if (mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM));
		}
	}

	/**
	 * Jumps to the point at zoom 15 without animation. It does nothing if the map is not ready.
	 */
	void setCameraPosition(LatLng position) {
		if (mMap != null) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM));
		}
	}

	/**
	 * This does not update the transparency field, so a later loadGroundOverlays uses whatever
	 * setTransparency last stored.
	 */
	void setGroundOverlaysTransparency(float val) {
		// Update the transparency of the GroundOverlay.
		for (GroundOverlay groundOverlay : groundOverlays) {
			groundOverlay.setTransparency(val);
		}
	}

	/**
	 * Read in onMapReady, so it takes effect only if set before the map is ready.
	 */
	void setEnableGroundOverlays(boolean isEnabled) {
		enableGroundOverlays = isEnabled;
	}
	void setEnableZoom(boolean isEnabled) {
		enableZoom = isEnabled;
	}
	void setEnableMyLocation(boolean isEnabled) {
		enableMyLocation = isEnabled;
	}
	void setEnableCamera(boolean isEnabled) {
		enableCamera = isEnabled;
	}
	void setEnableCompass(boolean isEnabled) {
		enableCompass = isEnabled;
	}
	void setEnableWaypoints(boolean isEnabled) {
		enableWaypoints = isEnabled;
	}
	/**
	 * An empty string loads all enabled overlays and keeps the directory cleanup.
	 */
	void setSingleOverlayName(String fileName) {
		singleOverlayName = fileName;
	}
	void setForceVisible(boolean isForceVisible) {
		// Force ground overlays visible, regardless of enabled status.
		forceVisible = isForceVisible;
	}
}
