/*
 * Stand-in for the Facebook SDK: LoginButton. A plain Button reading "Log in with Facebook"; a
 * click signs in the account FacebookSdk holds and calls the registered callback's onSuccess, or
 * onCancel when no account is held.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions;
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (callback == null) {
			Log.e("GD", "LoginButton stand-in: no callback registered");
			return true;
		}
		Log.e("GD", "LoginButton stand-in: log in asking for " + readPermissions);
		LoginResult result = FacebookSdk.signInHeldAccount();
		if (result == null)
			callback.onCancel();
		else
			callback.onSuccess(result);
		return true;
	}
}
