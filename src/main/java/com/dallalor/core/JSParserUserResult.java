/*
 * Parses a user-action response with top-level error, message and code keys into the User_Result
 * field, and readJsonStream returns that field. readMain fills the field directly and returns
 * nothing, so it must run before the field is read.
 */
package com.dallalor.core;

import android.util.JsonReader;
import android.util.JsonToken;

import com.dallalor.obj.User_Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JSParserUserResult {
	
	User_Result user_result = new User_Result();

	public User_Result readJsonStream(InputStream in) throws IOException {
		
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			readMain(reader);
		} finally {
			reader.close();
		}
		return user_result;
	}

	public void readMain(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("error")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        // A JSON null error flag is taken as a failure, so the result only shows
			        // success when the server sends false.
			        user_result.error = true;
			     }else{
			    	 user_result.error = reader.nextBoolean();
			     }
			}else if (name.equals("message")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        user_result.message = "";
			     }else{
			    	 user_result.message = reader.nextString();
			     }
			}else if (name.equals("code")) {
				if(reader.peek() ==JsonToken.NULL){
			        reader.nextNull();
			        // A null code becomes -1, which marks it apart from any real code such as 0.
			        user_result.code = -1;
			     }else{
			    	 user_result.code = reader.nextInt();
			     }
			}else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
		
}
