/*
 * Fills an already inflated row layout with the data of one CouponLocation. setView finds the
 * title, address and store views inside the given layout and writes the location's name, its
 * "address, city" and its store into them. It returns that same layout rather than a new view.
 */
package com.dallalor.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallalor.obj.CouponLocation;

import ro.evtedor.RTUI.R;

public class LocationsListAdapter {

	private final CouponLocation location;
	private LayoutInflater inflater;
	TextView txtTitleLoc, txtAddressLoc, txtFeatLoc;

	ImageView imgArrow;

	public LocationsListAdapter(Activity context, CouponLocation objCouponLocation) {
		location = objCouponLocation;
		inflater = LayoutInflater.from(context);
	}

	public View setView(LinearLayout item_layout) {

		txtTitleLoc = (TextView) item_layout.findViewById(R.id.txtTitleLoc);
		txtAddressLoc = (TextView) item_layout.findViewById(R.id.txtAddressLoc);
		txtFeatLoc = (TextView) item_layout.findViewById(R.id.txtFeatLoc);
		imgArrow = (ImageView) item_layout.findViewById(R.id.img_loc_arrow);
		
		txtTitleLoc.setText(location.name);
		// Address and city are joined with a comma, so "1 Main St" and "Springfield" show as "1
		// Main St, Springfield". A null part prints as "null".
		txtAddressLoc.setText(location.address + ", " + location.city);
		txtFeatLoc.setText(location.store);
		

		return item_layout;
	}

}
