/*
 * Stand-in for Google Play services maps: Marker. Made by GoogleMap.addMarker; keeps its position
 * and title, for read-back. No info window is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;

	/** Used by the GoogleMap stand-in; apps get markers from GoogleMap.addMarker. */
	public Marker(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	public void showInfoWindow() {
	}

	/** Read-back. */
	public LatLng getPosition() {
		return position;
	}

	/** Read-back. */
	public String getTitle() {
		return title;
	}
}
