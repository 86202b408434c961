/*
 * Stand-in for the Facebook SDK: LoginResult (the token and the permissions the user denied).
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {

	private final AccessToken accessToken;
	private final Set<String> recentlyDeniedPermissions;

	/** Made by the FacebookSdk stand-in when LoginButton signs its account in. */
	public LoginResult(AccessToken accessToken, Set<String> recentlyDeniedPermissions) {
		this.accessToken = accessToken;
		this.recentlyDeniedPermissions = recentlyDeniedPermissions;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public Set<String> getRecentlyDeniedPermissions() {
		return recentlyDeniedPermissions;
	}
}
