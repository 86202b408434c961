package com.dallalor.obj;

public class SingleCoupon_params {

	public String id;
	public String email;

	/**
	 * For example, id "42" gives "/42?email=" followed by the email.
	 */
	public String getRequeststring() {
		return "/"+id+"?email=" + email;

	}
}
