/*
 * Reads a JSON reply into an EM_Result. A nested "error" object supplies code and message, and a
 * top-level "message" sets the message. readJsonStream returns the set_result field after closing
 * the reader.
 */
package com.dallalor.core;

import android.util.JsonReader;
import android.util.JsonToken;

import com.dallalor.obj.EM_Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JSParserEMResult {

	/**
	 * Starts non-null, so a reply without "error" still returns an object.
	 */
	EM_Result set_result=new EM_Result();
	
	public EM_Result readJsonStream(InputStream in) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			readMain(reader);
		} finally {
			reader.close();
		}
		return set_result;
	}

	public void readMain(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("error")) {
				// This replaces the whole result, so key order decides the message. With "message"
				// before "error", the top-level text is lost. With "message" after "error", it
				// overwrites the error's message.
				set_result=readResult(reader);
			} else if (name.equals("message")) {
				if (reader.peek()==JsonToken.NULL){
					reader.nextNull();
					set_result.message = "";
				} else
				set_result.message = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	public EM_Result readResult(JsonReader reader) throws IOException {
		EM_Result res = new EM_Result();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("code")) {
				if (reader.peek()==JsonToken.NULL){
					reader.nextNull();
					res.code = "";
				} else
				res.code = reader.nextString();
			} else if (name.equals("message")) {
				if (reader.peek()==JsonToken.NULL){
					reader.nextNull();
					res.message = "";
				} else
				res.message = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return res;
	}

}
