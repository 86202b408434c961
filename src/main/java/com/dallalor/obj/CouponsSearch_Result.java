/*
 * Holds one coupon: merchant and contact details, titles, expiry, image size and coordinates, with
 * a nested punch card, place details and a list of store locations.
 */
package com.dallalor.obj;

import java.util.ArrayList;

public class CouponsSearch_Result {
	public String created_date;
	public String cycle;
	public double lng;
	public String modified_date;
	public String image_timestamp;
	public String address;
	public String status;
	public String category_title;
	public String business_email;
	public String type;
	public String city;
	public String number;
	public String static_map;
	public String website;
	public String contract;
	public String state;
	/**
	 * Redeem_Params puts this id into the redeem path.
	 */
	public int id;
	public String coupon_image_url;
	public String zip;
	public String alias;
	public String title5;
	public String title4;
	public String title3;
	public String title2;
	public String title;
	public Punchcard punchcard;
	public String merchant_image;
	public float height;
	public String expire_date;
	public String merchant_id;
	public int count;
	public String store;
	public String keywords;
	public String name;
	public String filename;
	public double rating;
	public ArrayList<CouponLocation> locations;
	public float width;
	/**
	 * Redeem_Params reads lat and lng to build its bracketed coordinates value.
	 */
	public double lat;
	public String phone;
	public int catid;
	public CouponPlace place;
	public String description;

}
