/*
 * Stand-in for the Facebook SDK: FacebookSdk. No sign-in service is rebuilt: the stand-in holds
 * the one Facebook account that a run or test hands it with setAccount(...), and whether that
 * account is signed in. LoginButton signs it in; LoginManager.logOut and a DELETE of
 * "me/permissions" sign it out; a /me GraphRequest answers its profile.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {

	private static String accountId;
	private static String accountEmail;
	private static String accountFirstName;
	private static String accountLastName;
	private static String accountBirthday;
	private static Set<String> accountDenied = Collections.emptySet();
	private static AccessToken current;

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}

	/**
	 * Test/launcher hook: the account the next LoginButton click signs in, with the permissions
	 * the user denies. An id of null clears the account (the next click is cancelled). Either way
	 * whoever was signed in is signed out.
	 */
	public static synchronized void setAccount(String id, String email, String firstName, String lastName, String birthday, Set<String> deniedPermissions) {
		accountId = id;
		accountEmail = email;
		accountFirstName = firstName;
		accountLastName = lastName;
		accountBirthday = birthday;
		accountDenied = deniedPermissions == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new HashSet<String>(deniedPermissions));
		current = null;
	}

	/** Used by the LoginButton stand-in: signs the held account in, or returns null if none. */
	public static synchronized LoginResult signInHeldAccount() {
		if (accountId == null)
			return null;
		current = new AccessToken(accountId);
		Log.e("GD", "Facebook stand-in: signed in " + accountId);
		return new LoginResult(current, accountDenied);
	}

	/** Used by the LoginManager and GraphRequest stand-ins. */
	public static synchronized void signOut() {
		if (current != null)
			Log.e("GD", "Facebook stand-in: signed out " + current.userId);
		current = null;
	}

	/** The /me profile for the token, or null unless that token's account is signed in. */
	static synchronized JSONObject meProfile(AccessToken token) {
		if (token == null || current == null || !current.userId.equals(token.userId))
			return null;
		JSONObject me = new JSONObject();
		try {
			me.put("id", accountId);
			me.put("email", accountEmail);
			me.put("first_name", accountFirstName);
			me.put("last_name", accountLastName);
			me.put("birthday", accountBirthday);
		} catch (JSONException e) {
			Log.e("GD", "Facebook stand-in: " + e);
		}
		return me;
	}
}
