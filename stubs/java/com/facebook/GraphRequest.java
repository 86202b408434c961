/*
 * Stand-in for the Facebook SDK: GraphRequest. Nothing goes over the network; answers come from
 * the account FacebookSdk holds, on the main thread. /me answers that account's profile (null if
 * nobody is signed in); "me/permissions" with method=DELETE signs the account out.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken token;
	private final String graphPath;
	private final GraphJSONObjectCallback meCallback;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, String graphPath, GraphJSONObjectCallback meCallback, Callback callback) {
		this.token = token;
		this.graphPath = graphPath;
		this.meCallback = meCallback;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, "me", callback, null);
	}

	public static GraphRequest newGraphPathRequest(AccessToken token, String graphPath, Callback callback) {
		return new GraphRequest(token, graphPath, null, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters != null ? parameters : new Bundle();
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(this::execute);
	}

	private void execute() {
		if (meCallback != null) {
			JSONObject me = FacebookSdk.meProfile(token);
			meCallback.onCompleted(me, new GraphResponse());
			return;
		}
		if ("me/permissions".equals(graphPath) && "DELETE".equalsIgnoreCase(parameters.getString("method")))
			FacebookSdk.signOut();
		else
			Log.e("GD", "Facebook stand-in: no answer for graph path " + graphPath);
		if (callback != null)
			callback.onCompleted(new GraphResponse());
	}
}
