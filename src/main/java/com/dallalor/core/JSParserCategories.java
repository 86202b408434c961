/*
 * Appends each object of the top-level "items" array to the caller's list as a Category and skips
 * all other keys. readJsonStream sets the list field before readMain runs, and it closes the
 * reader even when parsing throws.
 */
package com.dallalor.core;

import android.util.JsonReader;

import com.dallalor.obj.Category;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class JSParserCategories {

	public void readJsonStream(InputStream in, List<Category> categories) throws IOException {
		this.categories = categories;
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			readMain(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Supplied by the caller and only appended to, so entries already in it are kept.
	 */
	List<Category> categories;

	public void readMain(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("items")) {
				readCategories(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	public void readCategories(JsonReader reader) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			Category category = readCategory(reader);
			categories.add(category);
		}
		reader.endArray();
	}

	/**
	 * Keys missing from the object leave those Category fields at their initial values. Unknown
	 * keys are skipped.
	 */
	public Category readCategory(JsonReader reader) throws IOException {
		Category category = new Category();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				category.id = reader.nextInt();  } 
				else if (name.equals("name")) {
				category.name= reader.nextString();} 
				else if (name.equals("parent_id")) {
				category.parent_id= reader.nextInt();
			} else if (name.equals("parent_name")) {
				category.parent_name = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return category;
	}

}
