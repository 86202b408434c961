/*
 * Stand-in for Google Play services maps: UiSettings. Only keeps the flag it is given.
 */
package com.google.android.gms.maps;

public class UiSettings {

	private boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
