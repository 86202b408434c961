/*
 * Builds preference-update request strings from the shared object in GenVars.preferences. getURL
 * and getURLShort each begin by copying that object's values into this instance's fields. The two
 * private helpers join the category and wallet-coupon lists into comma-separated text. The values
 * are then appended as name=value pairs: getURL gives a full endpoint with a query, getURLShort
 * only the pairs.
 */
package com.dallalor.obj;

import android.net.Uri;

import com.dallalor.core.GenVars;

public class Preference_Params {

	public String email;
	public int distance;
	public String categories;
	public boolean ereceipt;
	public String notifications;
	public String notifications_silent;
	public String wallet_code;
	public String wallet_coupons;
	public String view_zip;

	/**
	 * Joins the category list with commas, so ["3","7"] gives "3,7"; an unset preferences object
	 * or list gives an empty string.
	 */
	private String getCategories() {
		String ret = "";
		if (GenVars.preferences != null) {
			if (GenVars.preferences.arCategories != null) {

				for (int i = 0; i < GenVars.preferences.arCategories.size(); i++) {
					ret = ret + GenVars.preferences.arCategories.get(i);
					if (i < GenVars.preferences.arCategories.size() - 1) {
						ret = ret + ",";
					}

				}

			}
		} else {
			ret = "";
		}

		return ret;
	}

	/**
	 * Joins the wallet coupon ids the same way, yielding an empty string when preferences or the
	 * list are unset.
	 */
	private String getWallets() {
		String ret = "";
		if (GenVars.preferences != null) {

			if (GenVars.preferences.arWallet_coupons != null) {

				for (int i = 0; i < GenVars.preferences.arWallet_coupons
						.size(); i++) {
					ret = ret
							+ GenVars.preferences.arWallet_coupons.get(i);
					if (i < GenVars.preferences.arWallet_coupons.size() - 1) {
						ret = ret + ",";
					}

				}

			}
		}

		return ret;
	}

	/**
	 * Needs GenVars.preferences set, since its fields are read directly. Categories are sent as
	 * ctg, ereceipt as true or false, and the two wallet parameters are appended only when
	 * non-empty.
	 */
	public String getURL() {
		String ret = "";
		String base = "https://api.service.example/setUserPreferences";

		Preference_Result pr;
		pr = GenVars.preferences;

		email = pr.email;
		distance = pr.distance;
		categories = getCategories();
		ereceipt = pr.ereceipt;

		notifications = pr.notifications;
		notifications_silent = pr.notifications_silent;

		wallet_code = pr.wallet_code;
		wallet_coupons = getWallets();
		view_zip = pr.view_zip;

		ret = base;

		// Uri.encode is told to leave '@' unescaped, so the address keeps its at sign.
		ret += "?email=" + Uri.encode(email, "@");
		ret += "&distance=" + distance;
		ret += "&ctg=" + categories;
		ret += "&ereceipt=" + ereceipt;
		ret += "&notifications=" + notifications;
		ret += "&notifications_silent=" + notifications_silent;
		if (wallet_code != null && !wallet_code.isEmpty()) {
			ret += "&wallet_code=" + wallet_code;
		}
		if (wallet_coupons != null && !wallet_coupons.isEmpty()) {
			ret += "&wallet_coupons=" + wallet_coupons;
		}
		ret += "&view_zip=" + view_zip;

		return ret;
	}

	/**
	 * Unlike getURL there is no endpoint or leading ?; categories go under the name categories,
	 * ereceipt becomes 1 or 0, and wallet_code is always sent, empty when null.
	 */
	public String getURLShort() {
		String ret = "";
		Preference_Result pr;
		pr = GenVars.preferences;

		email = pr.email;
		distance = pr.distance;
		categories = getCategories();
		ereceipt = pr.ereceipt;

		notifications = pr.notifications;
		notifications_silent = pr.notifications_silent;

		wallet_code = pr.wallet_code;
		wallet_coupons = getWallets();
		view_zip = pr.view_zip;

		ret += "email=" + Uri.encode(email, "@");
		ret += "&distance=" + distance;
		ret += "&categories=" + categories;

		if (ereceipt) {
			ret += "&ereceipt=1";

		} else {
			ret += "&ereceipt=0";
		}

		ret += "&notifications=" + notifications;
		ret += "&notifications_silent=" + notifications_silent;
		if (wallet_code == null) {
			wallet_code = "";
		}
		ret += "&wallet_code=" + wallet_code;

		if (wallet_coupons != null && !wallet_coupons.isEmpty())
			ret += "&wallet_coupons=" + wallet_coupons;

		ret += "&view_zip=" + view_zip;

		return ret;
	}
}
