/*
 * Sends a coupon rating to the server as a POST to /coupons/<id>/rate with the body rating=N, from
 * a background task. apply cancels any earlier task before starting a new one. The reply stream is
 * stored in a shared field and read line by line; no result is passed back to the caller.
 */
package com.dallalor.core;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RattingSetter {

	/**
	 * Written by the task on its background thread and read by getRawJson; on an HTTP error it
	 * holds the connection's error stream instead.
	 */
	protected InputStream inputStream=null;
	int id_coupon;
	int rating;
	SetRattingsTask rattingTask;
	
	public RattingSetter (int id_coupon) {
		this.id_coupon = id_coupon;
	}
	
	protected void parseJson() {}
	
	/**
	 * For example, coupon 42 rated 4 posts to serverUrl + "/coupons/42/rate" with the body
	 * rating=4.
	 */
	public void apply (int rating) {
		this.rating = rating;
		if (rattingTask!=null)
			rattingTask.cancel(true);
		
		rattingTask = new SetRattingsTask();
		rattingTask.execute(
				GenVars.serverUrl + "/coupons/" + String.valueOf(id_coupon) + "/rate",
				"rating=" + String.valueOf(rating));
	}
 
	/**
	 * Joins the reply lines with no separators between them; a null stream is skipped.
	 */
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
	
	private class SetRattingsTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String url = params[0];
			String urlShort = params[1];
			sendRequest(url, urlShort);
			return 0;
		}
		
		/**
		 * HttpURLConnection.getInputStream throws for HTTP error statuses, so the catch block
		 * switches to the error stream.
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
	          parseJson();
	          getRawJson();
	       } 
	       catch (IOException e) { 
	    	   inputStream = conn.getErrorStream();
	           parseJson();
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

		}
	}
}
