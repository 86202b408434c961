/*
 * Holds a user's preference record, keeping categories and wallet coupons as lists of integer
 * strings. The two setters split a comma-separated string into those lists, dropping entries that
 * don't parse as an int, and getCategories joins the category list back with commas.
 */
package com.dallalor.obj;

import java.util.ArrayList;

public class Preference_Result {

	public int id;
	public String email;
	public int user_id;
	public int distance;
	public int old_distance;

	public String notifications = "5";

	public ArrayList<String> arCategories;
	public boolean ereceipt;
	public String wallet_code;

	public ArrayList<String> arWallet_coupons;

	public String notifications_silent;

	public String view_zip;

	public int error_code;
	public String error_message;

	/**
	 * Replaces the list on every call and trims each part, so "3, x,7" keeps "3" and "7".
	 */
	public void setCategories(String cat) {

		arCategories = new ArrayList<String>();
		String[] parts = cat.split(",");

		for (String part : parts) {
			if (isInteger(part.trim())) {
				arCategories.add(part.trim());
			}

		}

	}

	/**
	 * Returns null when the list is unset, while an empty list gives an empty string.
	 */
	public String getCategories() {
		String ret = "";
		if (arCategories == null) {
			ret = null;
		} else {
			for (int i = 0; i < arCategories.size(); i++) {
				if (i == arCategories.size() - 1) {
					ret += arCategories.get(i);
				} else {
					ret += arCategories.get(i) + ",";
				}
			}
		}

		return ret;
	}

	public void setWalletCoupons(String coupons) {

		arWallet_coupons = new ArrayList<String>();
		String[] parts = coupons.split(",");

		for (String part : parts) {
			if (isInteger(part.trim())) {
				arWallet_coupons.add(part.trim());
			}

		}

	}

	/**
	 * Relies on Integer.parseInt, so values outside the int range also count as not integer.
	 */
	public static boolean isInteger(String s) {
		boolean isValidInteger = false;
		try {
			Integer.parseInt(s);

			// s is a valid integer

			isValidInteger = true;
		} catch (NumberFormatException ex) {
			// s is not an integer
		}

		return isValidInteger;
	}
}
