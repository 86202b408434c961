/*
 * Lists categories for notification preferences: rows with parent_id 0 become bold, shaded headers
 * with no checkbox, and the other rows are indented, checkable entries. A row is checked when its
 * category id, as a string, appears in the shared GenVars.preferences.arCategories list. Each
 * checkbox is tagged with its category id, and each row view caches its child views in a
 * ViewHolder stored in the view's tag so recycled rows skip the lookups.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallalor.obj.Category;

import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

public class PrefNotifCategoriesAdapter extends ArrayAdapter<Category> {

	private final Activity			context;
	private LayoutInflater			inflater;
	private final ArrayList<Category>		categories;

	public PrefNotifCategoriesAdapter(Activity context, List<Category> categories) {
		super(context, R.layout.notif_categories_item, categories);
		this.context = context;
		// The caller must pass an ArrayList, because any other List implementation makes this cast
		// throw ClassCastException.
		this.categories = (ArrayList<Category>) categories;

		inflater = LayoutInflater.from(context);

		setIndexes();
	}

	private void setIndexes() {

	}

	public static class ViewHolder {
		TextView		txtTitle;
		CheckBox		chk_pref_check;
		LinearLayout	layout;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row inflates the layout and caches its three child views; a recycled row reuses
		// the holder saved in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notif_categories_item, null, true);

			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_nca_item);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout_nca_item);
			holder.chk_pref_check = (CheckBox) convertView.findViewById(R.id.chk_cn_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Category categ = categories.get(position);

		// A recycled view keeps the state of its last position, so every property is reset first.
		// Without this, a header view reused for a child row would keep its bold font, background
		// and hidden checkbox.
		holder.chk_pref_check.setVisibility(View.VISIBLE);
		holder.chk_pref_check.setChecked(false);
		holder.chk_pref_check.setTag(categ.id);
		holder.txtTitle.setTypeface(null, Typeface.NORMAL);
		holder.layout.setBackgroundColor(Color.TRANSPARENT);
		String categ_name = categ.name;
		if (categ.parent_id == 0) {
			holder.txtTitle.setTypeface(null, Typeface.BOLD);
			holder.layout.setBackgroundColor(Color.parseColor("#DEDEDE"));
			holder.txtTitle.setText(categ_name);
			holder.chk_pref_check.setVisibility(View.GONE);
		} else {
			holder.txtTitle.setTypeface(null, Typeface.NORMAL);
			holder.layout.setBackgroundColor(Color.TRANSPARENT);
			// The three leading spaces indent child categories under their header.
			holder.txtTitle.setText("   " + categ_name);
		}
		// Headers skip the lookup, so their hidden checkbox stays unchecked. The match compares
		// String.valueOf(id); for example, id 42 is checked only if "42" is in arCategories.
		if (categ.parent_id != 0)
			if (GenVars.preferences.arCategories.contains(String.valueOf(categ.id))) {
				holder.chk_pref_check.setChecked(true);
			} else
				holder.chk_pref_check.setChecked(false);
		return convertView;
	}
}
