/*
 * Runs in the background: doInBackground takes the calling MainActivity and the picked coupon,
 * builds the /coupons query from the coupon's id and the user's email, and hands the response
 * stream to a parser that writes the updates into that same coupon object. onPostExecute then
 * passes the coupon to CouponDetailActivity through its static field and starts it, whether the
 * fetch succeeded or not.
 */
package com.dallalor.core;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.obj.SingleCoupon_params;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the updates of a coupon picked in the list (rating, place, punch card, merchant image)
 * into that same coupon, then opens its detail. A failed fetch still opens the detail with the
 * list's data.
 */
public class CouponToSingleUpdater extends AsyncTask<Object, Integer, Integer> {

	MainActivity activity;
	CouponsSearch_Result coupon;

	@Override
	protected Integer doInBackground(Object... params) {
		// The params must come in this order, activity then coupon; other types throw
		// ClassCastException on the background thread.
		activity = (MainActivity) params[0];
		coupon = (CouponsSearch_Result) params[1];
		sendRequest(getUrl());
		return 0;
	}

	private String getUrl() {
		String url_request = GenVars.serverUrl + "/coupons";
		SingleCoupon_params params = new SingleCoupon_params();
		params.id = String.valueOf(coupon.id);
		params.email = GenVars.User.get_email(activity);
		return url_request + params.getRequeststring();
	}

	protected void sendRequest(String urlString) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			InputStream inputStream = connection.getInputStream();
			// A task cancelled while connecting leaves the coupon untouched; because a cancelled
			// AsyncTask skips onPostExecute, no detail screen opens either.
			if (isCancelled())
				return;
			JSParseSingleCouponOnlyUpdates parser = new JSParseSingleCouponOnlyUpdates();
			parser.readJsonStream(inputStream, coupon);
		} catch (IOException e) {
			Log.e("GD", "ERROR HTTP:" + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The coupon travels through this static field, not through the intent, so it has to be
		// set before startActivity.
		CouponDetailActivity.coupon = coupon;
		Intent intent = new Intent(activity, CouponDetailActivity.class);
		activity.startActivity(intent);
	}
}
