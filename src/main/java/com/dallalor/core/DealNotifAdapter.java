/*
 * Draws each RawPreference row as a title and a checkbox, reusing row views through a ViewHolder.
 * No check state is kept per row; getView works it out each time from GenVars.preferences. The
 * SILENT row is checked when notifications_silent is "1", and a NUMBER row when its trimmed value
 * equals the notifications setting.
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

public class DealNotifAdapter   extends ArrayAdapter<RawPreference> {
	
	private final Activity context;
	private final List<RawPreference> deal_notifs;
	private LayoutInflater inflater;


public DealNotifAdapter(Activity context,
		List<RawPreference> deal_notifs) {
	super(context, R.layout.deal_notif_item, deal_notifs);
	
	this.context = context;
	this.deal_notifs = deal_notifs;
	
	inflater = LayoutInflater.from(context);
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {


	ViewHolder holder;
	
	// Only a new row is inflated and looked up; a recycled row reuses the views stored in its tag.
	if(convertView==null) {
         convertView=inflater.inflate(R.layout.deal_notif_item, null, true);

         holder =new ViewHolder();
         holder.txtTitle=(TextView)convertView.findViewById(R.id.txt_dn_item);
         holder.layout=(LinearLayout)convertView.findViewById(R.id.layout_dn_item);
         holder.chk_pref_check=(CheckBox)convertView.findViewById(R.id.chk_dn_check);
         
         convertView.setTag(holder);
     }
     else 
     {
         holder= (ViewHolder) convertView.getTag();
     }
	
	
	RawPreference rp= deal_notifs.get(position);
  
	// A recycled row keeps the state of the row it last showed, so visibility and check are reset
	// before this row's rules apply.
	holder.chk_pref_check.setVisibility(View.VISIBLE);
	holder.chk_pref_check.setChecked(false);
	
	// contains marks any tag holding TITLE as a heading, in bold on a grey background, while only
	// a tag equal to TITLE hides the checkbox below.
	if (rp.tag.contains("TITLE")){
		holder.txtTitle.setTypeface(holder.txtTitle.getTypeface(), Typeface.BOLD);
		holder.layout.setBackgroundColor(Color.parseColor("#DEDEDE"));
	}else{
		holder.txtTitle.setTypeface(null, Typeface.NORMAL);
		holder.layout.setBackgroundColor(Color.TRANSPARENT);
	}
    
	holder.txtTitle.setText(rp.text);
	if (rp.tag.equalsIgnoreCase("SILENT") && GenVars.preferences.notifications_silent.equalsIgnoreCase("1")){
		holder.chk_pref_check.setChecked(true);
	}
	
	if (rp.tag.equalsIgnoreCase("NUMBER") && rp.value.trim().equalsIgnoreCase(GenVars.preferences.notifications+"")){
		holder.chk_pref_check.setChecked(true);
	}
	
	if (rp.tag.equalsIgnoreCase("TITLE") || rp.tag.equalsIgnoreCase("TITLE") ){
		holder.chk_pref_check.setVisibility(View.GONE);
		
	}

return convertView;
}
	
static class ViewHolder {     
				 TextView txtTitle;
				 LinearLayout layout;
				 CheckBox chk_pref_check;
				
		 }

}
