package com.dallalor.notifs;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dallalor.core.GenVars;

/**
 * Wraps a GoogleApiClient for fused location updates. When the position has moved far enough, it
 * publishes the position to GenVars and starts a coupon download. onCreate must run before the
 * other lifecycle methods, since it builds the client they use.
 */
public class GeolocManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private Location currentLocation;
    private GoogleApiClient googleApiClient;

    /**
     * With a threshold of 0, every location that reaches updateUI passes the distance check,
     * because distanceTo is never negative.
     */
    private static float DISTANCE_LOCATION_UPDATE = 0;
    public static boolean locationGPSNetwork_opened = false;

    private LocationRequest locationRequest;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * The fastest interval is half the normal one: 10000 / 2 = 5000 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private Location oldUpdateLocation;
    private Context ctx;

    public GeolocManager(Context ctx) {
        this.ctx = ctx;
    }

    // When we build the GoogleApiClient we specify where connected and connection failed callbacks should be returned, which Google Play services can return locations.
    // In onConnected(), we get the location and update the UI.
    private synchronized void buildGoogleApiClient() {

        googleApiClient = new GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // If no location is known yet, use the last known one from FusedLocationApi.
        if (currentLocation == null) {
            // getLastLocation can return null when no fix is known; updateUI then does nothing
            // until the first update arrives.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            updateUI();
        }

        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("GD", "Connection suspended");
        // Reconnecting triggers onConnected again, which re-registers the location updates.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        updateUI();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error
        // codes might be returned in onConnectionFailed.
        Log.e("GD", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }


    public void onCreate() {

        oldUpdateLocation = null;


        // Kick off the process of building a GoogleApiClient and requesting the LocationServices
        // API.
        buildGoogleApiClient();
    }




    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    /**
     * Forwards a location only the first time, or when it is at least DISTANCE_LOCATION_UPDATE
     * metres from the last forwarded one. oldUpdateLocation is set before the callback, so a
     * callback that throws still counts as forwarded, and its exception is swallowed.
     */
    private void updateUI() {
        if (currentLocation != null) {
            float dif_distance;
            if (oldUpdateLocation == null)
                dif_distance = 0;
            else
                dif_distance = oldUpdateLocation.distanceTo(currentLocation);

            if (oldUpdateLocation == null || dif_distance >= DISTANCE_LOCATION_UPDATE) {
                oldUpdateLocation = currentLocation;
                try {
                    onLocationChangedReceived();
                }
                catch (Exception ex) {
                }
            }

        }
    }

    protected void onLocationChangedReceived() {
        // Stored as "lat,lng", e.g. "44.43,26.1"; "-1,-1" is written when no location is known.
        if (currentLocation != null)
            GenVars.currentLocationParam = new StringBuilder("").append(currentLocation.getLatitude()).append(",").append(currentLocation.getLongitude()).toString();
        else
            GenVars.currentLocationParam = "-1,-1";

        // A fresh getter is made for each update, so its cancel-previous-task check never sees an
        // earlier download.
        NotifCouponsGetter notifGetter = new NotifCouponsGetter(ctx);
        notifGetter.downoadCoupons();
    }





    private void stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    public void onStart() {
        googleApiClient.connect();
    }

    public void onResume() {
        // Within {@code onPause()}, we pause location updates, but leave the
        // connection to GoogleApiClient intact. Here, we resume receiving
        // location updates.

        if (googleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    /**
     * Only removes updates; the client stays connected so onResume can restart them without
     * reconnecting.
     */
    public void onPause() {
        // Stop location updates to save battery, but don't disconnect the GoogleApiClient object.
        if (googleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    public void onStop() {
        googleApiClient.disconnect();
    }
}
