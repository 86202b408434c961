/*
 * Turns one coupon JSON response into a CouponsSearch_Result by streaming it with Android's
 * JsonReader. readJsonStream opens the reader and calls readMain, which passes the top-level
 * "coupon", "place" and "punchcards" values to their own readers, and those write straight into
 * the shared coupon field. Reviews arrive as a string holding JSON and are parsed by a second
 * reader in readReviews. The two URL fields are collected during the pass and copied onto the
 * result only after the whole object is read. Because coupon, image_url and merchant_punchcard_url
 * live on the instance, a second parse with the same object writes into the same holder and can
 * keep values from the first.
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

/**
 * Parse JSON response from servers
 */
public class JSParseSingleCoupon {

    /**
     * Created by readMain when null, or supplied by the second readJsonStream. Every read method
     * below writes into it, so readMain must run before the others.
     */
    CouponsSearch_Result coupon; // the main coupon holder

    private String image_url; // the coupon image url
    private String merchant_punchcard_url; // the merchant punchcard url

    /**
     * Read the whole json response
     *
     * @param in
     * @return result of coupons
     * @throws IOException
     */
    public CouponsSearch_Result readJsonStream(InputStream in) throws IOException {
        // The stream is decoded as UTF-8. Closing the JsonReader in finally also closes the reader
        // wrapped around in, even when parsing throws.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            readMain(reader);
        } finally {
            reader.close();
        }
        // The punchcard object exists only once "punchcards" has been read, and that key may come
        // after "merchant_punchcard_url" in the response. The URL is therefore attached here,
        // after the whole object is consumed, and it is dropped when there is no punchcard.
        if (coupon!=null)
        {
            coupon.coupon_image_url = image_url; //coupon image url
            if (coupon.punchcard!=null)
                coupon.punchcard.merchant_punchcard_url=merchant_punchcard_url; //merhcant punchcard url
        }
        return coupon;
    }

    public void readJsonStream(InputStream in,CouponsSearch_Result coupon) throws IOException {
        // Setting the field first makes readMain fill the caller's holder instead of creating its
        // own, so the results appear in the passed object and nothing is returned.
        this.coupon = coupon;
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            readMain(reader);
        } finally {
            reader.close();
        }
        if (coupon!=null)
        {
            coupon.coupon_image_url = image_url; //coupon image url
            if (coupon.punchcard!=null)
                coupon.punchcard.merchant_punchcard_url=merchant_punchcard_url; //merhcant punchcard url
        }
    }

    /**
     * Read the main data from json response
     *
     * @param reader
     * @throws IOException
     */
    public void readMain(JsonReader reader) throws IOException {
        //init coupon holder
        if (coupon == null) coupon = new CouponsSearch_Result();

        // The response must be a JSON object. Keys not listed below are consumed with skipValue,
        // so the reader stays aligned on the next name.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("coupon")) {
                readCoupon(reader);//the coupon data
            } else if (name.equals("place")) {
                readPlace(reader);//the place data
            } else if (name.equals("punchcards")) {
                readPunchcards(reader);//the punchard(s) data
            }  else if (name.equals("coupon_image_url")) {
                image_url = reader.nextString();//the coupon image url
            } else if (name.equals("merchant_punchcard_url")) {
                // A null merchant_punchcard_url becomes an empty string rather than null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    merchant_punchcard_url = "";
                } else
                merchant_punchcard_url = reader.nextString();//the merchant punchcard url
            }
            else if (name.equals("merchant_image")) {
                // merchant_image may appear both here and inside "coupon". Both branches write the
                // same field, so whichever comes later in the stream wins.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    coupon.merchant_image = "";
                } else {
                    coupon.merchant_image = reader.nextString();//the merchant image url
                }
            }

            else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Read the coupon information
     *
     * @param reader
     * @throws IOException
     */
    public void readCoupon(JsonReader reader) throws IOException {
        // Each key sets one coupon field. String fields without a null check take a string or a
        // number, since Android's nextString also returns a number as text.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // nextInt accepts 12 or "12", but 12.5 throws NumberFormatException.
                coupon.id = reader.nextInt();// coupon id
            } else if (name.equals("merchant_id")) {
                coupon.merchant_id = reader.nextString(); //merchant id
            } else if (name.equals("name")) {
                coupon.name = reader.nextString(); //coupon name
            } else if (name.equals("description")) {
                coupon.description = reader.nextString(); //coupon description
            } else if (name.equals("filename")) {
                coupon.filename = reader.nextString(); //coupon filename location
            } else if (name.equals("title")) {
                coupon.title = reader.nextString(); //coupon title
            } else if (name.equals("title2")) {
                coupon.title2 = reader.nextString(); //coupon title 2
            } else if (name.equals("title3")) {
                coupon.title3 = reader.nextString(); //coupon title 3
            } else if (name.equals("title4")) {
                coupon.title4 = reader.nextString(); //coupon title 4
            } else if (name.equals("website")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    // Only website keeps null for a JSON null; alias, cycle, business_email and
                    // phone get an empty string instead.
                    coupon.website = null;
                } else
                    coupon.website = reader.nextString(); //the website
            } else if (name.equals("alias")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    coupon.alias = "";
                } else
                    coupon.alias = reader.nextString(); //coupon alias
            } else if (name.equals("cycle")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    coupon.cycle = "";
                } else
                    coupon.cycle = reader.nextString(); //coupon cycle
            } else if (name.equals("width")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    coupon.width = 0;
                } else {
                    try {
                        // The width is read as text and then parsed, so both 320 and "320" give
                        // 320, while "320.5" or "auto" fail parseInt and give 0.
                        coupon.width = Integer.parseInt(reader.nextString()); //coupon width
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
                        // The height follows the same rule: a null or a value that is not a whole
                        // number gives 0.
                        coupon.height = Integer.parseInt(reader.nextString());
                    } catch (NumberFormatException e) {
                        coupon.height = 0;
                    }
                }
            } else if (name.equals("title5")) {
                coupon.title5 = reader.nextString(); // coupon title 5
            } else if (name.equals("lat")) {
                // nextDouble accepts a number or a numeric string, so 40.7 and "40.7" give the
                // same latitude.
                coupon.lat = reader.nextDouble(); // the coupon latitude
            } else if (name.equals("lng")) {
                coupon.lng = reader.nextDouble(); // the coupon longitude
            } else if (name.equals("address")) {
                coupon.address = reader.nextString(); // the coupon address
            } else if (name.equals("city")) {
                coupon.city = reader.nextString(); // the coupon city
            } else if (name.equals("rating")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    coupon.rating = 0;
                } else {
                    try {
                        // A rating such as 4.5 or "4.5" becomes 4.5f. Text that fails to parse is
                        // ignored and leaves rating as it was.
                        String rating = reader.nextString(); // the coupon rating
                        coupon.rating = Float.parseFloat(rating);
                    } catch (Exception e) {
                    }
                }
            } else if (name.equals("state")) {
                coupon.state = reader.nextString(); // the coupon state
            } else if (name.equals("zip")) {
                coupon.zip = reader.nextString(); // the coupon zip
            } else if (name.equals("business_email")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    coupon.business_email = "";
                } else
                    coupon.business_email = reader.nextString(); // the business mail
            } else if (name.equals("phone")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    coupon.phone = "";
                } else
                    coupon.phone = reader.nextString(); // the business phone
            }
            else if (name.equals("merchant_image")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    coupon.merchant_image = "";
                } else {
                    coupon.merchant_image = reader.nextString();// the merchant image url
                }
            }

            else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Read the place information
     *
     * @param reader
     * @throws IOException
     */
    public void readPlace(JsonReader reader) throws IOException {
        // The new CouponPlace is made before the value is checked, so a null or non-object "place"
        // still leaves an empty place rather than null. It also replaces any place left from an
        // earlier parse.
        coupon.place = new CouponPlace();

        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.peek() != JsonToken.NAME) { //mind the peek
                    reader.skipValue();
                } else {
                    String name = reader.nextName();
                    if (name.equals("id")) {
                        coupon.place.id = reader.nextInt(); //the place id
                    } else if (name.equals("name")) {
                        coupon.place.name = reader.nextString(); //the place name
                    } else if (name.equals("opening_hours")) {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                            coupon.place.opening_hours = null;
                        } else
                            readHours(reader, coupon); //the place opening hours
                    } else if (name.equals("reviews")) {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                            coupon.place.reviews = null;
                        } else {
                            // The reviews value is a string whose contents are themselves JSON, so
                            // it is parsed separately rather than stepped into with this reader.
                            String reviews = reader.nextString();
                            readReviews(reviews);
                        } // the place reviews
                    } else {
                        reader.skipValue();
                    }
                }
            }
            reader.endObject();
        } else {
            reader.skipValue();
        }
    }

    /**
     * Read the punch cards from the json response
     *
     * @param reader
     * @throws IOException
     */
    public void readPunchcards(JsonReader reader) throws IOException {
        // Only an array value is read; each element is an object handled by readPunchcard. Any
        // other value, such as null, is skipped.
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                // Each element builds a new Punchcard and assigns it to coupon.punchcard, so for
                // an array of three only the last one is kept. An empty array leaves punchcard as
                // it was.
                readPunchcard(reader);
            }
            reader.endArray();
        } else
            reader.skipValue();
    }

    /**
     * Read the individual punch card
     *
     * @param reader
     * @throws IOException
     */
    public void readPunchcard(JsonReader reader) throws IOException {

        // Missing keys keep Punchcard's own defaults. JSON nulls map to -1 for the numeric fields
        // and to an empty string for the text fields.
        Punchcard punchcard = new Punchcard();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    punchcard.id = -1;
                } else
                    punchcard.id = reader.nextInt(); // punch id
            } else if (name.equals("account_id")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    punchcard.account_id = "";
                } else
                    punchcard.account_id = reader.nextString(); // punch account id
            } else if (name.equals("punch_name")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    punchcard.punch_name = "";
                } else
                    punchcard.punch_name = reader.nextString(); // punch name
            } else if (name.equals("punch_offer")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    punchcard.punch_offer = "";
                } else
                    punchcard.punch_offer = reader.nextString(); // punch offer
            } else if (name.equals("punch_image")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    punchcard.punch_image = "";
                } else
                    punchcard.punch_image = reader.nextString(); // punch image
            } else if (name.equals("punch_limit")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    punchcard.punch_limit = -1;
                } else
                    punchcard.punch_limit = reader.nextInt(); //punch limit
            } else if (name.equals("punch_usage")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    punchcard.punch_usage = -1;
                } else
                    punchcard.punch_usage = reader.nextInt(); //the punch usage
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // The punchcard is stored only after endObject succeeds, so one that throws partway
        // through is never attached.
        coupon.punchcard = punchcard;
    }

    /**
     * Read the opening hours array
     *
     * @param reader
     * @throws IOException
     */
    public void readHours(JsonReader reader, CouponsSearch_Result coupon) throws IOException {
        // Only an array is read here; readPlace handles a JSON null before calling this.
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                // readHour consumes every remaining string of the array in one call, so this loop
                // runs once for a non-empty array. An empty array never calls it, and
                // opening_hours keeps its earlier value.
                readHour(reader, coupon);
            }
            reader.endArray();
        }
    }

    /**
     * Read the individual hour line
     *
     * @param reader
     * @throws IOException
     */
    public void readHour(JsonReader reader, CouponsSearch_Result coupon) throws IOException {
        // The list is replaced rather than appended to. For example, ["Mon 9-17", "Tue 9-17"]
        // yields a list of those two strings in order.
        coupon.place.opening_hours = new ArrayList<String>();
        while (reader.hasNext()) {
            String wh = reader.nextString();  // opening hours
            coupon.place.opening_hours.add(wh);
        }
    }

    public void readReviews(String reviews) {
        // The list is reset to empty first, so a null or empty string leaves an empty list rather
        // than null.
        coupon.place.reviews = new ArrayList<>();
        if (reviews != null && !reviews.isEmpty()) {
            try {
                // For example, [{"author_name":"A","rating":5,"time":1}] gives one CouponReview
                // with those values. A malformed string throws an IOException, which is swallowed,
                // and any reviews added before the failure are kept.
                JsonReader sreader = new JsonReader(new StringReader(reviews));
                sreader.beginArray();
                while (sreader.hasNext()) {
                    readReview(sreader, coupon);
                }
                sreader.endArray();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Appends to coupon.place.reviews, so readReviews must have created the list first. Nulls map
     * to empty strings for the text fields and to 0 for rating and time.
     */
    public void readReview(JsonReader reader, CouponsSearch_Result coupon) throws IOException {
        CouponReview review = new CouponReview();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("author_name")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    review.author_name = "";
                } else
                    review.author_name = reader.nextString(); // user's name
            } else if (name.equals("text")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    review.text = "";
                } else
                    review.text = reader.nextString(); // review text
            } else if (name.equals("rating")) {
                // A null rating becomes 0. Other values go through nextInt, so 4 or "4" work but
                // 4.5 throws NumberFormatException, unlike the coupon rating, which is parsed as a
                // float.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    review.rating = 0;
                } else
                    review.rating = reader.nextInt(); // review rating
            } else if (name.equals("time")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    review.time = 0;
                } else
                    review.time = reader.nextLong(); // review time
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        coupon.place.reviews.add(review);
    }
}
