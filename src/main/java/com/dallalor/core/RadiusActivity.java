/*
 * Shows a list of radius choices read from a raw text resource, one option per line in the form
 * text;tag;value. The lines become RawPreference items in a list that RadiusAdapter renders.
 * Tapping a RADIUS row stores its value as GenVars.preferences.distance and redraws the list, so
 * the adapter moves the check mark to that row.
 */
package com.dallalor.core;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class RadiusActivity extends Activity {

	ActionBar ab;
	ListView listView;
	List<RawPreference> listArray;
	RadiusAdapter adapter;
	/**
	 * Raw resource id read by loadWords; getResID must set it before loadWords runs.
	 */
	int resId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setIcon(R.drawable.rola); 
		setContentView(R.layout.activity_radius);
		
		ab = getActionBar();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		ab.setTitle("Radius");
		
		init(null);
	}
		
	/**
	 * The order matters: the resource id is set before loading, and the list is filled before the
	 * adapter wraps it. The adapter and the click listener use this same list object.
	 */
	private void init(View rootView) {
		listView = (ListView)findViewById(R.id.list_radius);
		getResID();
		listArray = new ArrayList<RawPreference>();
		loadWords();
		adapter = new RadiusAdapter(this, listArray);
		listView.setAdapter(adapter);
		onClickItemListView();
	} 
	
	private void getResID() {
		resId = R.raw.radius;	
	}
	
	private void loadWords () {
		listArray.clear();
		Resources res = getResources();
		InputStream in_s = res.openRawResource(resId);

		BufferedReader rd = new BufferedReader(new InputStreamReader(in_s));
		try {
			String sd = null;

			while (true) {
				sd = rd.readLine();
				if (sd == null) 
					break;
				RawPreference rp = new RawPreference();
				
				// For example, "10 km;RADIUS;10" gives text "10 km", tag RADIUS and value "10". A
				// line with fewer fields leaves the missing tag or value at the RawPreference
				// default.
				String[] srp = sd.split(";");
				
				rp.text = srp[0];
				if (srp.length>1)	
					rp.tag = srp[1];
				if (srp.length>2)	
				    rp.value = srp[2];
				
				listArray.add(rp);
			}

		} catch (IOException e) {

		}
		finally {
			try {
				rd.close();
			} catch (IOException e) {
			}
		}
	}
	
	private void onClickItemListView() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
	        @Override
	        public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long myLong) {
	        	RawPreference rp = listArray.get(myItemInt);
	        	// Only RADIUS rows change the distance; the value is trimmed before parsing, so "
	        	// 10" becomes 10. The list is redrawn afterwards so that the check box follows the
	        	// new distance.
	        	if (rp.tag.equalsIgnoreCase("RADIUS"))
	        		GenVars.preferences.distance = Integer.parseInt(rp.value.trim());
	        	adapter.notifyDataSetChanged();
	        }

	    });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.deal_notif, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = true;
		// The action-bar home button closes this screen; any other item goes to the default
		// handling.
		if (item.getItemId() == android.R.id.home)
			finish();
		else
			res = super.onOptionsItemSelected(item);
		return res;
	}

	
}
