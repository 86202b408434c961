/*
 * Shows a dialog that asks for a punch code and sends it with the card and user details as a
 * form-encoded POST to the server's setPunchCard endpoint on a background task. The reply is
 * parsed into punch_result, and the result is then either shown and handed to the calling
 * CouponDetailActivity or reported as an error. showPunchInput must run first, because it stores
 * the card and context that the request body and the result dialogs read. Each new punch cancels
 * the previous task, so only the latest reply is shown.
 */
package com.dallalor.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallalor.obj.Punch_Result;
import com.dallalor.obj.Punchcard;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ro.evtedor.RTUI.R;

public class PunchSetter {

	/**
	 * Set by showPunchInput and read later by getURLShort, the result dialogs and onPostExecute.
	 */
	Punchcard punch_card;
	Context context;
	/**
	 * Holds only the latest task; punch cancels the earlier one before starting a new one.
	 */
	PunchTask punchTask;
	/**
	 * Written by parseJson on the background thread and read by onPostExecute on the UI thread
	 * once the task has finished.
	 */
	Punch_Result punch_result;

	public void showPunchInput(Context context, Punchcard punch_card) {
		this.punch_card = punch_card;
		this.context = context;

		LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.prompt_punch_code, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);
		 
		// Declared final so the OK listener below can read the typed code when the button is
		// pressed.
		final EditText input = (EditText) promptView.findViewById(R.id.userInput);
	 
		// set dialog message
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	// get the punch code from the edit text
			    	String code= input.getText().toString();
			    	// With an empty field the dialog just closes and no request is sent.
			    	if (code==null || code.isEmpty())
			    		return;
			    	
			    	punch(code);
			    }
			  })
			.setNegativeButton("Cancel",
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			    }
			  });
	 
			// create alert dialog
		 try {
			AlertDialog alertD = alertDialogBuilder.create();
		 
			// show it
			alertD.show();
		 } catch (Exception ex) {}    
		
	}
	
	private void punch(String code){
		
		// A cancelled task returns early from both sendRequest and onPostExecute through
		// isCancelled, so an older reply cannot show a dialog after a newer punch.
		if (punchTask!=null)
			punchTask.cancel(true);
		
		punchTask = new PunchTask();
		// The task reads the endpoint URL as params[0] and the POST body as params[1].
		punchTask.execute(
				GenVars.serverUrl + "//setPunchCard",
				getURLShort(code));
	}
	
	private String getURLShort (String code) {
		String res = "";
		res+="account_id=" + punch_card.account_id;
		res+="&user_email=" + encode(GenVars.User.get_email(context));
		res+="&punchcard_id=" + punch_card.id;
		res+="&punch_code=" + encode(code);
		return res;
	}

	// Form-encodes a parameter value so characters such as '&' or '+' cannot alter the POST body
	private String encode (String value) {
		// A null value is sent as the literal text null rather than being left out.
		if (value == null)
			return "null";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback to the raw
			// value is not expected to run.
			return value;
		}
	}
	

	/**
	 * With no stream, or if reading fails, punch_result is null.
	 */
	protected void parseJson(InputStream inputStream) {
	    
		JSParserPunchResult parser = new JSParserPunchResult();
		// Clearing the field before reading means a failed read leaves it null rather than keeping
		// the reply from an earlier punch.
		punch_result = null;
		try {	
			if (inputStream != null)
				punch_result = parser.readJsonStream(inputStream); 
		} catch (IOException e) {
	        Log.e("GD", "ERROR DOWNLOAD JSON:");
	        e.printStackTrace();
		}
	}
	
    /**
     * Uses the same layout and view as showMessage but adds a "Punch Error" title; any exception
     * from creating or showing the dialog is ignored.
     */
    private void showError(String error){
    	LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.prompt_message_punch, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);
		 
		final TextView txt_error = (TextView) promptView.findViewById(R.id.txt_error);
		txt_error.setText(error);
		
	 
		// set dialog message
		alertDialogBuilder
			.setTitle("Punch Error")
			.setCancelable(false)
			.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	dialog.dismiss();
			    }
			  });
	 
			// create alert dialog
		 try {
			AlertDialog alertD = alertDialogBuilder.create();
		 
			// show it
			alertD.show();
		 } catch (Exception ex) {}    
    }
    
    private void showMessage(String message){
    	LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.prompt_message_punch, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);
		 
		final TextView txt_error = (TextView) promptView.findViewById(R.id.txt_error);
		txt_error.setText(message);
		
	 
		// set dialog message
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	dialog.dismiss();
			    }
			  });
	 
			// create alert dialog
		 try {
			AlertDialog alertD = alertDialogBuilder.create();
		 
			// show it
			alertD.show();
		 } catch (Exception ex) {}    
    }
    
	/**
	 * Sends the request off the UI thread and then reports the outcome through onPostExecute; the
	 * return value of doInBackground is always 0 and is not used.
	 */
	private class PunchTask extends AsyncTask<String, Integer, Integer>{

		/**
		 * Set when the connection throws an IOException; onPostExecute uses it to tell an error
		 * reply from a success reply, since both are parsed into punch_result.
		 */
		boolean error;
		
		@Override
		protected Integer doInBackground(String... params) {
			String url = params[0];
			String urlShort = params[1];
			sendRequest(url, urlShort);
			return 0;
		}
		
		/**
		 * HttpURLConnection.getInputStream throws an IOException for HTTP error statuses, so the
		 * catch block parses the error stream instead and the server's error JSON still reaches
		 * punch_result.
		 */
		protected void sendRequest(String url_string, String params) {  
			 
			if (isCancelled()) 
				return;
	       HttpURLConnection conn = null;
	       InputStream inputStream = null;
	       try {
	          URL url = new URL(url_string);
	          conn = (HttpURLConnection) url.openConnection(); 
	          
	          conn.setRequestMethod("POST");
	          conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded"); 
	          conn.setUseCaches (false);
	          conn.setDoInput(true);
	          conn.setDoOutput(true);
	          
	          // writeBytes keeps only the low byte of each char, so the body depends on encode
	          // turning the user-supplied text into ASCII.
	          DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
	          wr.writeBytes (params);
	          wr.flush ();
	          wr.close ();

	          inputStream = conn.getInputStream(); 

	 		  if (inputStream == null)
	 				Log.e("GD", " inputStream IS NULL");
	 			
	 		  // A task cancelled while it waited for the reply stops here and does not overwrite
	 		  // punch_result.
	 		  if (isCancelled()) 
	 				return;

	          // Parsing this json input
	        parseJson(inputStream);
	       } 
	       catch (IOException e) { 
	    	   error = true;
	    	   inputStream = conn.getErrorStream();
	    	   parseJson(inputStream);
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
			if (isCancelled()) 
				return;
			// On success the message is shown and the result is passed to the activity. On error a
			// dialog appears only when error_message is non-empty. No readable reply is a network
			// error.
			if (punch_result == null)
				showError("An error has occured. Please check the network settings.");
			else if (!error) {
				showMessage(punch_result.message);
				// The cast requires the context passed to showPunchInput to be a
				// CouponDetailActivity; any other context throws ClassCastException here.
				CouponDetailActivity cda = (CouponDetailActivity)context;
				cda.onReceivePunchResult(punch_result);
			}
			else
				if (punch_result.error_message!=null && !punch_result.error_message.isEmpty())
					showError(punch_result.error_message);
		}
	}
	
}
