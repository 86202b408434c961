/*
 * Parses a punch response into one Punch_Result that all three methods write into. readJsonStream
 * opens a UTF-8 JsonReader and calls readMain. readMain fills message, punch_limit and
 * punch_usage, and for a nested "error" object it calls readError, which adds error_message and
 * error_code to the same instance. Because the result is a field created once per parser, a second
 * readJsonStream call on the same parser returns the same object. Any field the second response
 * lacks keeps its value from the first.
 */
package com.dallalor.core;

import android.util.JsonReader;
import android.util.JsonToken;

import com.dallalor.obj.Punch_Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JSParserPunchResult {
	
	Punch_Result punch_result = new Punch_Result();

	public Punch_Result readJsonStream(InputStream in) throws IOException {
		
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			punch_result = readMain(reader);
		} finally {
			reader.close();
		}
		return punch_result;
	}

	public Punch_Result readMain(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("message")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        punch_result.message = ("");
			     }else{
			    	 punch_result.message = reader.nextString();
			     }
			}else if (name.equals("punch_limit")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        punch_result.punch_limit= 0;
			     }else{
			    	 punch_result.punch_limit= reader.nextInt();
			     }
			}else if (name.equals("punch_usage")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        punch_result.punch_usage= 0;
			     }else{
			    	 punch_result.punch_usage= reader.nextInt();
			     }
			}else if (name.equals("error")) {
				// The return value of readError is not needed here, because readError writes
				// straight into punch_result.
				readError(reader);
			}else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return punch_result;
	}
	
	public Punch_Result readError(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("message")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        punch_result.error_message = ("");
			     }else{
			    	 punch_result.error_message = reader.nextString();
			     }
			}else if (name.equals("code")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        punch_result.error_code = "";
			     }else{
			    	 // The error code is kept as a string, so a numeric code such as 5 in the JSON
			    	 // is stored as "5".
			    	 punch_result.error_code = reader.nextString();
			     }
			}else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return punch_result;
	}
	
	
	
	
}
