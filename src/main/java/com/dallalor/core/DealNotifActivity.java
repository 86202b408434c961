/*
 * Lists the deal-notification options read line by line from a raw resource and lets a tap change
 * the shared preferences in GenVars. onCreate sets up the action bar and calls init. init loads
 * the lines into listArray, binds them to DealNotifAdapter and installs the click listener. A
 * SILENT row toggles notifications_silent between "0" and "1", and a NUMBER row stores its value
 * as the notification count. The adapter is then refreshed so its checkboxes follow the new
 * settings.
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

public class DealNotifActivity extends Activity {

	ActionBar ab;
	int resId; 
	DealNotifAdapter adapter;
	ListView listView;
	List<RawPreference> listArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_notif);
		getActionBar().setIcon(R.drawable.rola);
		ab = getActionBar();

		// The up arrow is handled in onOptionsItemSelected, where home just finishes this
		// activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		ab.setTitle("Deal Notifications");
		
		init(null);
		
	}
	private void init(View rootView) {
	
		
		listView=(ListView)findViewById(R.id.list_deal_notif);
			
		getResID();
		listArray=new ArrayList<RawPreference>();
		
		loadWords();
		adapter=new DealNotifAdapter(this,listArray);
		listView.setAdapter(adapter);
	
		onClickItemListView();
	}
	
	private void getResID(){
		resId= R.raw.deal_notifications;
	}

	/**
	 * Each line is split on ';' into text, tag and value, with tag and value optional:
	 * "Silent;SILENT" sets text and tag and leaves value unset. An IOException ends reading and
	 * keeps the rows already added.
	 */
	private void loadWords(){
		listArray.clear();
		
		Resources resources = getResources();
        InputStream inputStream = resources.openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        	try {
                String line;
                while ((line = reader.readLine()) != null) {
                	
                	RawPreference rp=new RawPreference();
                 		           	//0-text , 1-tag , 2-value
                	String srp[]=line.split(";");
                	rp.text=srp[0];
                	if (srp.length>1)
                		rp.tag=srp[1];
                	
                	if (srp.length>2)
                		rp.value=srp[2];
                	
                  	            	
                	listArray.add(rp);
                   
                }
            } catch (IOException e) {
            } finally {
                try { reader.close(); } catch (IOException ignore) {}
            }
        
	}
	private void onClickItemListView(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
				int myItemInt, long mylng) {
				
				RawPreference rp=listArray.get(myItemInt);
				// Tags compare case-insensitively, and a row whose tag is neither SILENT nor
				// NUMBER changes no setting.
				if (rp.tag.equalsIgnoreCase("SILENT")){
					GenVars.preferences.notifications_silent=(GenVars.preferences.notifications_silent.equalsIgnoreCase("0"))?"1":"0";
				}
				
				if (rp.tag.equalsIgnoreCase("NUMBER")){
					// Stored trimmed so the adapter's trimmed comparison matches it.
					GenVars.preferences.notifications=rp.value.trim();
				}
				
			// The check state is worked out from the preferences in getView, so a redraw is all
			// that is needed.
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

		boolean r;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			r=true;
		break; 	
		default:
			r=super.onOptionsItemSelected(item) ;
		}
		return r;
		
	}

}
