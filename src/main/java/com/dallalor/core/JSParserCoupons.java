/*
 * Turns a coupon search response into CouponsSearch_Result objects appended to the caller's list.
 * readMain walks the top-level object. The "coupons" array goes through readCoupons and
 * readCoupon, which map each coupon's keys onto fields and hand a nested "locations" array to
 * readLocations and readLocation. "count" and "coupon_image_url" are kept in fields and stamped
 * onto each coupon as it is read. "zip_location" is written into static fields of GenVars, which
 * outlive this parser. The order of top-level keys matters, as explained at readCoupons.
 */
package com.dallalor.core;

import android.util.JsonReader;
import android.util.JsonToken;

import com.dallalor.obj.CouponLocation;
import com.dallalor.obj.CouponsSearch_Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class JSParserCoupons {

	public void readJsonStream(InputStream in, List<CouponsSearch_Result> coupons) throws IOException {
		this.coupons = coupons;
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			readMain(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Set by readJsonStream before parsing. Coupons are only appended to it.
	 */
	List<CouponsSearch_Result> coupons;
	/**
	 * Public so callers can read the total after parsing. On a fresh parser it stays 0 when the
	 * key is absent.
	 */
	public int count;
	/**
	 * Image url copied onto every coupon that is read after this key.
	 */
	private String image_url;

	public void readMain(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("coupons")) {
				readCoupons(reader);
			} else if (name.equals("count")) {
				count = reader.nextInt();
			} else if (name.equals("zip_location")) {
				readZipLocation(reader);
			} else if (name.equals("coupon_image_url")) {
				image_url = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * count and image_url are copied as they stand at the moment each coupon is read. They reach
	 * the coupons only if "count" and "coupon_image_url" come before "coupons" in the stream. If
	 * the array comes first, a fresh parser stamps 0 and null on every coupon.
	 */
	public void readCoupons(JsonReader reader) throws IOException {

		reader.beginArray();
		while (reader.hasNext()) {
			CouponsSearch_Result coupon = readCoupon(reader);
			coupon.count = count;
			coupon.coupon_image_url = image_url;
			coupons.add(coupon);
		}
		reader.endArray();

	}

	/**
	 * Builds one coupon from its object and skips unknown keys. Most optional strings turn a JSON
	 * null into an empty string, but "website" and "locations" keep null.
	 */
	public CouponsSearch_Result readCoupon(JsonReader reader) throws IOException {
		CouponsSearch_Result coupon = new CouponsSearch_Result();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				coupon.id = reader.nextInt();
			} else if (name.equals("merchant_id")) {
				coupon.merchant_id = reader.nextString();
			} else if (name.equals("name")) {
				coupon.name = reader.nextString();
			} else if (name.equals("description")) {
				coupon.description = reader.nextString();
			} else if (name.equals("filename")) {
				coupon.filename = reader.nextString();
			} else if (name.equals("cycle")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.cycle ="";
				} else
					coupon.cycle = reader.nextString();
			} else if (name.equals("title")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.title ="";
				} else
					coupon.title = reader.nextString();
			} else if (name.equals("title2")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.title2 ="";
				} else
					coupon.title2 = reader.nextString();
			} else if (name.equals("title3")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.title3 ="";
				} else
					coupon.title3 = reader.nextString();
			} else if (name.equals("title4")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.title4 ="";
				} else
					coupon.title4 = reader.nextString();
			} else if (name.equals("title5")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.title5 ="";
				} else
					coupon.title5 = reader.nextString();
			} else if (name.equals("lat")) {
				// lat and lng are read as doubles. nextDouble also parses a number sent as a
				// string, such as "40.7".
				coupon.lat = reader.nextDouble();
			} else if (name.equals("lng")) {
				coupon.lng = reader.nextDouble();
			} else if (name.equals("alias")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.alias ="";
				} else
					coupon.alias = reader.nextString();
			} else if (name.equals("address")) {
				coupon.address = reader.nextString();
			} else if (name.equals("city")) {
				coupon.city = reader.nextString();
			} else if (name.equals("rating")) {
				// nextString returns numbers in string form too, so the rating may arrive as 4 or
				// "4". Text that Double.parseDouble rejects, such as "n/a", gives 0.
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.rating = 0;
				} else {
					try {
						coupon.rating = Double.parseDouble(reader.nextString());
					} catch (NumberFormatException e) {
						coupon.rating = 0;
					}
				}
			} else if (name.equals("width")) {
				// Width and height must be whole numbers: 320 or "320" gives 320. A value of 12.5
				// makes Integer.parseInt throw NumberFormatException, and the field becomes 0.
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.width = 0;
				} else {
					try {
						coupon.width = Integer.parseInt(reader.nextString());
					} catch (NumberFormatException e) {
						coupon.width = 0;
					}
				}
			} else if (name.equals("height")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.height = 0;
				} else {
					try {
						coupon.height = Integer.parseInt(reader.nextString());
					} catch (NumberFormatException e) {
						coupon.height = 0;
					}
				}
			} else if (name.equals("state")) {
				coupon.state = reader.nextString();
			} else if (name.equals("zip")) {
				coupon.zip = reader.nextString();
			} else if (name.equals("business_email")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.business_email ="";
				} else
					coupon.business_email = reader.nextString();

			} else if (name.equals("phone")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.phone ="";
				} else
					coupon.phone = reader.nextString();

			} else if (name.equals("image_timestamp")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.image_timestamp ="";
				} else
					coupon.image_timestamp = reader.nextString();

			} else if (name.equals("merchant_image")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					coupon.merchant_image ="";
				} else
					coupon.merchant_image = reader.nextString();

			} else if (name.equals("locations")) {
				// A null locations value leaves the list null rather than empty, so readers of
				// coupon.locations have to check for null.
				if (reader.peek()==JsonToken.NULL) {
					reader.nextNull();
					coupon.locations = null;
				} else
					readLocations(reader, coupon);
			} else if (name.equals("website")) {
				if (reader.peek()==JsonToken.NULL) {
					reader.nextNull();
					coupon.website = null;
				} else
					coupon.website = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return coupon;
	}

	/**
	 * readLocation parses each element and appends it to the coupon's list. An empty array adds
	 * nothing and does not create the list.
	 */
	public void readLocations(JsonReader reader, CouponsSearch_Result coupon) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			readLocation(reader, coupon);
		}
		reader.endArray();
	}

	/**
	 * Every known key is stored as a string, with null turned into an empty string. lat and lng
	 * stay strings here, so 40.7 becomes "40.7", unlike the doubles on the coupon itself.
	 */
	public void readLocation(JsonReader reader, CouponsSearch_Result coupon) throws IOException {
		CouponLocation location = new CouponLocation();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.id ="";
				} else
					location.id = reader.nextString();
			} else if (name.equals("filename")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.filename ="";
				} else
					location.filename = reader.nextString();
			} else if (name.equals("title")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.title ="";
				} else
					location.title = reader.nextString();
			} else if (name.equals("title2")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.title2 ="";
				} else
					location.title2 = reader.nextString();
			} else if (name.equals("title3")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.title3 ="";
				} else
					location.title3 = reader.nextString();
			} else if (name.equals("title4")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.title4 ="";
				} else
					location.title4 = reader.nextString();
			} else if (name.equals("title5")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.title5 ="";
				} else
					location.title5 = reader.nextString();
			} else if (name.equals("alias")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.alias ="";
				} else
					location.alias = reader.nextString();
			} else if (name.equals("phone")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.phone ="";
				} else
					location.phone = reader.nextString();
			} else if (name.equals("category_title")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.category_title ="";
				} else
					location.category_title = reader.nextString();
			} else if (name.equals("store")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.store ="";
				} else
					location.store = reader.nextString();
			} else if (name.equals("number")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.number ="";
				} else
					location.number = reader.nextString();
			} else if (name.equals("name")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.name ="";
				} else
					location.name = reader.nextString();
			} else if (name.equals("address")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.address ="";
				} else
					location.address = reader.nextString();
			} else if (name.equals("city")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.city ="";
				} else
					location.city = reader.nextString();
			} else if (name.equals("state")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.state ="";
				} else
					location.state = reader.nextString();
			} else if (name.equals("zip")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.zip ="";
				} else
					location.zip = reader.nextString();
			} else if (name.equals("lat")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.lat ="";
				} else
					location.lat = reader.nextString();
			} else if (name.equals("lng")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.lng ="";
				} else
					location.lng = reader.nextString();
			} else if (name.equals("expire_date")) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					location.expire_date ="";
				} else
					location.expire_date = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// The list is created on the first location only. It stays unchanged for an empty array,
		// and later locations append to the same list.
		if (coupon.locations == null)
			coupon.locations = new ArrayList<CouponLocation>();

		coupon.locations.add(location);
	}

	/**
	 * Writes straight into global GenVars fields, so the last parsed response decides the zip,
	 * city and state seen elsewhere. Keys absent from the object leave the previous values in
	 * place.
	 */
	public void readZipLocation(JsonReader reader) throws IOException {

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("zip")) {
				GenVars.zip = reader.nextString();
			} else if (name.equals("city")) {
				GenVars.city= reader.nextString();
			} else if (name.equals("state")) {
				GenVars.state = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

	}
}
