/*
 * Downloads coupons for the current location and turns them into notifications. downoadCoupons
 * builds search parameters from GenVars, using the coordinates GeolocManager stores and the count
 * from preferences. It then starts an AsyncTask that sends a GET to serverUrl plus "/coupons" plus
 * the request string and parses the JSON into coupons on the background thread. On the UI thread,
 * onPostExecute clears earlier notifications and starts one NotifSingleCouponGetter per coupon, up
 * to the configured count.
 */
package com.dallalor.notifs;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dallalor.core.GenVars;
import com.dallalor.core.JSParserCoupons;
import com.dallalor.core.NotifCouponDetailActivity;
import com.dallalor.core.NotifSingleCouponGetter;
import com.dallalor.obj.CouponsSearch_Params;
import com.dallalor.obj.CouponsSearch_Result;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NotifCouponsGetter {

	CouponsSearch_Params params;
	String url_request;
	List<CouponsSearch_Result> coupons;
	NotificationManager notificationManager;
	Context context;
	DownloadCouponsTask downloadCouponsTask;

	public NotifCouponsGetter(Context ctx) {
		context = ctx;
	}

	/**
	 * The task field belongs to this instance, so cancel can only reach a download that this same
	 * object started.
	 */
	public void downoadCoupons() {
		setParams();

		if (downloadCouponsTask != null)
			downloadCouponsTask.cancel(true);
		downloadCouponsTask = new DownloadCouponsTask();
		downloadCouponsTask.execute(getUrl());
	}

	private String getUrl() {
		url_request = GenVars.serverUrl + "/coupons";
		url_request += params.getRequeststring(false);
		return url_request;
	}

	/**
	 * The limit falls back to "1" when preferences are absent or the value is null or empty, e.g.
	 * "" gives "1" and "3" stays "3"; start is always 0.
	 */
	private void setParams() {
		params = new CouponsSearch_Params();
		params.zip = null;
		params.coords = GenVars.currentLocationParam;
		params.start = String.valueOf(0);
		String limit_str = null;
		if (GenVars.preferences != null)
			limit_str = GenVars.preferences.notifications;

		if (limit_str == null || limit_str.isEmpty())
			limit_str = "1";

		params.limit = String.valueOf(limit_str);
	}

	/**
	 * Runs on the background thread; clearing the reused list means coupons holds only the latest
	 * response.
	 */
	protected void parseJson(InputStream inputStream) {
		if (coupons == null)
			coupons = new ArrayList<CouponsSearch_Result>();
		coupons.clear();

		JSParserCoupons parser = new JSParserCoupons();
		try {
			parser.readJsonStream(inputStream, coupons);
		}
		catch (IOException e) {
			Log.e("GD", "ERROR DOWNLOAD JSON:");
			e.printStackTrace();
		}
	}

	private class DownloadCouponsTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... url) {
			sendRequest(url[0]);
			return 0;
		}

		protected void sendRequest(String url_request) {
			// Checked before connecting and again after the blocking getInputStream, so a
			// cancelled task skips the network call or the parsing.
			if (isCancelled())
				return;

			InputStream inputStream = null;
			HttpURLConnection httpcon = null;

			try {
				URL test_url = new URL(url_request);
				httpcon = (HttpURLConnection) test_url.openConnection();
				// Only the connect timeout is set; reads use the connection's default timeout.
				httpcon.setConnectTimeout(5000);
				httpcon.setRequestMethod("GET");

				inputStream = httpcon.getInputStream();

				if (isCancelled())
					return;

				if (inputStream != null) {
					parseJson(inputStream);
				}

			}
			catch (SocketTimeoutException es) {
				Log.e("GD", "ERROR HTTP:SOCKET" + es.getMessage());
			}
			catch (IOException e) {
				Log.e("GD", "ERROR HTTP:" + e.getMessage());
			}
			finally {
				httpcon.disconnect();
			}
		}

		@Override
		protected void onCancelled(Integer i) {
		}

		@Override
		protected void onPostExecute(Integer i) {
			// Runs on the UI thread; any exception from building notifications is swallowed.
			if (!isCancelled())
				try {
					sendNotifications();
				}
				catch (Exception ex) {
				}
		}
	}

	/**
	 * Cancels every ID that NotifManager recorded, then empties that list and hash_coupons; the
	 * separate try blocks let the list be cleared even when cancelling fails.
	 */
	private void clearNotifs() {
		try {
			if (GenVars.notificationIDs == null || GenVars.notificationIDs.size() == 0)
				return;

			if (notificationManager == null)
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			for (int i = 0; i < GenVars.notificationIDs.size(); i++) {
				int notif_id = GenVars.notificationIDs.get(i);
				if (notificationManager != null)
					notificationManager.cancel(notif_id);
			}
		}
		catch (Exception ex) {
			Log.e("GD", "1 " + ex.getLocalizedMessage());
		}

		try {
			GenVars.notificationIDs.clear();
		}
		catch (Exception ex) {
			Log.e("GD", "2 " + ex.getLocalizedMessage());
		}

		NotifCouponDetailActivity.hash_coupons.clear();
	}

	/**
	 * With no coupons, old notifications stay shown; otherwise they are cleared first. If the
	 * count does not parse, n_notifs stays 0 and nothing new is sent. Example: "2" and 5 coupons
	 * start 2 single-coupon getters, and only when GenVars.zip is set.
	 */
	private void sendNotifications() {
		if (coupons == null || coupons.size() == 0)
			return;

		clearNotifs();

		int n_notifs = 0;
		try {
			n_notifs = Integer.parseInt(GenVars.preferences.notifications);
		}
		catch (Exception ex) {
		}

		if (GenVars.zip != null) {
			for (int i = 0; i < n_notifs && i < coupons.size(); i++) {
				CouponsSearch_Result curr_search_res = coupons.get(i);

				if (context == null)
					return;

				NotifSingleCouponGetter singleNotifGetter = new NotifSingleCouponGetter(curr_search_res.id, context);
				singleNotifGetter.downoadCoupon();
			}

			GenVars.old_zip = GenVars.zip;
		}
	}
}
