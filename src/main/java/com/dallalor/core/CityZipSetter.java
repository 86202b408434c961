/*
 * Sends the user to SearchCityActivity, either at once or through a dialog that offers the search
 * when no coupons were found. Whether the dialog was already offered is kept in
 * GenVars.loaded_alert, which is shared across the process.
 */
package com.dallalor.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dallalor.searchcity.SearchCityActivity;

/**
 * Lets the user pick another city or zip for the coupon list.
 */
public class CityZipSetter {

	MainActivity activity;

	public CityZipSetter(MainActivity activity) {
		this.activity = activity;
	}

	public void showSearchCityDirect() {
		Intent intent = new Intent(activity, SearchCityActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Asked once per run, when the list came back empty.
	 */
	public void showSearchCity() {
		// The flag is set before showing, so a dialog that is cancelled, or that fails to show, is
		// not offered again while the flag stays set.
		if (GenVars.loaded_alert || activity == null)
			return;
		GenVars.loaded_alert = true;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle("No Coupons Found");
		alertDialogBuilder.setMessage("Would you like to search another city or zip?");
		alertDialogBuilder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showSearchCityDirect();
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		// Any exception from show is swallowed, which leaves no dialog and the flag still set.
		try {
			alertDialogBuilder.create().show();
		} catch (Exception e) {
		}
	}
}
