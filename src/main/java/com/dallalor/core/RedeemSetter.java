/*
 * Sends a redeem request for one coupon on a background task and then refreshes the redeem
 * controls of the screen that started it. Redeem_Params builds the URL and body from the coupon
 * and context. When either value is null, no request is made. When the task ends, onPostExecute
 * casts the context to CouponDetailActivity or LocDetailActivity, depending on firstDetail.
 */
package com.dallalor.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.obj.Preference_Params;
import com.dallalor.obj.Redeem_Params;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RedeemSetter {

	protected InputStream inputStream=null;
	CouponsSearch_Result coupon;
	RedeemTask redeemTask;
	Context context;
	/**
	 * Chooses which activity type onPostExecute casts the context to; it must match the real type
	 * of the context or the cast throws ClassCastException.
	 */
	boolean firstDetail;
	
	public RedeemSetter (CouponsSearch_Result coupon, Context context, boolean firstDetail) {
		this.coupon = coupon;
		this.context = context;
		this.firstDetail = firstDetail;
	}

	/**
	 * The previous task is cancelled before the parameters are checked, so a null URL or body
	 * leaves no task running at all.
	 */
	public void apply () {
		if (redeemTask!=null)
			redeemTask.cancel(true);
		Redeem_Params redeem_Params = new Redeem_Params(coupon, context);
	    String url = redeem_Params.getURL();
		String url_short = redeem_Params.getURLShort();
		if (url==null || url_short==null)
			return;
		redeemTask = new RedeemTask();
		redeemTask.execute(
				url,
				url_short);
	}
	
	private String getURLShort () {
		Preference_Params Preference_Params = new Preference_Params();
		return Preference_Params.getURLShort();
	}

	
	private void getRawJson() {
		if (inputStream!=null) {
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder total = new StringBuilder();
			String line;
			try {
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class RedeemTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String url = params[0];
			String urlShort = params[1];
			sendRequest(url, urlShort);
			return 0;
		}
		
		/**
		 * On an IOException, such as an HTTP error status, the error stream replaces the input
		 * stream and is read the same way.
		 */
		protected void sendRequest(String url_string, String params) {  
			 
			if (isCancelled()) 
				return;
	       HttpURLConnection conn = null;
	       try {
	          URL url = new URL(url_string);
	          conn = (HttpURLConnection) url.openConnection(); 
	          
	          conn.setRequestMethod("POST");
	          conn.setUseCaches (false);
	          conn.setDoInput(true);
	          conn.setDoOutput(true);
	          
	          DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
	          wr.writeBytes (params);
	          wr.flush ();
	          wr.close ();

	          inputStream = conn.getInputStream(); 
	          
	 		  if (inputStream == null)
	 				Log.e("GD", " inputStream IS NULL");
	 			
	 		  // A task cancelled while waiting for the reply stops before reading it.
	 		  if (isCancelled()) 
	 				return;

	          // Parsing this json input
	 		  getRawJson();
	       } 
	       catch (IOException e) { 
	    	   inputStream = conn.getErrorStream();
	 		  getRawJson();
	 			Log.e("GD", "ERROR :" + e.getMessage());
	       }
	       finally { 
	          // Close the connection
	          conn.disconnect();
	       }
	    }

		@Override
		protected void onCancelled(Integer result) {

		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs after both success and failure, so the controls refresh either way. A cancelled
			// task gets onCancelled instead, which does nothing.
			if (firstDetail) {
				CouponDetailActivity cda = (CouponDetailActivity)context;
				cda.updateRedeemControls();
			}
			else {
				LocDetailActivity cda = (LocDetailActivity)context;
				cda.updateRedeemControls();
			}
		}
	}
}
