/*
 * Holds one store location for a coupon: address and contact strings, coordinates kept as text,
 * and the coupon's titles, expiry date, category title and number.
 */
package com.dallalor.obj;

public class CouponLocation {
	public String id;
	public String store;
	public String name;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String phone;
	public String lat;
	public String lng;
	public String alias;
	public String filename;

	public String title;
	public String title2;
	public String title3;
	public String title4;
	public String title5;
	public String expire_date;
	public String category_title;
	public String number;
}
