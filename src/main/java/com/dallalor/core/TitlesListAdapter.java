/*
 * Fills a row layout supplied by the caller with a title and a bullet. setView writes the stored
 * title and the rendered bullet into the row's two text views, then returns the same layout.
 */
package com.dallalor.core;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.evtedor.RTUI.R;

public class TitlesListAdapter
{

	 private final Activity context;
	 String title;
	 final String BULLET_SYMBOL = "&#8226";
	 private LayoutInflater inflater;  
	 
	 public TitlesListAdapter(Activity context, String title) {
	   this.context = context;
	   this.title = title;
	   inflater=LayoutInflater.from(context);
	 }

	 public View setView(LinearLayout item_layout) 
	 {
	   TextView txt_title_item = (TextView) item_layout
			   .findViewById(R.id.txt_title_item);
	   txt_title_item.setText(title);
	   
	   StringBuffer builder = new StringBuffer();
	   // Html.fromHtml turns the entity into its character as a Spanned. Appending it to the
	   // buffer and calling toString leaves plain text without spans.
	   builder.append(Html.fromHtml(BULLET_SYMBOL));
	   final TextView txt_bullet_item = (TextView) item_layout
			   .findViewById(R.id.txt_bullet_item);
	   txt_bullet_item.setText(builder.toString());
	   
	   return item_layout;
	 }
}
