/*
 * Stand-in for Google Play services (common.api): GoogleApiClient. There is no Play services
 * process to bind to: connect() reports onConnected on the main thread (posted to a Handler on the
 * main Looper) as long as the framework LocationManager exists, else onConnectionFailed.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects without Play services, unlike the real client, which binds to the Play services
 * process: connect() posts one step to the main looper, which marks the client connected and calls
 * each ConnectionCallbacks if the context yields a LocationManager, or calls each failure listener
 * if it does not.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/**
		 * The API is ignored, so build() needs none added here, unlike Play services, which
		 * throws.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks, failedListeners);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Runnable finishConnect = this::finishConnect;
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
		this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
	}

	/** The context the client was built with; the location stand-in gets its LocationManager from it. */
	public Context getContext() {
		return context;
	}

	public void connect() {
		synchronized (this) {
			if (connecting || connected)
				return;
			connecting = true;
		}
		mainHandler.post(finishConnect);
	}

	public void disconnect() {
		synchronized (this) {
			connecting = false;
			connected = false;
		}
		mainHandler.removeCallbacks(finishConnect);
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	private void finishConnect() {
		boolean ok;
		synchronized (this) {
			if (!connecting)
				return;
			connecting = false;
			ok = context.getSystemService(Context.LOCATION_SERVICE) != null;
			connected = ok;
		}
		if (ok) {
			for (ConnectionCallbacks callback : callbacks)
				callback.onConnected(null);
		} else {
			Log.e("GD", "GoogleApiClient stand-in: no LocationManager");
			// 1: the location service is missing
			for (OnConnectionFailedListener listener : failedListeners)
				listener.onConnectionFailed(new ConnectionResult(1));
		}
	}
}
