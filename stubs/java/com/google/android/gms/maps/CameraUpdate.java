/*
 * Stand-in for Google Play services maps: CameraUpdate. A target (null keeps the current one),
 * applied by GoogleMap.moveCamera / animateCamera; nothing is drawn, so the zoom is not kept.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
