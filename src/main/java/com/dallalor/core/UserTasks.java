/*
 * Sends account requests (password login, Facebook login, sign up, password reset, profile update)
 * to one server script and reports each outcome to the screen that asked. Each public method
 * builds a name-to-value map and hands it to execute. execute stores the map in the shared params
 * field and starts a background task. That task posts the map as a multipart form, parses the JSON
 * reply through the shared inputStream field into a User_Result, and on the UI thread picks a
 * callback from the task name and the caller's type. A new request cancels the task still held
 * from the previous one.
 */
package com.dallalor.core;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.util.Log;

import com.dallalor.obj.User_Result;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UserTasks {

	Activity context;
	/**
	 * Set only by the Fragment constructor, while the Activity constructor sets only context, so
	 * one of the two stays null.
	 */
	Fragment fragment;//if the request has been sent from a fragment

	UserAsyncTask userAsyncTask;
	/**
	 * Written by execute and read on the background thread by sendRequest, which turns each entry
	 * into one form part.
	 */
	protected HashMap<String, String> params;
	protected InputStream inputStream = null;

	public UserTasks(Activity ctx) {
		context = ctx;
	}
	
	public UserTasks(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Facebook login sends only name and email, no password.
	 */
	public void loginUserFacebook(final String email, final String name) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("email", email);
		execute("loginUserFacebook", params);
	}

	public void loginUser(final String username, final String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		execute("loginUser", params);
	}

	public void createUser(final String name, final String email, final String password1, final String password2) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("email", email);
		params.put("password1", password1);
		params.put("password2", password2);
		execute("createUser", params);
	}
	
	public void resetPassword(final String email) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		execute("resetPassword", params);
	}

	public void updateUser(final String name, final String email, final String password, final String receipt_email) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("email", email);
		
		// Password and receipt email are sent only when non-null and non-empty; name and email are
		// always sent.
		if (!(password == null || password.isEmpty())) {
			params.put("password", password);
		}
		if (!(receipt_email == null || receipt_email.isEmpty())) {
			params.put("receipt_email", receipt_email);
		}

		execute("updateUser", params);
	}
	
	/**
	 * The task gets two arguments: the full URL, which becomes urls[0], and the bare task name,
	 * which becomes urls[1] and later shortTask. For task "loginUser" the URL is GenVars.serverUrl
	 * + "/apicoupons/myaccount/MyAccountCoupons.php?task=loginUser".
	 */
	protected void execute(final String task, final HashMap<String, String> params) 
	{
		this.params = params;

		if (userAsyncTask != null) {
			userAsyncTask.cancel(true);
		}
		userAsyncTask = new UserAsyncTask();
		userAsyncTask.execute(GenVars.serverUrl + "/apicoupons/myaccount/MyAccountCoupons.php?task=" + task, task);
	}

	private class UserAsyncTask extends AsyncTask<String, Integer, Integer> 
	{
		String reqTask;
		String shortTask;
		DataOutputStream stream = null;
		/**
		 * Every part is followed by CRLF and a "--*****" line, and that boundary matches the one
		 * declared in the Content-Type header.
		 */
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";

		User_Result user_result;

		/**
		 * The returned 0 carries nothing. The outcome is left in user_result, which stays null
		 * when the request or the parsing fails.
		 */
		@Override
		protected Integer doInBackground(String... urls) {

			reqTask = urls[0];
			shortTask = urls[1];
			sendRequest(urls[0]);
			return 0;
		}

		/**
		 * Opens a POST connection with a 5-second connect timeout and writes the opening boundary
		 * and then one part per entry of params. The body is flushed and closed before
		 * getInputStream, so the request is complete before the reply is read. Any exception is
		 * logged and leaves user_result null. parseJson runs before the finally block disconnects,
		 * so the reply is still readable while it is parsed.
		 */
		public void sendRequest(String link) 
		{
			URL url;
			HttpURLConnection connection = null;
			try {
				url = new URL(link);
				// Open connection to URL
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST"); // Set its request to Post
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setConnectTimeout(5000);
				connection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				stream = new DataOutputStream(connection.getOutputStream());
				stream.writeBytes(twoHyphens + boundary + lineEnd);

				// params is a HashMap, so the parts are written in no fixed order.
				for (Map.Entry<String, String> entry : params.entrySet()) {
					String val_name = entry.getKey();
					String val = entry.getValue();
					addFormDataParameter(val_name, val);
				}
				stream.flush();
				stream.close();
				inputStream = connection.getInputStream();

				if (inputStream == null) {
					Log.e("GD", "inputStream IS NULL");
					return;
				}
				user_result = parseJson();

			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.e("GD", "MalformedURLException");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("GD", "Exception1");
			} finally {
				if (connection != null)
					connection.disconnect();
			}

		}

		/**
		 * Writes one part. For name "email" and value "a@b" it writes the Content-Disposition,
		 * Content-Type and Content-Length header lines, a blank line, the UTF-8 bytes of the
		 * value, CRLF and the next boundary line. An IOException is only logged and can leave the
		 * part partly written.
		 */
		private void addFormDataParameter(String name, String value) {

			try {
				stream.writeBytes("Content-Disposition: form-data; name=\""
						+ name + "\"" + lineEnd);
				stream.writeBytes("Content-Type: text/plain;charset=UTF-8"
						+ lineEnd);
				stream.writeBytes("Content-Length: " + value.length() + lineEnd);
				stream.writeBytes(lineEnd);
				stream.write(value.getBytes("UTF-8"));
				stream.writeBytes(lineEnd);
				stream.writeBytes(twoHyphens + boundary + lineEnd);
			} catch (IOException e) {
				Log.e("GD", "addFormDataParameter ERR");
			}

		}

		@Override
		protected void onCancelled(Integer result)
		{

		}

		/**
		 * Runs on the UI thread after doInBackground. The reported success is the inverse of
		 * user_result.error, and a null user_result becomes false with a fixed network message.
		 * For either login task, a context that is neither SignINActivity nor SignUPActivity gets
		 * no callback.
		 */
		@Override
		protected void onPostExecute(Integer result) 
		{
			if (shortTask.equalsIgnoreCase("loginUser")) {
				if (context instanceof SignINActivity) {
					SignINActivity activity = (SignINActivity) context;
					if(user_result != null){
						activity.onReceiveResult(!user_result.error, user_result.message);						
					}
					else {
						activity.onReceiveResult(false, "An error has occured. Please check the network settings.");	
					}
				} 
				else if (context instanceof SignUPActivity) {
					SignUPActivity activity = (SignUPActivity) context;
					if(user_result != null){
						activity.onReceiveResult(!user_result.error, user_result.message);						
					}
					else {
						activity.onReceiveResult(false, "An error has occured. Please check the network settings.");
					}
				}
			} 
			else if (shortTask.equalsIgnoreCase("loginUserFacebook")) {
				if (context instanceof SignINActivity) {
					SignINActivity activity = (SignINActivity) context;
					if(user_result != null){
						activity.onReceiveResultFB(!user_result.error, user_result.message);						
					}
					else {
						activity.onReceiveResultFB(false, "An error has occured. Please check the network settings.");	
					}
				} 
				else if (context instanceof SignUPActivity) {
					SignUPActivity activity = (SignUPActivity) context;
					if(user_result != null){
						activity.onReceiveResultFB(!user_result.error, user_result.message);						
					}
					else {
						activity.onReceiveResultFB(false, "An error has occured. Please check the network settings.");
					}
				}
			}
			else if (shortTask.equalsIgnoreCase("createUser")) {
				// The cast expects this task to come from a SignUPActivity; any other context
				// throws ClassCastException here.
				SignUPActivity activity = (SignUPActivity) context;
				if (user_result != null) {
					activity.onReceiveResult(!user_result.error, user_result.message);
				} else {
					activity.onReceiveResult(false, "An error has occured. Please check the network settings.");
				}
			} 
			else if (shortTask.equalsIgnoreCase("updateUser")) {
				// Uses the fragment field, so this task must come from the Fragment constructor.
				MyAccountFragment frag = (MyAccountFragment) fragment;
				if (user_result != null) {
					frag.onReceiveResult(!user_result.error, user_result.message);
				} else {
					frag.onReceiveResult(false, "An error has occured. Please check the network settings.");
				}
			}
			else if (shortTask.equalsIgnoreCase("resetPassword")) {
				SignINActivity activity = (SignINActivity) context;
				try {
					// A null user_result throws NullPointerException here, and the catch reports
					// it as a failure with the network message.
					activity.onResetPasswordResult(!user_result.error, user_result.message);						
				}
				catch(Exception e){
					
					activity.onResetPasswordResult(false, "An error has occured. Please check the network settings.");	
				}

			}
		}
	}

	//parse the user result json
	protected User_Result parseJson() {
		JSParserUserResult parser = new JSParserUserResult();
		User_Result result = null;
		try {
			result = parser.readJsonStream(inputStream);
		} catch (IOException e) {
			Log.e("GD", "ERROR DOWNLOAD JSON:");
			e.printStackTrace();
		}
		return result;
	}

	private void getRawJson() {
		if (inputStream != null) {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					inputStream));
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

}
