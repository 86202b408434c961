/*
 * Stand-in for Google Play services maps: UiSettings. Nothing is drawn, so the flag is not kept.
 */
package com.google.android.gms.maps;

public class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
