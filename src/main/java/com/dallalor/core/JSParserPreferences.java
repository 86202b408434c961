/*
 * Parses a JSON preferences response into a Preference_Result and publishes it through
 * GenVars.preferences. readJsonStream wraps the stream in a UTF-8 JsonReader and calls readMain.
 * readMain finds the top-level object that holds the record and hands it to readPref, which fills
 * it key by key. The parsed record waits in the preferences field between readMain and the
 * assignment to GenVars, so both steps must run on the same instance and in that order.
 */
package com.dallalor.core;

import android.util.JsonReader;
import android.util.JsonToken;

import com.dallalor.obj.Preference_Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JSParserPreferences {
	
	Preference_Result preferences;

	public void readJsonStream(InputStream in) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			readMain(reader);
			// This line runs only after readMain returns normally. If parsing throws, the
			// exception passes up, the reader is still closed by the finally block, and
			// GenVars.preferences keeps its earlier value.
			GenVars.preferences = preferences;
		} finally {
			reader.close();
		}
	}

	public void readMain(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Both the "usersPreferences" and "error" objects go through readPref, so whichever
			// comes later in the response wins. If neither is present, preferences keeps its
			// previous value, which is null on a new instance.
			if (name.equals("usersPreferences")) {
				preferences = readPref(reader);
			}else if (name.equals("error")) {
				preferences = readPref(reader);
			}else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	public Preference_Result readPref(JsonReader reader) throws IOException {
		Preference_Result pref = new Preference_Result();
		
		reader.beginObject();
		
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				// Every key follows the same pattern. A JSON null is consumed with nextNull and
				// replaced by a default (0, "", false or null), so the reader stays in step with
				// the stream.
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.id = 0;
			      }else{
			    	pref.id = reader.nextInt();
			      }
			} else if (name.equals("user_id")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.user_id = 0;
			      }else{
			    	  pref.user_id = reader.nextInt();
			      }
			} else if (name.equals("email")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.email = "";
			      }else{
			    	  pref.email = reader.nextString();
			      }
			} else if (name.equals("distance")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.distance = 0;
			      }else{
			    	  pref.distance = reader.nextInt();
			      }
			} else if (name.equals("categories")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.setCategories("");
			      }else{
			    	  pref.setCategories(reader.nextString());
			      }
			} else if (name.equals("ereceipt")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.ereceipt = false;
			      }else{
			    	  // The flag arrives as a string, and only "1" gives true. Values such as "0",
			    	  // "true" or "yes" all give false.
			    	  pref.ereceipt = reader.nextString().equalsIgnoreCase("1");
			      }
			} else if (name.equals("notifications")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.notifications = "";
			      }else{
			    	  pref.notifications = reader.nextString();
			      }
			} else if (name.equals("notifications_silent")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.notifications_silent = "";
			      }else{
			    	  pref.notifications_silent = reader.nextString();
			      }
			} else if (name.equals("wallet_code")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.wallet_code = null;
			      }else{
			    	  pref.wallet_code = reader.nextString();
			    	  // A literal "null" string is treated the same as a JSON null, so callers can
			    	  // check wallet_code against null alone.
			    	  if(pref.wallet_code.equalsIgnoreCase("null"))
			    		  pref.wallet_code = null;
			      }
			} else if (name.equals("wallet_coupons")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.setWalletCoupons("");
			      }else{
			    	  pref.setWalletCoupons(reader.nextString());
			      }
			} else if (name.equals("view_zip")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.view_zip = ("");
			      }else{
			    	  pref.view_zip= reader.nextString();
			      }
			} else if (name.equals("code")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.error_code = 0;
			      }else{
			    	  pref.error_code= reader.nextInt();
			      }
			
			} else if (name.equals("message")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        pref.error_message = "";
			      }else{
			    	  pref.error_message= reader.nextString();
			      }
			}else {
				// Unknown keys are skipped together with their whole value, nested objects
				// included, so extra server fields do not break parsing.
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return pref;
	}
	
}
