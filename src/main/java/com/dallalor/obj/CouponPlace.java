/*
 * Holds a place's id, name, opening-hours lines and reviews.
 */
package com.dallalor.obj;

import java.util.ArrayList;

public class CouponPlace {
	public int id;
	public String name;
	public ArrayList<String> opening_hours;
	public ArrayList<CouponReview> reviews;

	/**
	 * Joins the hours with ", ", so ["Mon 9-5","Tue 9-5"] gives "Mon 9-5, Tue 9-5"; a null list
	 * gives an empty string.
	 */
	public String getOpeningHours() {
		String ret = "";
		if (opening_hours != null) {
			for (int i = 0; i < opening_hours.size(); i++) {
				ret += opening_hours.get(i);
				if (i < opening_hours.size() - 1) {
					ret += ", ";
				}
			}

		}

		return ret;
	}
}
