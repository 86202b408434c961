/*
 * Stand-in for the Facebook SDK: AccessToken, naming the account that was signed in.
 */
package com.facebook;

public final class AccessToken {

	final String userId;

	AccessToken(String userId) {
		this.userId = userId;
	}
}
