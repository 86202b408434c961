/*
 * Fills an existing review row layout with one CouponReview: the author name, the date in MMM dd,
 * yyyy form with US month names, the text and the star rating. The caller supplies the layout and
 * gets the same view back.
 */
package com.dallalor.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dallalor.obj.CouponReview;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ro.evtedor.RTUI.R;

public class ReviewsListAdapter {
	private final CouponReview review;
	private LayoutInflater inflater;

	TextView txt_rev_author_name;
	TextView txt_rev_time;
	TextView txt_rev_text;
	RatingBar ratingBar;
			
	public ReviewsListAdapter(Activity context, CouponReview review) {
		this.review = review;
 	    inflater = LayoutInflater.from(context);
	}

	
	public View setView(LinearLayout item_layout) {
		 
		txt_rev_author_name = (TextView)item_layout.findViewById(R.id.txt_rev_author_name);
		txt_rev_time = (TextView)item_layout.findViewById(R.id.txt_rev_time);
		txt_rev_text = (TextView)item_layout.findViewById(R.id.txt_rev_text);
		ratingBar = (RatingBar)item_layout.findViewById(R.id.ratingBarReview);
		
		txt_rev_author_name.setText(review.author_name);
		Format formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		
		// The review time is in seconds and Date expects milliseconds. The long literal makes the
		// product a long, so for example 3,000,000 × 1000 = 3,000,000,000 does not wrap at the int
		// limit of 2,147,483,647.
		String dateString = formatter.format(new Date(review.time*1000L));
		txt_rev_time.setText(dateString);
		txt_rev_text.setText(review.text);
		ratingBar.setRating(review.rating);
		
		return item_layout;
	}
}
