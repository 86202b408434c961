/*
 * Stand-in for the Facebook SDK: GraphResponse, carrying the JSON answer (null if none).
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

	private final JSONObject object;

	GraphResponse(JSONObject object) {
		this.object = object;
	}

	@Override
	public String toString() {
		return "GraphResponse{" + object + "}";
	}
}
