/*
 * Renders RawPreference rows for the radius list and reuses recycled row views through a
 * ViewHolder stored in each view's tag. Rows whose tag contains TITLE are drawn as bold grey
 * headers with no check box. Other rows show a check box, which is ticked only when the row is a
 * RADIUS option whose value matches GenVars.preferences.distance.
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

import com.dallalor.obj.RawPreference;

import java.util.List;

import ro.evtedor.RTUI.R;

public class RadiusAdapter extends ArrayAdapter<RawPreference> {
	private final Activity context;
	private final List<RawPreference> radiuses;
	private LayoutInflater inflater;
			
	public RadiusAdapter(Activity context, List<RawPreference> radiuses) {
		super(context, R.layout.radius_list_item, radiuses);
		this.context = context;
		this.radiuses = radiuses;

 	    inflater = LayoutInflater.from(context);		

	}

	/**
	 * Caches the row's child views so that a recycled convertView skips findViewById.
	 */
	static class ViewHolder {
		TextView txtTitle;
		LinearLayout layout;
		CheckBox chk_pref_check;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.radius_list_item, null, true);

            holder = new ViewHolder();
            
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_radius_item);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout_radius_item);
            holder.chk_pref_check = (CheckBox) convertView.findViewById(R.id.chk_radius_check);
            convertView.setTag(holder);
	    } else {
            holder = (ViewHolder) convertView.getTag();
		} 
		
		RawPreference rp = radiuses.get(position);
		// Resets the check box on every call, because a recycled view may still carry the previous
		// row's tick or visibility.
		holder.chk_pref_check.setVisibility(View.VISIBLE);
		holder.chk_pref_check.setChecked(false);
		// Uses contains, so any tag that includes the word TITLE is drawn as a header.
		if (rp.tag.contains("TITLE")) {
			holder.txtTitle.setTypeface(holder.txtTitle.getTypeface(), Typeface.BOLD);
			holder.layout.setBackgroundColor(Color.parseColor("#DEDEDE"));	 
			holder.chk_pref_check.setVisibility(View.GONE);
		} else
		{
			// Passing a null typeface clears the bold style that a recycled header row may have
			// left.
			holder.txtTitle.setTypeface(null, Typeface.NORMAL);
			holder.layout.setBackgroundColor(Color.TRANSPARENT);	 
			holder.chk_pref_check.setVisibility(View.VISIBLE);
		}
			
		holder.txtTitle.setText(rp.text);
			
        // For example, with distance 10 and row value " 10 ", the trimmed "10" equals "10", so
        // that row is ticked.
        if (rp.tag.equalsIgnoreCase("RADIUS") && rp.value.trim().equalsIgnoreCase(GenVars.preferences.distance + ""))
        	holder.chk_pref_check.setChecked(true);
        
		return convertView;
		
	}
}
