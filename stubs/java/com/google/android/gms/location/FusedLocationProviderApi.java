/*
 * Stand-in for Google Play services location: the fused location provider. It hands on to the
 * framework LocationManager: the last location is the newest last-known fix of the GPS or network
 * provider, and updates come from a framework listener on those providers (on the main looper)
 * that forwards each fix to the app's listener while its client stays connected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = manager(client);
		if (manager == null)
			return null;
		Location newest = null;
		for (String provider : PROVIDERS) {
			try {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (newest == null || fix.getTime() > newest.getTime()))
					newest = fix;
			} catch (SecurityException | IllegalArgumentException e) {
				Log.e("GD", "no last location from " + provider + ": " + e);
			}
		}
		return newest;
	}

	/** A second request for the same listener replaces the first. */
	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		removeLocationUpdates(client, listener);
		if (!client.isConnected()) {
			Log.e("GD", "requestLocationUpdates: GoogleApiClient is not connected");
			return;
		}
		LocationManager manager = manager(client);
		if (manager == null)
			return;
		Forwarder forwarder = new Forwarder(manager, client, listener);
		List<String> existing = manager.getAllProviders();
		boolean registered = false;
		for (String provider : PROVIDERS) {
			if (existing == null || !existing.contains(provider))
				continue;
			try {
				manager.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper());
				registered = true;
			} catch (SecurityException | IllegalArgumentException e) {
				Log.e("GD", "no location updates from " + provider + ": " + e);
			}
		}
		if (registered)
			forwarders.put(listener, forwarder);
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		Forwarder forwarder = forwarders.remove(listener);
		if (forwarder != null)
			forwarder.manager.removeUpdates(forwarder);
	}

	private synchronized void drop(Forwarder forwarder) {
		if (forwarders.get(forwarder.listener) == forwarder)
			forwarders.remove(forwarder.listener);
		forwarder.manager.removeUpdates(forwarder);
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private final class Forwarder implements android.location.LocationListener {

		final LocationManager manager;
		final GoogleApiClient client;
		final LocationListener listener;

		Forwarder(LocationManager manager, GoogleApiClient client, LocationListener listener) {
			this.manager = manager;
			this.client = client;
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			// A disconnected client gets no more updates.
			if (!client.isConnected()) {
				drop(this);
				return;
			}
			listener.onLocationChanged(location);
		}
	}
}
