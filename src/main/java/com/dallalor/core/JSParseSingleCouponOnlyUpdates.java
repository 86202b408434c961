/*
 * Fills in one coupon object from a single JSON object: the coupon's rating, a newly built place
 * with its hours and reviews, a punchcard, the merchant image and the punchcard url.
 * readJsonStream puts the target in the coupon field, and every read method writes into that
 * field. The url is held back until the whole object has been read and only then copied onto the
 * punchcard, so the "merchant_punchcard_url" and "punchcards" keys may come in either order.
 * Top-level keys other than these five are skipped, and nothing is returned: the caller reads the
 * results from the object it passed.
 */
package com.dallalor.core;

import android.util.JsonReader;
import android.util.JsonToken;

import com.dallalor.obj.CouponPlace;
import com.dallalor.obj.CouponReview;
import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.obj.Punchcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

public class JSParseSingleCouponOnlyUpdates {

	CouponsSearch_Result coupon;
	/**
	 * Buffered during parsing because the punchcard it belongs to may not exist yet when this key
	 * is read. A JSON null is stored as an empty string.
	 */
	private String merchant_punchcard_url;

	public void readJsonStream(InputStream in, CouponsSearch_Result coupon) throws IOException {
		this.coupon = coupon;
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			readMain(reader);
		} finally {
			reader.close();
		}
		
