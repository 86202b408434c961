/*
 * Fetches location-based updates on a fixed cycle while the service lives. onCreate builds and
 * connects the location client, then after one second starts a loop that resumes location updates
 * and pauses them again 9 seconds later, repeating every 60 seconds. onStartCommand returns
 * START_STICKY so the system may recreate the service after killing it, and binding is refused by
 * returning null.
 */
package com.dallalor.notifs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class LService extends Service {
	GeolocManager geolocManager;

	final int UPDATE_INTERVAL = 60000;
	Handler timerHandler;

	/**
	 * The next run is scheduled before the pause is posted, so updates are live for roughly 9 s of
	 * each 60 s period.
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				geolocManager.onResume();
			}
			catch (Exception ex) {
			}
			timerHandler.postDelayed(this, UPDATE_INTERVAL);
			Log.e("GD", "SERV resume");

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						geolocManager.onPause();
					}
					catch (Exception ex) {
					}
					Log.e("GD", "SERV pause");
				}
			}, 9000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		geolocManager = new GeolocManager(this);
		geolocManager.onCreate();
		geolocManager.onStart();

		timerHandler = new Handler();
		timerHandler.postDelayed(timerRunnable, 1000);

		Log.e("GD", "SERV create");
	}

	/**
	 * Stops the cycle and the location updates, so nothing runs after the service is gone.
	 */
	@Override
	public void onDestroy() {
		timerHandler.removeCallbacks(timerRunnable);
		geolocManager.onPause();
		geolocManager.onStop();
		super.onDestroy();
	}

	public static boolean initialized = false;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
