/*
 * Stand-in for the Facebook SDK: GraphResponse. The app reads nothing from it.
 */
package com.facebook;

public final class GraphResponse {

	GraphResponse() {
	}
}
