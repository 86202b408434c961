/*
 * Fetches one coupon by id from the server's /coupons endpoint and hands it to
 * NotifDownloadImageTask. downoadCoupon starts DownloadCouponsTask, whose background work opens a
 * GET connection into the shared inputStream field. It then parses that stream into the coupon
 * field. onPostExecute, on the UI thread, reads that field and starts the image task only when a
 * coupon was parsed.
 */
package com.dallalor.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.obj.SingleCoupon_params;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotifSingleCouponGetter {

	protected InputStream inputStream = null;
	DownloadCouponsTask downloadCouponsTask;
	CouponsSearch_Result coupon;
	int coupon_id;

	Context context;

	public NotifSingleCouponGetter(int coupon_id, Context context) {
		this.coupon_id = coupon_id;
		this.context = context;
	}

	public void downoadCoupon() {

		// A running download is cancelled before a new one starts.
		if (downloadCouponsTask != null) {
			downloadCouponsTask.cancel(true);
		}
		downloadCouponsTask = new DownloadCouponsTask(getUrl());
		downloadCouponsTask.execute();
	}

	private class DownloadCouponsTask extends AsyncTask<String, Integer, Integer> {

		String url;

		public DownloadCouponsTask(String url) {
			this.url = url;
		}

		@Override
		protected Integer doInBackground(String... urls) {

			sendRequest(url);
			return 0;
		}

		protected void sendRequest(String urlString) {

			if (this.isCancelled())
				return;

			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				inputStream = urlConnection.getInputStream();

				// Checked again after connecting, so a task cancelled meanwhile skips parsing.
				if (this.isCancelled())
					return;

				parseJson();

			} catch (IOException e) {
				Log.e("GD", "ERROR HTTP:" + e.getMessage());
			} finally {
				urlConnection.disconnect();
			}
		}

		// Cancel

		@Override
		protected void onCancelled(Integer result) {

		}

		// When all async task done

		@Override
		protected void onPostExecute(Integer result) {

			// Go download the image, if the coupon could be read
			if (coupon == null)
				return;
			NotifDownloadImageTask downloadImage = new NotifDownloadImageTask(context,
					Constants.getScreenWidth(context), coupon);
			downloadImage.execute();
		}
	}

	// json parser
	protected void parseJson() {
		JSParseSingleCoupon parser = new JSParseSingleCoupon();
		try {
			// If reading throws, the assignment does not happen and coupon keeps its previous
			// value, null on a first run, so onPostExecute returns without starting the image
			// task.
			coupon = parser.readJsonStream(inputStream);
		} catch (IOException e) {
			Log.e("GD", "ERROR DOWNLOAD JSON:");
			e.printStackTrace();
		}
	}

	// URL Builder
	private String getUrl() {
		// Builds the server URL plus "/coupons", then the query made from the coupon id and the
		// stored user email.
		String url_request = GenVars.serverUrl + "/coupons";

		SingleCoupon_params params = new SingleCoupon_params();
		params.id = String.valueOf(coupon_id);
		params.email = GenVars.User.get_email(context);
		url_request += params.getRequeststring();
		return url_request;
	}

}
