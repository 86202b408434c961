/*
 * Lists places to pick as the location. All cities are parsed once from a raw resource into
 * memory, and each edit of the search box refilters them into the shown list behind the adapter;
 * an empty query shows GenVars.RECENTS instead. Picking a place writes its city, state, zip and a
 * "lat,lng" string into GenVars, moves it to the front of the recents and finishes. A
 * LocationActivity that resumes afterwards then reports this as a changed location.
 */
package com.dallalor.searchcity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.core.GenVars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ro.evtedor.RTUI.R;

/**
 * Picks a city or zip for the coupon list: typing filters the cities by the start of their name or
 * zip; with the box empty the recent picks are listed.
 */
public class SearchCityActivity extends Activity {

	EditText edit_search_city;
	ListView list_search_city;
	TextView txt_no_city;
	ArrayList<SearchCityResult> cities = new ArrayList<SearchCityResult>();
	/**
	 * The adapter is bound to this list object, so filter has to change it in place rather than
	 * replace it.
	 */
	ArrayList<SearchCityResult> shown = new ArrayList<SearchCityResult>();
	ArrayAdapter<SearchCityResult> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_city);
		getActionBar().setTitle("Change location");

		// RECENTS may be null on a fresh start, so it is created here on first use.
		if (GenVars.RECENTS == null)
			GenVars.RECENTS = new ArrayList<SearchCityResult>();
		loadCities();

		edit_search_city = (EditText) findViewById(R.id.edit_search_city);
		list_search_city = (ListView) findViewById(R.id.list_search_city);
		txt_no_city = (TextView) findViewById(R.id.txt_no_city);
		adapter = new ArrayAdapter<SearchCityResult>(this, android.R.layout.simple_list_item_1, shown);
		list_search_city.setAdapter(adapter);

		list_search_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPick(shown.get(position));
			}
		});
		edit_search_city.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				filter(s.toString());
			}
		});
		// Fills the list with the recents before any typing.
		filter("");
	}

	/**
	 * Each line of res/raw/cities is "city;state;zip;lat;lng".
	 */
	private void loadCities() {
		InputStream in_s = getResources().openRawResource(R.raw.cities);
		BufferedReader rd = new BufferedReader(new InputStreamReader(in_s));
		// An IOException ends loading silently and keeps the cities read up to that point.
		try {
			String line;
			while ((line = rd.readLine()) != null) {
				String[] parts = line.split(";");
				// Lines with fewer than five fields are skipped, and any fields beyond the fifth
				// are ignored.
				if (parts.length < 5)
					continue;
				SearchCityResult place = new SearchCityResult();
				place.city = parts[0];
				place.state = parts[1];
				place.zip = parts[2];
				place.lat = Double.parseDouble(parts[3]);
				place.lng = Double.parseDouble(parts[4]);
				cities.add(place);
			}
			rd.close();
		} catch (IOException e) {
		}
	}

	void filter(String text) {
		// Matching is a prefix test: "aus" matches a city named Austin, and "787" matches zips
		// that start with 787. The city is compared lowercased, the zip as it is.
		String query = text.trim().toLowerCase();
		shown.clear();
		if (query.isEmpty()) {
			shown.addAll(GenVars.RECENTS);
		} else {
			for (SearchCityResult place : cities) {
				if (place.city.toLowerCase().startsWith(query) || place.zip.startsWith(query))
					shown.add(place);
			}
		}
		adapter.notifyDataSetChanged();
		// The no-city notice shows only for a non-empty query with no matches, never for an empty
		// recents list.
		txt_no_city.setVisibility(!query.isEmpty() && shown.isEmpty() ? View.VISIBLE : View.GONE);
	}

	void onPick(SearchCityResult place) {
		GenVars.city = place.city;
		GenVars.state = place.state;
		GenVars.zip = place.zip;
		GenVars.currentLocationParam = place.lat + "," + place.lng;

		// Walking backwards keeps the indices valid while removing. A place with the same zip
		// counts as the same recent, so picking it again moves it to the front instead of listing
		// it twice.
		for (int i = GenVars.RECENTS.size() - 1; i >= 0; i--) {
			if (GenVars.RECENTS.get(i).zip.equals(place.zip))
				GenVars.RECENTS.remove(i);
		}
		GenVars.RECENTS.add(0, place);
		finish();
	}
}
