/*
 * Writes one work-hours string, given at construction, into the txt_work_hours_item view of a row
 * layout supplied by the caller and returns that layout.
 */
package com.dallalor.core;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.evtedor.RTUI.R;

public class WorkHoursListAdapter
{

	 private final String whoura_item; 
	 
	 /**
	  * Holds the view found by the most recent setView call.
	  */
	 TextView txt_work_hours_item;
	 
	 public WorkHoursListAdapter(Activity context, String whoura_item) {
	   this.whoura_item = whoura_item;
	 }

	 public View setView(LinearLayout item_layout) 
	 {

	   txt_work_hours_item = (TextView) item_layout
			   .findViewById(R.id.txt_work_hours_item);
	   txt_work_hours_item.setText(whoura_item);
	   
	   return item_layout;
	 }
}
