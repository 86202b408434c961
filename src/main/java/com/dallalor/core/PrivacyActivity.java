/*
 * Shows the bundled Privacy.html asset in a WebView, with an action bar titled "Privacy" that has
 * an up button. Pressing that home button finishes the activity, and the options menu is inflated
 * from the deal_notif resource.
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

public class PrivacyActivity extends Activity {
	ActionBar ab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		
		getActionBar().setIcon(R.drawable.rola);
		ab = getActionBar();
		// With up enabled, tapping the icon sends android.R.id.home, which onOptionsItemSelected
		// handles by finishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		ab.setTitle("Privacy");
		WebView webview_privacy = (WebView) findViewById(R.id.webview_privacy);
		webview_privacy.loadUrl("file:///android_asset/Privacy.html");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.deal_notif, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// respond to menu item selection
		case android.R.id.home:
			finish();
			return true;
		default:
			// Other menu items go to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}

}
