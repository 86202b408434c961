/*
 * Builds the two strings for redeeming one coupon: an endpoint path from the server URL and the
 * coupon id, and name=value pairs from the stored user, the device id and the coupon's
 * coordinates.
 */
package com.dallalor.obj;

import android.content.Context;
import android.net.Uri;

import com.dallalor.core.GenVars;

public class Redeem_Params {
	CouponsSearch_Result coupon;
	String email;
	String username;
	String coordinates;
	String phone_id;
	String receipt;
	Context context;

	public Redeem_Params(CouponsSearch_Result coupon, Context context) {
		this.coupon = coupon;
		this.context = context;
	}

	public String getURL() {
		String ret = "";
		String prefix = "/coupons/";
		String suffix = "/redeem";
		// For example, coupon id 42 gives the server URL followed by /coupons/42/redeem.
		ret = GenVars.serverUrl + prefix + coupon.id + suffix;
		return ret;

	}

	public String getURLShort() {
		String ret = "";
		email = GenVars.User.get_email(context);

		// without an email the redeem request cannot be built, so null is returned

		if (email != null && !email.isEmpty()) {
			username = GenVars.User.get_name(context);
			String sep = "]:[";
			// Wraps each coordinate in brackets joined by a colon, so lat 1.5 and lng 2.5 give
			// [1.5]:[2.5].
			coordinates = "[" + coupon.lat + sep + coupon.lng + "]";
			phone_id = GenVars.getDeviceId(context);
			receipt = "1";

			ret = "";
			ret += "email=" + Uri.encode(email, "@");
			if (username != null && !username.isEmpty()) {
				ret += "&username=" + username;
			}
			ret += "&coordinates=" + coordinates;
			ret += "&phone_id=" + phone_id;

			// The receipt pair is added only when GenVars.preferences.ereceipt is true, so
			// GenVars.preferences must be set here.
			if (GenVars.preferences.ereceipt) {
				ret += "&receipt=" + receipt;
			}

		} else {
			ret = null;
		}

		return ret;
	}

}
