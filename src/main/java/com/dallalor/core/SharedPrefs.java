/*
 * Wraps the app's default SharedPreferences with string, int and boolean getters and setters that
 * write through commit. When a key is missing, the getters return null, -1 and false. An app-open
 * counter is kept under the key nb_app_opened.
 */
package com.dallalor.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

	SharedPreferences pref;
	Context context;
	
	public SharedPrefs(Context context) {
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void setPref(String pref_name, String value) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(pref_name, value);
		// commit writes synchronously on the calling thread before returning.
		edit.commit();		
}

	public String getPref (String pref_name) {
		return pref.getString(pref_name, null);
	}

	public void setPrefInt(String pref_name, int value) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(pref_name, value);
		edit.commit();		
}

	public int getPrefInt (String pref_name) {
		return pref.getInt(pref_name, -1);
	}

	public void setPrefBool(String pref_name, boolean value) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(pref_name, value);
		edit.commit();		
}

	public boolean getPrefBool (String pref_name) {
		return pref.getBoolean(pref_name, false);
	}

	/**
	 * Increments and stores the counter. The cap only triggers above 100, so values go 98, 99,
	 * 100, then 101 becomes 99, and after that the counter alternates between 100 and 99.
	 */
	public int get_nb_app_opened () {
		String pref_name = "nb_app_opened";
		int nb = pref.getInt(pref_name, 0);
		nb++;
		if (nb>100)		nb=99;
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(pref_name, nb);
		edit.commit();	
		return nb;
	}
	
	public void decrement_nb_app_opened () {
		String pref_name = "nb_app_opened";
		int nb = pref.getInt(pref_name, 0);
		// Counts of 5 and 10 are never decremented, so once the counter reaches either value this
		// method leaves it there; 6 becomes 5, and the next call keeps 5.
		if (nb!=5 && nb!=10)
			nb--;
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(pref_name, nb);
		edit.commit();	
	}

}
