/*
 * Shows the settings screen. When the view is created, it reads the raw preferences resource line
 * by line into RawPreference items, binds them to a PreferencesAdapter and installs a click
 * listener. A click at certain fixed positions opens a detail activity, and a click on a tagged
 * row toggles a shared GenVars.preferences field or starts LockActivity after setting its static
 * fields. Every click refreshes the list so rows redraw from the new values, and every onPause
 * uploads the current preferences through a new PreferenceSetter.
 */
package com.dallalor.core;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dallalor.obj.RawPreference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

public class PreferencesFragment extends Fragment {

	ListView				listView;
	int						resId;
	PreferencesAdapter		adapter;
	List<RawPreference>		listArray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.preferences_fragment, container, false);
		init(rootView);
		return rootView;
	}
	/**
	 * A new setter is made on each pause, for example when a click starts another activity, so an
	 * earlier upload still running is never cancelled by a later one.
	 */
	public void onPause() {
		super.onPause();
		PreferenceSetter ps=new PreferenceSetter();
		ps.apply();
	}
	private void init(View rootView) {
		listView = (ListView) rootView.findViewById(R.id.list_preferences);

		getResID();

		listArray = new ArrayList<RawPreference>();
		loadWords();
		adapter = new PreferencesAdapter(getActivity(), listArray);
		listView.setAdapter(adapter);
		
		onClickItemListView();
	}

	private void getResID() {
		resId = R.raw.preferences;
	}

	// Each line of the raw resource is "text;tag;value"
	private void loadWords() {
		listArray.clear();
		Resources resources = getResources();
		InputStream inputStream = resources.openRawResource(resId);
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

		try {
			while (true) {
				String line = r.readLine();
				if (line == null)
					break;
				RawPreference rp = new RawPreference();
				// split drops trailing empty fields, so a line like "Help;INFO;" gives two parts
				// and leaves value unset. Every line needs a tag, because the adapter and the
				// click handler read tag without a null check.
				String[] srp = line.split(";");
				rp.text = srp[0];
				if (srp.length > 1)
					rp.tag = srp[1];
				if (srp.length > 2)
					rp.value = srp[2];

				listArray.add(rp);
			}
		} catch (IOException e) {
			return;
		} finally {
			try {
				r.close();
			} catch (IOException e) {
			}
		}

	}
	
	public void onStop(){
		super.onStop();
		// Redraws the rows so they show any preference values changed while the fragment was
		// visible.
		adapter.notifyDataSetChanged();
	}

	private void onClickItemListView() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
				Intent intent = null;
				// These are row positions in the resource's line order, not tags, so reordering
				// the resource's lines changes which row opens which screen.
				if(myItemInt ==2)
					intent = new Intent(getActivity(),  DealNotifActivity.class);
				else if(myItemInt ==6)
					intent = new Intent(getActivity(),  PrefNotifCategoriesActivity.class);
				else if(myItemInt ==1)
					intent = new Intent(getActivity(),  RadiusActivity.class);
				else if(myItemInt ==13)
					intent = new Intent(getActivity(),  TermsActivity.class);
				else if(myItemInt ==12)
					intent = new Intent(getActivity(),  PrivacyActivity.class);
				else if(myItemInt ==11)
					intent = new Intent(getActivity(),  HelpPagerActivity.class);
				if(intent != null)
					startActivity(intent);
				
				// The tag checks still run after any navigation above, so one click may both open
				// an activity and change a preference.
				RawPreference preference = listArray.get(myItemInt);
				if(preference.tag.equalsIgnoreCase("SETTINGS_EMAIL_R"))
					GenVars.preferences.ereceipt = GenVars.preferences.ereceipt ? false : true;
					
				if(preference.tag.equalsIgnoreCase("SETTINGS_SHOWZIP"))
					GenVars.preferences.view_zip = (GenVars.preferences.view_zip == null || GenVars.preferences.view_zip.equalsIgnoreCase("0")) ? "1" : "0";

				if(preference.tag.equalsIgnoreCase("SETTINGS_SILENT_NOTIF"))
					GenVars.preferences.notifications_silent = (GenVars.preferences.notifications_silent == null || GenVars.preferences.notifications_silent.equalsIgnoreCase("0")) ? "1" : "0";

				if(preference.tag.equalsIgnoreCase("WALLET_LOCK")){
					if(GenVars.preferences.wallet_code != null && !GenVars.preferences.wallet_code.isEmpty()){
						// With a code stored, LockActivity is set to check it; without one, it is
						// set to define a new code. The static fields are set before startActivity
						// so they are in place when the activity starts.
						LockActivity.testCode =  GenVars.preferences.wallet_code;
						LockActivity.lockMode = LockActivity.LockMode.CHECK_CODE;
					}
					else
						LockActivity.lockMode = LockActivity.LockMode.DEFINE_CODE;
					LockActivity.sourceFragment = LockActivity.SourceFragment.PREFERENCES_FRAGMENT;
					Intent in = new Intent(getActivity(), LockActivity.class);
					startActivity(in);
				}
				if(preference.tag.equalsIgnoreCase("WALLET_DEFINE")){
					if(GenVars.preferences.wallet_code != null && !GenVars.preferences.wallet_code.isEmpty()){
						LockActivity.testCode =  GenVars.preferences.wallet_code;
						// When a code exists, BOTH mode is used, while the lock toggle above uses
						// CHECK_CODE.
						LockActivity.lockMode = LockActivity.LockMode.BOTH;
					}
					else
						LockActivity.lockMode = LockActivity.LockMode.DEFINE_CODE;
					LockActivity.sourceFragment = LockActivity.SourceFragment.PREFERENCES_FRAGMENT;
					Intent in = new Intent(getActivity(), LockActivity.class);
					startActivity(in);
				}
				
				// Redraws the list so the checkboxes and labels match the values just toggled.
				adapter.notifyDataSetChanged();
			}
		});
	}

}
