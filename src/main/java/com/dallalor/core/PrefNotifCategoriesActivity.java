/*
 * Shows a selectable list of coupon categories for notifications. init binds an adapter to the
 * categories list and starts DownloadCategTask, which fetches and parses the category JSON off the
 * UI thread into its own list. On the UI thread, onPostExecute orders the list as each parent
 * followed by its children, drops parents without children, and refreshes the adapter. Taps and
 * the check-all menu item add or remove category ids, as strings, in
 * GenVars.preferences.arCategories.
 */
package com.dallalor.core;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dallalor.obj.Category;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

public class PrefNotifCategoriesActivity extends Activity {

	ListView listView;
	List<Category> categories;
	ActionBar ab;
	PrefNotifCategoriesAdapter adapter;
	DownloadCategTask downloadCategTask;
	int resId;

	public PrefNotifCategoriesActivity() {
	}

	protected InputStream inputStream = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notif_categories);
		getActionBar().setIcon(R.drawable.rola);
		ab = getActionBar();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		ab.setTitle("Notifications Categories");

		init(null);
	}

	private void init(View rootView) {
		listView = (ListView) findViewById(R.id.list_notif_categ);
		categories = new ArrayList<Category>();
		adapter = new PrefNotifCategoriesAdapter(this, categories);

		listView.setAdapter(adapter);

		onClickItemListView();

		// Go for categories
		downoadCategories();
	}

	// Download the Categories

	protected void downoadCategories() {

		// A running download is cancelled before a new one starts.
		if (downloadCategTask != null) {
			downloadCategTask.cancel(true);
		}

		downloadCategTask = new DownloadCategTask();
		downloadCategTask
				.execute(GenVars.serverUrl + "/apicoupons/myaccount/MyAccountCoupons.php?task=getCouponCategories");
	}

	private class DownloadCategTask extends AsyncTask<String, Integer, Integer> {
		ArrayList<Category> loaded = new ArrayList<Category>();

		@Override
		protected Integer doInBackground(String... urls) {

			sendRequest(urls[0]);
			return 0;
		}

		protected void sendRequest(String urlString) {

			if (this.isCancelled())
				return;

			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				inputStream = urlConnection.getInputStream();

				// Checked again after connecting, so a task cancelled meanwhile skips parsing.
				if (this.isCancelled())
					return;

				// parseJson runs on the background thread and fills the task's list. categories
				// and the adapter change only in onPostExecute, on the UI thread.
				parseJson(loaded);

			} catch (IOException e) {
				Log.e("GD", "ERROR HTTP:" + e.getMessage());
			} finally {
				urlConnection.disconnect();
			}
		}

		// Cancel

		@Override
		protected void onCancelled(Integer result) {

		}

		// When all async task done

		@Override
		protected void onPostExecute(Integer result) {
			arrangeCategories(loaded);
			repairCategories();
			adapter.notifyDataSetChanged();
		}
	}

	// json parser
	protected void parseJson(ArrayList<Category> tmp) {

		JSParserCategories parser = new JSParserCategories();
		try {
			parser.readJsonStream(inputStream, tmp);
		} catch (IOException e) {
			// On a read error the partial results are discarded, so the list stays empty.
			tmp.clear();
			Log.e("GD", "ERROR DOWNLOAD JSON:");
			e.printStackTrace();
		}
	}

	/**
	 * For each top-level entry (parent_id 0), in input order, adds it and then each entry whose
	 * parent_id is its id. For example, A(id 1, parent 0), B(id 2, parent 1), C(id 3, parent 0)
	 * gives A, B, C. Entries whose parent is not top-level are left out.
	 */
	void arrangeCategories(ArrayList<Category> tmp) {

		for (int i = 0; i < tmp.size(); i++) {

			Category p = tmp.get(i);
			if (p.parent_id == 0) {
				categories.add(p);
				for (int n = 0; n < tmp.size(); n++) {
					Category c = tmp.get(n);
					if (c.parent_id == p.id)
						categories.add(c);
				}
			}
		}
	}

	/**
	 * Removes top-level entries that have no children. For example, after A, B, C above, C is
	 * dropped and A, B remain. The i-- makes the loop revisit the index that the next entry has
	 * shifted into.
	 */
	void repairCategories() {

		for (int i = 0; i < categories.size(); i++) {

			Category c = categories.get(i);
			if (c.parent_id == 0) {
				boolean hasChildren = false;
				for (int k = 0; k < categories.size(); k++) {
					if (categories.get(k).parent_id == c.id) {
						hasChildren = true;
						break;
					}
				}
				if (!hasChildren) {
					categories.remove(c);
					i--;
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notif_categories, menu);
		return true;
	}

	private void onClickItemListView() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {

				Category categ = categories.get(myItemInt);
				// Each tap toggles the tapped category's id in the selection.
				if (GenVars.preferences.arCategories.contains(String.valueOf(categ.id))) {
					GenVars.preferences.arCategories.remove(String.valueOf(categ.id));
				} else {
					GenVars.preferences.arCategories.add(String.valueOf(categ.id));
				}

				// Tapping a parent adds each child id not yet selected, whether the parent was
				// just selected or deselected; this loop never removes child ids.
				if (categ.parent_id == 0) {
					for (int i = 0; i < categories.size(); i++) {
						Category c = categories.get(i);
						if (c.parent_id == categ.id) {
							if (!GenVars.preferences.arCategories.contains(String.valueOf(c.id))) {
								GenVars.preferences.arCategories.add(String.valueOf(c.id));
							}
						}
					}
				}

				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar's home arrow closes the screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_check_all) {
			onCheckAll();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onCheckAll() {

		for (int i = 0; i < categories.size(); i++) {
			Category categ = categories.get(i);

			// The contains check keeps an id from being added twice.
			if (!GenVars.preferences.arCategories.contains(String.valueOf(categ.id))) {
				GenVars.preferences.arCategories.add(String.valueOf(categ.id));
			}
		}
		adapter.notifyDataSetChanged();
	}

}
