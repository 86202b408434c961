/*
 * Stand-in for the Facebook SDK: LoginManager (logOut signs the held account out).
 */
package com.facebook.login;

import com.facebook.FacebookSdk;

public class LoginManager {

	private static LoginManager instance;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void logOut() {
		FacebookSdk.signOut();
	}
}
