/*
 * Base activity that ties a Google Play services location client to its lifecycle: it connects on
 * start, requests updates on resume, removes them on pause and disconnects on stop. Each fix goes
 * through onLocationChanged, which drops null fixes and moves of under 100 metres from the last
 * accepted fix. Accepted fixes are stored as a "lat,lng" string in GenVars.currentLocationParam
 * and passed to the empty hook onLocationChangedReceived. forwardedLocationParam holds the last
 * string reported, so a value changed elsewhere while the screen was away is reported once on
 * resume.
 */
package com.dallalor.core;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dallalor.notifs.GeolocManager;

/**
 * An activity that follows the device's location while it lives. The first fix, a move of at
 * least DISTANCE_LOCATION_UPDATE metres, or a place picked in the city search are written to
 * GenVars.currentLocationParam and reported through onLocationChangedReceived.
 */
public class LocationActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * In metres, the unit Location.distanceTo returns.
	 */
	private static final float DISTANCE_LOCATION_UPDATE = 100;

	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	private Location oldUpdateLocation;
	private String forwardedLocationParam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		locationRequest = new LocationRequest();
		locationRequest.setInterval(GeolocManager.UPDATE_INTERVAL_IN_MILLISECONDS);
		// The fastest interval is half the requested one, so updates that other apps request can
		// arrive up to twice as often.
		locationRequest.setFastestInterval(GeolocManager.UPDATE_INTERVAL_IN_MILLISECONDS / 2);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		GPSNetworkChecker.enableGPSLocationWifiNetwork(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		googleApiClient.connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped before the client connects; in that case onConnected makes the request instead.
		if (googleApiClient.isConnected())
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

		// A place picked in the city search changed the location while this screen was hidden.
		if (GenVars.currentLocationParam != null && !GenVars.currentLocationParam.equals(forwardedLocationParam)) {
			forwardedLocationParam = GenVars.currentLocationParam;
			onLocationChangedReceived();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (googleApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		googleApiClient.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The last known location seeds a fix only while none has been accepted yet;
		// getLastLocation may return null, which onLocationChanged ignores.
		if (oldUpdateLocation == null)
			onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnecting leads to onConnected, which requests the updates again.
		googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("GD", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null)
			return;
		// Example: a fix 80 m from the last accepted one is dropped, while one 120 m away is
		// accepted and becomes the new reference. Drift is therefore measured from the last
		// accepted point, not from the previous fix.
		if (oldUpdateLocation != null && oldUpdateLocation.distanceTo(location) < DISTANCE_LOCATION_UPDATE)
			return;
		oldUpdateLocation = location;
		GenVars.currentLocationParam = location.getLatitude() + "," + location.getLongitude();
		// Recording the reported string here keeps onResume from reporting the same value a second
		// time.
		forwardedLocationParam = GenVars.currentLocationParam;
		onLocationChangedReceived();
	}

	/**
	 * Empty by default; subclasses override it, and GenVars.currentLocationParam already holds the
	 * new value when it runs.
	 */
	protected void onLocationChangedReceived() {
	}
}
