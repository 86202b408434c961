/*
 * Sends the user's preferences to the server in the background. apply cancels any task this
 * instance already started, then runs a SetPreferencesTask that POSTs the string from a new
 * Preference_Params's getURLShort to serverUrl + "/setUserPreferences". The task stores the
 * response stream in the shared inputStream field and calls parseJson, which reads it as an
 * EM_Result. The task's result is always 0 and onPostExecute is empty, so callers of apply get no
 * outcome.
 */
package com.dallalor.core;

import android.os.AsyncTask;
import android.util.Log;

import com.dallalor.obj.EM_Result;
import com.dallalor.obj.Preference_Params;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PreferenceSetter {
	/**
	 * sendRequest sets this field and parseJson reads it, so it must be assigned before each
	 * parseJson call.
	 */
	protected InputStream		inputStream	= null;
	SetPreferencesTask			setPreferencesTask;
	protected void parseJson() {
		JSParserEMResult parser = new JSParserEMResult();
		try {
			final EM_Result set_result = parser.readJsonStream(inputStream);
			set_result.isSucces();
		} catch (IOException e) {
			Log.e("GD", "ERROR DOWNLOAD JSON:");
			e.printStackTrace();
		}
	}
	public void apply(){
		// Only a task started by this same instance can be cancelled here.
		if (setPreferencesTask != null)
			setPreferencesTask.cancel(true);
		setPreferencesTask = new SetPreferencesTask();
		setPreferencesTask.execute(GenVars.serverUrl + "/setUserPreferences", this.getURLShort());
	}
	private String getURLShort(){
		Preference_Params preference_Params=new Preference_Params();
		return preference_Params.getURLShort();
	}
	private class SetPreferencesTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			sendRequest(params[0], params[1]);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}

		@Override
		protected void onCancelled(Integer result) {
		}

		// Posts the preference parameters and parses the server's reply
		protected void sendRequest(String urlIN, String params) {
			// Cancellation is checked before connecting and again after the response arrives,
			// before parsing.
			if (isCancelled())
				return;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlIN);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				// writeBytes sends one byte per char, keeping only the low eight bits.
				wr.writeBytes(params);
				wr.flush();
				wr.close();

				inputStream = urlConnection.getInputStream();
				if (inputStream == null)
					Log.e("GD", " inputStream IS NULL");
				if (isCancelled())
					return;
				parseJson();
			} catch (IOException e) {
				// An HTTP error status makes getInputStream throw, so the server's error body is
				// parsed the same way, and any failure while parsing it is ignored.
				inputStream = urlConnection.getErrorStream();
				
				try {
					parseJson();
				} catch (Exception e2) {
				}
				Log.e("GD", "ERROR :" + e.getMessage());
			} finally {
				// finally runs on every path, including the early return after a cancel, so the
				// connection is always released.
				urlConnection.disconnect();
			}
		}
	}
}
