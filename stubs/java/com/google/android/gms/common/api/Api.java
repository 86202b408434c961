/*
 * Stand-in for Google Play services (common.api): Api, the token passed to
 * GoogleApiClient.Builder.addApi (e.g. LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {
}
