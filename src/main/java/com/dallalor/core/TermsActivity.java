/*
 * Shows the terms-and-conditions HTML page bundled with the app in a web view, titles the action
 * bar for it, and closes the screen when the action bar's home (up) item is tapped.
 */
package com.dallalor.core;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import ro.evtedor.RTUI.R;

public class TermsActivity extends Activity
{
	ActionBar ab;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

		getActionBar().setIcon(R.drawable.rola);
		ab = this.getActionBar();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// The up arrow enabled here is what sends the android.R.id.home clicks handled in
			// onOptionsItemSelected.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		ab.setTitle("Terms and Conditions");

		WebView wv=(WebView)findViewById(R.id.webview_terms);
		wv.loadUrl("file:///android_asset/Terms.html");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		getMenuInflater().inflate(R.menu.deal_notif, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed=false;
		// Home finishes this activity and reports the event as consumed; any other item falls back
		// to the default handling.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			consumed=true;
		}
		else consumed= super.onOptionsItemSelected(item);
		return consumed;
	}
}