		// This tests the argument, not the field. When null was passed, readMain builds a new
		// coupon only in the field and the url is not copied onto it. The url is also not copied
		// when no punchcard was set.
		if (coupon!=null && coupon.punchcard!=null){
			coupon.punchcard.merchant_punchcard_url = merchant_punchcard_url;
		}
			
	}

	public void readMain(JsonReader reader) throws IOException {
		if (coupon == null)
			coupon = new CouponsSearch_Result();
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("coupon")) {
				readCoupon(reader);
			} else if (name.equals("place")) {
				readPlace(reader);
			} else if (name.equals("punchcards")) {
				readPunchcards(reader);
			} else if (name.equals("merchant_punchcard_url")) {
				// A JSON null has to be consumed with nextNull before the loop can move on. Here,
				// and for merchant_image below, it is stored as an empty string rather than null.
				if(reader.peek()==JsonToken.NULL){
					reader.nextNull();
					merchant_punchcard_url = "";
				} else
				merchant_punchcard_url = reader.nextString(); }
			  else if (name.equals("merchant_image")) {
				if(reader.peek()==JsonToken.NULL){
					reader.nextNull();
					coupon.merchant_image = "";
				} else
				coupon.merchant_image = reader.nextString(); }
			  else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Reads only "rating" from the nested coupon object and skips every other key. nextString also
	 * returns numbers in string form, so 4.5 and "4.5" both give 4.5. A null, or text that
	 * Double.parseDouble rejects such as "n/a", gives 0.
	 */
	public void readCoupon(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("rating")) {
				if(reader.peek()==JsonToken.NULL) {
					reader.nextNull();
					coupon.rating = 0;
				} else {
					String s = reader.nextString();
					try{
						coupon.rating = Double.parseDouble(s);
					} catch (Exception e){ coupon.rating=0;}
				}
				
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

	}

	public void readPlace(JsonReader reader) throws IOException {

		// The place is replaced before its type is checked. A null or non-object "place" value
		// therefore still leaves an empty CouponPlace in place of any earlier one.
		coupon.place = new CouponPlace();

		if (reader.peek() == JsonToken.BEGIN_OBJECT) {
			reader.beginObject();
			while (reader.hasNext()) {
				// A token that is not a name is skipped here, instead of making nextName throw.
				if (reader.peek() != JsonToken.NAME) {
					reader.skipValue();
					continue;
				}
				String name = reader.nextName();

				if (name.equals("id"))
					coupon.place.id = reader.nextInt();
				else if (name.equals("name")) {
					coupon.place.name = reader.nextString();
				} else if (name.equals("opening_hours")) {
					if (reader.peek() == JsonToken.NULL){
						reader.nextNull();
						coupon.place.opening_hours = null;
					}	else
					readHours(reader, coupon);
				} else if (name.equals("reviews")) {
					if (reader.peek() == JsonToken.NULL){
						reader.nextNull();
						coupon.place.reviews = null;
					}	else {
					// Reviews arrive as a JSON string that holds an encoded array, not as a nested
					// array. readReviews parses them with a second reader.
					String reviews = reader.nextString();
					readReviews(reviews);
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			return;
		}
		reader.skipValue();
	}

	public void readHours(JsonReader reader, CouponsSearch_Result coupon) throws IOException {

		// Handles only the array form. A single readHour call consumes the whole array.
		if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			reader.beginArray();
			while (reader.hasNext()) {
				readHour(reader, coupon);
			}
			reader.endArray();
			return;
		}

	}

	/**
	 * Although called from a per-element loop, this starts a new list and reads strings until the
	 * array ends. So ["Mon 9-5","Tue 9-5"] becomes one list of two entries, and the loop in
	 * readHours runs once. An empty array never reaches here, so opening_hours keeps whatever
	 * value the new CouponPlace gave it.
	 */
	public void readHour(JsonReader reader, CouponsSearch_Result coupon) throws IOException {

		coupon.place.opening_hours = new ArrayList<String>();
		while (reader.hasNext()) {
			String wh = reader.nextString();
			coupon.place.opening_hours.add(wh);
		}

	}

	public void readReviews(String reviews) {

		// The list is created before the empty check, so a null or empty string yields an empty
		// list. readReview relies on this list existing before it appends.
		coupon.place.reviews = new ArrayList<CouponReview>();

		if (reviews == null || reviews.isEmpty())
			return;

		// An IOException, including MalformedJsonException for badly formed text, stops parsing
		// and is swallowed. Reviews added before the failure stay in the list.
		try {
			JsonReader sreader = new JsonReader(new StringReader(reviews));
			sreader.beginArray();
			while (sreader.hasNext()) {
				readReview(sreader, coupon);
			}
			sreader.endArray();
		} catch (IOException e) {
		}

	}

	/**
	 * Null author and text become empty strings, and null rating and time become 0. Rating is read
	 * as an int and time as a long.
	 */
	public void readReview(JsonReader reader, CouponsSearch_Result coupon) throws IOException {
		CouponReview review = new CouponReview();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("author_name")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					review.author_name ="";
				} else
				review.author_name = reader.nextString();
			} else if (name.equals("text")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					review.text ="";
				} else
				review.text = reader.nextString();
			} else if (name.equals("rating")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					review.rating = 0;
				} else
				review.rating = reader.nextInt();
			} else if (name.equals("time")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					review.time = 0;
				} else
				review.time = reader.nextLong();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		coupon.place.reviews.add(review);

	}

	public void readPunchcards(JsonReader reader) throws IOException {

		if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			reader.beginArray();

			while (reader.hasNext()) {
				readPunchcard(reader);
			}
			reader.endArray();
			return;
		}
		// Any value that is not an array, including null, is skipped so the top-level loop stays
		// in step with the stream.
		reader.skipValue();
	}

	public void readPunchcard(JsonReader reader) throws IOException {

		Punchcard punchcard = new Punchcard();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				// Null id, punch_limit and punch_usage become -1. Null string fields become empty
				// strings.
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					punchcard.id = -1;
				} else 
					punchcard.id = reader.nextInt();
			} else if (name.equals("account_id")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					punchcard.account_id = "";
				} else 
					punchcard.account_id = reader.nextString();
			} else if (name.equals("punch_name")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					punchcard.punch_name= "";
				} else 
					punchcard.punch_name = reader.nextString();
			} else if (name.equals("punch_offer")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					punchcard.punch_offer = "";
				} else 
					punchcard.punch_offer = reader.nextString();
			} else if (name.equals("punch_image")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					punchcard.punch_image = "";
				} else 
					punchcard.punch_image = reader.nextString();
			} else if (name.equals("punch_limit")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					punchcard.punch_limit = -1;
				} else 
					punchcard.punch_limit = reader.nextInt();
			} else if (name.equals("punch_usage")) {
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					punchcard.punch_usage = -1;
				} else 
					punchcard.punch_usage = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// Each entry overwrites coupon.punchcard, so for [{"id":1},{"id":2}] only the card with id
		// 2 remains.
		coupon.punchcard = punchcard;

	}

}
