/*
 * Stand-in for the Facebook SDK: CallbackManager. The stand-in login never goes through another
 * activity, so there is no result for it to take.
 */
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

	public static final class Factory {

		private Factory() {
		}

		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private CallbackManager() {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
