package com.dallalor.obj;

import android.net.Uri;

public class SingleCoupon_params {

	public String id;
	public String email;

	/**
	 * For example, id "42" gives "/42?email=" followed by the encoded email.
	 */
	public String getRequeststring() {
		return "/"+id+"?email=" + Uri.encode(email, "@");

	}
}
