/*
 * Lets the user place a circular geofence for one home device on a map and hands its centre and
 * radius back to the caller. Location fixes arrive through locationCallback from the shared
 * LocManager, while a Timer-driven LocationPollTask warns when no location is available yet. Only
 * the first fix at or under accuracyLimit is applied, through applyLocation. createMap draws the
 * map only after the map is ready and a fix has been applied, whichever happens last. Map taps,
 * marker drags and the radius seek bar then move or resize the geofence circle, and the accept
 * button writes the result into the launching intent.
 */
package com.calnelio.gtoaccess.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.LocManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import java.util.Timer;
import java.util.TimerTask;

public class LocateDeviceActivity extends BaseLoggedInFragmentActivity implements OnMapReadyCallback {
	private GoogleMap googleMap;
	public static final int REQUEST_CODE_LOCATE_SET = 1;
	/**
	 * Extra keys under which the accept button returns the chosen centre and radius, each as a
	 * decimal string.
	 */
	public static final String LOCATION_LAT = "location_lat";
	public static final String LOCATION_LON = "location_lon";
	public static final String LOCATION_RADIUS = "location_radius";
	/**
	 * Drawn by createMap, with its radius set by the seek bar. Its stroke is red while it is
	 * smaller than accuracyCircle and green otherwise. It stays null until the map is drawn, which
	 * several handlers check.
	 */
	private Circle geofenceCircle;
	/**
	 * Filled blue circle showing the fix accuracy in metres; locationCallback never lets its
	 * radius drop below 15.
	 */
	private Circle accuracyCircle;
	private Marker marker;
	private String deviceId;
	private SeekBar radiusSeekBar;
	/**
	 * Worst accuracy, in metres as reported by Location.getAccuracy, that locationCallback will
	 * accept as the fix to apply. A 130 m fix only updates the readout and circle.
	 */
	private static int accuracyLimit = 120;
	/**
	 * Latest location delivered, possibly null; the poll task warns only while this is still null.
	 */
	private Location lastLocation;
	private Timer pollTimer;
	private LocManager locManager;
	
	/**
	 * Runs on the Timer's background thread, so the warning is posted to the UI thread. It asks
	 * LocManager whether location is available and warns only on a definite no while no location
	 * has been delivered.
	 */
	private class LocationPollTask extends TimerTask {

