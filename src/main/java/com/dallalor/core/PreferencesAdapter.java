/*
 * Draws the rows of the settings list from RawPreference entries, choosing each row's look from
 * its tag and showing current values from the shared GenVars.preferences. Tags containing TITLE
 * become bold, shaded headers. The four toggle tags show a checkbox only when the row's raw value
 * is "1", and they check it from the matching preference field. WALLET_DEFINE changes its text
 * depending on whether a wallet code is set, and SETTINGS_RADIUS and SETTINGS_DEALS show a summary
 * text.
 */
package com.dallalor.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallalor.obj.RawPreference;

import java.util.List;

import ro.evtedor.RTUI.R;

public class PreferencesAdapter extends ArrayAdapter<RawPreference> {

	private final Activity			context;
	private LayoutInflater			inflater;
	private final List<RawPreference>		peferences;

	public PreferencesAdapter(Activity context, List<RawPreference> peferences) {
		super(context, R.layout.preferences_list_item_new, peferences);
		this.context = context;
		this.peferences = peferences;

		inflater = LayoutInflater.from(context);
	}

	static class ViewHolder {
		TextView		txtTitle;
		ImageView		imgArrow;
		CheckBox		chk_pref_check;
		LinearLayout	layout;
		TextView		txt_pref_result;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a fresh row and ignores convertView, so no state carries over
		// between positions; the holder is local and never stored in a tag.
		View rowView = inflater.inflate(R.layout.preferences_list_item_new, null, true);
		ViewHolder holder = new ViewHolder();
		holder.txtTitle = (TextView) rowView.findViewById(R.id.txt_pref_item);
		holder.layout = (LinearLayout) rowView.findViewById(R.id.layout_pref_item);
		holder.imgArrow = (ImageView) rowView.findViewById(R.id.img_pref_arrow);
		holder.chk_pref_check = (CheckBox) rowView.findViewById(R.id.chk_pref_check);
		holder.txt_pref_result = (TextView) rowView.findViewById(R.id.txt_pref_result);

		RawPreference preference = peferences.get(position);
		// The checkbox and the result text start hidden, and only the tag-specific blocks below
		// show them.
		holder.chk_pref_check.setVisibility(View.GONE);
		holder.txt_pref_result.setVisibility(View.GONE);
		holder.txtTitle.setTypeface(null, Typeface.NORMAL);
		// This is a case-sensitive substring test, while the test below uses an exact,
		// case-insensitive match on TITLE.
		if(preference.tag.contains("TITLE")){
			holder.txtTitle.setTypeface(holder.txtTitle.getTypeface(), Typeface.BOLD);
			holder.layout.setBackgroundColor(Color.parseColor("#DEDEDE"));
			holder.chk_pref_check.setVisibility(View.GONE);
		}else{
			holder.txtTitle.setTypeface(null, Typeface.NORMAL);
			holder.layout.setBackgroundColor(Color.TRANSPARENT);
		}
		holder.txtTitle.setText(preference.text);
		holder.imgArrow.setVisibility(View.GONE);
		holder.chk_pref_check.setChecked(false);

		if (!preference.tag.equalsIgnoreCase("TITLE"))
			if (preference.value != null && preference.value.equalsIgnoreCase("1")) {
				holder.imgArrow.setVisibility(View.GONE);
				holder.chk_pref_check.setVisibility(View.GONE);
			}

		// For each toggle tag, the raw value column decides whether the checkbox is visible and
		// the live preference decides whether it is checked. SHOWZIP and SILENT_NOTIF call
		// equalsIgnoreCase on view_zip and notifications_silent, so those fields must be non-null
		// when these rows are drawn.
		if(preference.tag.equalsIgnoreCase("SETTINGS_EMAIL_R") && preference.value != null && preference.value.equalsIgnoreCase("1"))
			holder.chk_pref_check.setVisibility(View.VISIBLE);
		if(preference.tag.equalsIgnoreCase("SETTINGS_EMAIL_R") && GenVars.preferences.ereceipt)
			holder.chk_pref_check.setChecked(true);

		if(preference.tag.equalsIgnoreCase("SETTINGS_SHOWZIP") && preference.value != null && preference.value.equalsIgnoreCase("1"))
			holder.chk_pref_check.setVisibility(View.VISIBLE);
		if(preference.tag.equalsIgnoreCase("SETTINGS_SHOWZIP") && GenVars.preferences.view_zip.equalsIgnoreCase("1"))
			holder.chk_pref_check.setChecked(true);
		
        if(preference.tag.equalsIgnoreCase("SETTINGS_SILENT_NOTIF") && preference.value != null && preference.value.equalsIgnoreCase("1"))
			holder.chk_pref_check.setVisibility(View.VISIBLE);
		if(preference.tag.equalsIgnoreCase("SETTINGS_SILENT_NOTIF") && GenVars.preferences.notifications_silent.equalsIgnoreCase("1"))
			holder.chk_pref_check.setChecked(true);
		
		if(preference.tag.equalsIgnoreCase("WALLET_LOCK") && preference.value != null && preference.value.equalsIgnoreCase("1"))
			holder.chk_pref_check.setVisibility(View.VISIBLE);
		// The wallet lock shows as on whenever a non-empty wallet code is stored.
		if(preference.tag.equalsIgnoreCase("WALLET_LOCK") && (GenVars.preferences.wallet_code != null && !GenVars.preferences.wallet_code.isEmpty()))
			holder.chk_pref_check.setChecked(true);
	
		if(preference.tag.equalsIgnoreCase("WALLET_DEFINE"))
			{
			// The title is replaced with leading spaces, which matches the indent of the other
			// rows.
			if(GenVars.preferences.wallet_code != null && !GenVars.preferences.wallet_code.isEmpty())
				holder.txtTitle.setText("  Change Wallet Pin");
			else
				holder.txtTitle.setText("  Define Wallet PIN");
				}
		
		if(preference.tag.equalsIgnoreCase("SETTINGS_RADIUS")){
			holder.txt_pref_result.setVisibility(View.VISIBLE);
			// The unit follows the value: a distance of 1 gives "1 mile" and 5 gives "5 miles".
			String text=GenVars.preferences.distance+"";
			text+=GenVars.preferences.distance== 1? " mile" : " miles";
			holder.txt_pref_result.setText(text);
		}
		
		if(preference.tag.equalsIgnoreCase("SETTINGS_DEALS")){
			holder.txt_pref_result.setVisibility(View.VISIBLE);
			// A value of "0" shows "Disabled", "1" gives "1 coupon" and "3" gives "3 coupons";
			// notifications must be non-null.
			if(GenVars.preferences.notifications.equalsIgnoreCase("0"))
				holder.txt_pref_result.setText("Disabled");
			else{
				String text=GenVars.preferences.notifications+"";
				text+=GenVars.preferences.notifications.equalsIgnoreCase("1")? " coupon" : " coupons";
			holder.txt_pref_result.setText(text);
			}
		}
		
		// This runs last, so a tag containing both INFO and TITLE ends up with normal styling.
		if (preference.tag.contains("INFO")) {
			holder.txtTitle.setTypeface(null, Typeface.NORMAL);
			holder.layout.setBackgroundColor(Color.TRANSPARENT);
		}

		return rowView;
	}
}