		@Override
		public void run() {
			locManager.queryLocationAvailability(new OnCompleteListener() {
				@Override
				public void onComplete(Task task) {
					if (isFinishing())
						return;
					// A failed query counts as no information, not as location being unavailable.
					if (!task.isSuccessful())
						return;
					LocationAvailability result = (LocationAvailability) task.getResult();
					if (result != null && !result.isLocationAvailable() && lastLocation == null)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showInaccurateWarning();
							}
						});
				}
			});
		}
		
	}
	
	/**
	 * Hides the accuracy readout and re-arms awaitingAccurateFix, so the next fix within
	 * accuracyLimit is applied again. It does nothing once the user presses don't-show-again,
	 * which clears showInaccuracyPrompt for this activity instance only.
	 */
	private void showInaccurateWarning() {
		if (isFinishing())
			return;
		if (!showInaccuracyPrompt)
			return;
		if (accuracyText != null)
			this.accuracyText.setVisibility(View.INVISIBLE);
		awaitingAccurateFix = true;
		// Builds the dialog once, keeps it in the shared dialog field, and shows it again if it
		// is hidden.
		if (inaccuracyDialog == null) {
			inaccuracyDialog = new AlertDialog.Builder(LocateDeviceActivity.this)
				.setMessage(R.string.locate_device_inaccurate)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface di, final int which) {
					}
				})
				.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface di, final int which) {
						showInaccuracyPrompt = false;
					}
				})
				.create();
		}
		// Keeping it in dialog lets onDestroy dismiss it.
		dialog = inaccuracyDialog;
		if (!dialog.isShowing())
			dialog.show();
	}
	
	/**
	 * Copies the fix into latitude, longitude and accuracy and fills both readouts. If the map is
	 * ready, it also redraws everything through createMap. The radius here only feeds the size
	 * text: with no saved size, a 12.4 m fix shows 17.0 (12.4 + 5 rounded), while createMap falls
	 * back to defaultRadius.
	 */
	private void applyLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		float radius = SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceSize();
		if(radius == 0) {
			radius = location.getAccuracy()+5;
		}
		if(accuracyText != null) 
			accuracyText.setVisibility(View.VISIBLE);
		if(circleSizeText != null)
			circleSizeText.setVisibility(View.VISIBLE);
		// Math.round yields an int that Float.toString widens, so 12.4 m reads 12.0.
		accuracyText.setText(GtoApplication.getAppContext().getString(R.string.accuracy_prompt, Float.toString(Math.round(location.getAccuracy()))));
		circleSizeText.setText(GtoApplication.getAppContext().getString(R.string.circle_size_prompt, Float.toString(Math.round(radius))));
		if (googleMap != null) {
			// clear removes the old marker and both circles, so the fields then point at the new
			// objects createMap adds.
			googleMap.clear();
			createMap();
		}
	}
	
	/**
	 * True while locationCallback should still apply the next fix within accuracyLimit. It is set
	 * on start and whenever the inaccuracy warning is shown, and cleared once a fix is applied.
	 */
	private boolean awaitingAccurateFix = false;
	/**
	 * Reached from checkPermissionAndLocate or after permission is granted. It routes LocManager
	 * updates to locationCallback and starts polling plus the availability timer; onBackPressed
	 * and onDestroy stop both.
	 */
	private void startLocationUpdates() {
		awaitingAccurateFix = true;
		locManager = GtoApplication.getLocManager();
		locManager.setListener(locationCallback);
		locManager.startPolling();
		// Check location availability after five seconds, then every fifteen seconds.
		pollTimer = new Timer();
		pollTimer.schedule(new LocationPollTask(), 5000, 15000);
	}
	
	/**
	 * Moves the stored centre, both circles and the marker to a tapped or dragged-to point, then
	 * recolours the geofence. It is ignored until createMap has drawn the circles, because the
	 * marker and circles are null before that.
	 */
	private void onMapPointChosen(final LatLng point) {
		if (accuracyCircle == null || geofenceCircle == null)
			return;
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
		longitude = point.longitude;
		latitude = point.latitude;
		geofenceCircle.setCenter(point);
		accuracyCircle.setCenter(point);
		marker.setPosition(point);
		// Red when the geofence is smaller than the accuracy circle, e.g. 30 m against a 45 m fix;
		// equal or larger is green.
		if(geofenceCircle.getRadius() < accuracyCircle.getRadius()){
			geofenceCircle.setStrokeColor(Color.RED);
		}
		if(geofenceCircle.getRadius() >= accuracyCircle.getRadius()){
			geofenceCircle.setStrokeColor(Color.GREEN);
		}
	}

	/**
	 * Centres on the device's saved geofence coordinates when both are non-empty, otherwise on the
	 * applied fix. It adds a draggable marker and both circles and zooms to 18. The geofence
	 * radius is the saved size, or defaultRadius (35 m) when the saved size is 0.
	 */
	public void createMap() {
		if(!SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceLocationLat().isEmpty() && !SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceLocationLon().isEmpty()) {
			longitude = Double.parseDouble(SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceLocationLon());
			latitude = Double.parseDouble(SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceLocationLat());
		}
		final LatLng current = new LatLng(latitude, longitude);
		marker = googleMap.addMarker(new MarkerOptions().position(current).draggable(true));
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current, 18));
		float radius = SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceSize();
		if(radius == 0) {
			radius = defaultRadius;
		}
		geofenceCircle = googleMap.addCircle(new CircleOptions().center(new LatLng(latitude, longitude)).radius(radius).strokeColor(0xff00ff00).fillColor(Color.argb(0x00, 0x00, 0xff, 0x00)));
		accuracyCircle = googleMap.addCircle(new CircleOptions().center(new LatLng(latitude, longitude)).radius(accuracy).strokeColor(0xff0000ff).fillColor(Color.argb(0x7a, 0x00, 0x00, 0xff)));
		// Stores radius minus 15, the inverse of onProgressChanged: a 100 m geofence sets progress
		// 85.
		radiusSeekBar.setProgress((int)radius-15);
	}
	
	/**
	 * -1 marks no coordinates yet. accuracy stays -1 until applyLocation runs, and onMapReady
	 * checks it before drawing.
	 */
	private double latitude = -1;
	private double longitude = -1;
	private float accuracy = -1;
	private float defaultRadius = 35.0f;
	/**
	 * Most recently created dialog; each new one overwrites it, and onDestroy dismisses only this
	 * one.
	 */
	private AlertDialog dialog = null;
	private AlertDialog inaccuracyDialog = null;
	private TextView accuracyText = null;
	private TextView circleSizeText = null;

	/**
	 * Stops location polling and the availability timer before leaving; the accept button also
	 * exits through here.
	 */
	@Override
	public void onBackPressed() {
		if (locManager != null)
			locManager.stopPolling();
		if (pollTimer != null)
			pollTimer.cancel();
		super.onBackPressed();
	}

	/**
	 * Without fine location permission it asks with request code 2, handled in
	 * onRequestPermissionsResult, and shows the failure dialog right away. With permission it
	 * starts updates directly.
	 */
	private void checkPermissionAndLocate() {
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION
			}, 2);
			showLocateFailure();
		} else
			startLocationUpdates();
	}
	
	private void showLocateFailure() {
		if (isFinishing())
			return;
		dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.locate_device_failure)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		GtoApplication.GlobalActivity = this;
		if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2) {
			GtoApplication.openBanner();
			GtoApplication.IS_BANNER_SHOWN = false;
		}
		setContentView(R.layout.activity_locate_device);
		// Names the home device whose saved geofence applyLocation and createMap read through
		// SiteManager.
		deviceId = getIntent().getStringExtra("DEVICEID");
		accuracyText = (TextView)findViewById(R.id.geofence_accuracy);
		circleSizeText = (TextView)(findViewById(R.id.circle_size));
		// Runs before the map fragment exists, so location updates can start while the map loads.
		checkPermissionAndLocate();
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		final Activity parentActivity = this;
		findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without permission the user only gets the inaccuracy message. Otherwise nothing
				// happens until the circles exist. Coordinates are then written as Double strings
				// and the radius is truncated to whole metres (47.9 becomes "47"). Finally the
				// activity leaves through onBackPressed.
				int permissionStatus = ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION);
				if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
					dialog = new AlertDialog.Builder(parentActivity)
						.setMessage(R.string.locate_device_inaccurate)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface di, final int which) {
							}
						}).show();
				} else {
					if (geofenceCircle == null)
						return;
					Intent in = getIntent();
					in.putExtra(LOCATION_LON, Double.toString(longitude));
					in.putExtra(LOCATION_LAT, Double.toString(latitude));
					in.putExtra(LOCATION_RADIUS, Integer.toString((int)geofenceCircle.getRadius()));
					setResult(RESULT_OK, in);
					onBackPressed();
				}
			}
		});
		
		radiusSeekBar = (SeekBar)(findViewById(R.id.radius_seekbar));
		Drawable progress = radiusSeekBar.getProgressDrawable();
		progress.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
	    Drawable thumb = radiusSeekBar.getThumb();
	    thumb.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
		radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (geofenceCircle == null || accuracyCircle == null)
					return;
				// Progress 0 gives the 15 m minimum and progress 65 gives 80 m.
				geofenceCircle.setRadius(progress+15);
				
				// The (int) cast truncates the radius, so the text reads whole metres such as
				// 80.0.
				circleSizeText.setText(GtoApplication.getAppContext().getString(R.string.circle_size_prompt, Float.toString((int)geofenceCircle.getRadius())));
				if(geofenceCircle.getRadius() < accuracyCircle.getRadius()){
				    geofenceCircle.setStrokeColor(Color.RED);
				} 
				else if(geofenceCircle.getRadius() >= accuracyCircle.getRadius()){
					geofenceCircle.setStrokeColor(Color.GREEN);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// Any radius under 80 m raises the size warning each time the user releases the
				// thumb.
				if(geofenceCircle != null && geofenceCircle.getRadius() < 80){
					dialog = new AlertDialog.Builder(parentActivity).setTitle(R.string.geofence_size_warning_title).setMessage(R.string.geofence_size_warning)
					.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
					dialog.show();
				}
		
			}
			
		});
		
		// Do information dialog initialization
		findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String messageTitle = getString(R.string.accuracy_information);
				Spanned messageSpan = Html.fromHtml(getString(R.string.accuracy_information_location));
				String message = messageTitle + "\n\n" + messageSpan;
				
				dialog = new AlertDialog.Builder(parentActivity)
				.setTitle(R.string.accuracy_information_title)
				.setMessage(message)
				.create();
				dialog.show();
			}
		});
		
		// The popup appears unless SHOW_POPUP was saved as false. Both branches build the same
		// dialog, and its negative button is the only place in this file that writes the key.
		final SharedPreferences sp = getSharedPreferences("LOCATE_DEVICE_POPUP_PREFERENCE", 0);
		String messageTitle = getString(R.string.accuracy_information);
		Spanned messageSpan = Html.fromHtml(getString(R.string.accuracy_information_location));
		String message = messageTitle + "\n\n" + messageSpan;
		
		if (!sp.contains("SHOW_POPUP")) {
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.accuracy_information_title)
			.setMessage(message)
			.setPositiveButton(R.string.button_ok, null)
			.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface di, final int which) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("SHOW_POPUP", false);
					editor.commit();
				}
			})
			.create();
			dialog.show();
		} else if (sp.contains("SHOW_POPUP") && sp.getBoolean("SHOW_POPUP", true)) {
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.accuracy_information_title)
				.setMessage(message)
				.setPositiveButton(R.string.button_ok, null)
				.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface di, final int which) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("SHOW_POPUP", false);
						editor.commit();
					}
				})
				.create();
			dialog.show();
		}
		
		// A new map fragment replaces whatever map_layout held each time onCreate runs; onMapReady
		// is called once its map is ready.
		final SupportMapFragment mapFragment = new SupportMapFragment();
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.map_layout, mapFragment)
		.commit();
		mapFragment.getMapAsync(this);
	}
	
	private boolean showInaccuracyPrompt = true;
	
	/**
	 * Handles each batch from LocManager: it refreshes the readout from the latest fix and resizes
	 * the accuracy circle. It applies a fix at most once per arming of awaitingAccurateFix.
	 */
	LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult result) {
			super.onLocationResult(result);
			Location location = result.getLastLocation();
			lastLocation = location;
			if (accuracyText != null && location != null) {
				accuracyText.setVisibility(View.VISIBLE);
				accuracyText.setText(GtoApplication.getAppContext().getString(R.string.accuracy_prompt,
					Float.toString(Math.round(location.getAccuracy()))));
			}
			// A null latest location while waiting means no usable fix. The flag is cleared before
			// showInaccurateWarning, which sets it again unless the warning is suppressed.
			if (awaitingAccurateFix && location == null) {
				awaitingAccurateFix = false;
				showInaccurateWarning();
				return;
			}
			if (accuracyCircle != null && location != null) {
				// A 6 m fix draws a 15 m circle while the text still reads 6.0.
				if (location.getAccuracy() >= 15)
					accuracyCircle.setRadius(location.getAccuracy());
				else
					accuracyCircle.setRadius(15);
				if(geofenceCircle.getRadius() < accuracyCircle.getRadius()) {
					geofenceCircle.setStrokeColor(Color.RED);
				}
				if(geofenceCircle.getRadius() >= accuracyCircle.getRadius()) {
					geofenceCircle.setStrokeColor(Color.GREEN);
				}
			}
			// With fixes of 200 m then 40 m, only the 40 m one is applied; later fixes move only
			// the circle and the text.
			if (location != null && awaitingAccurateFix && location.getAccuracy() <= accuracyLimit) {
				awaitingAccurateFix = false;
				applyLocation(location);
			}
		}
	};

	/**
	 * Detaches the callback from the shared LocManager as well as stopping it, so updates no
	 * longer reach this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locManager != null) {
			locManager.stopPolling();
			locManager.setListener(null);
		}
		if (pollTimer != null)
			pollTimer.cancel();
		if (dialog != null)
			dialog.dismiss();
	}
	
	/**
	 * Also re-run from onRequestPermissionsResult once permission is granted, because a first call
	 * without permission returns before setting up listeners.
	 */
	@Override
	public void onMapReady(GoogleMap gMap) {
		googleMap = gMap;
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION
			}, 2);
			return;
		}
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				onMapPointChosen(point);
			}
		});
		googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {

			}

			@Override
			public void onMarkerDrag(Marker marker) {
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				LatLng point = marker.getPosition();
				onMapPointChosen(point);
			}
		});
		// Draws now only if a fix was already applied; otherwise applyLocation draws when the
		// first good fix arrives.
		if (accuracy > 0)
			createMap();
		
	}

	/**
	 * Code 2 is the request code used by both checkPermissionAndLocate and onMapReady.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startLocationUpdates();
				if (googleMap != null)
					onMapReady(googleMap);
			} else
				showLocateFailure();
		}
	}
}
