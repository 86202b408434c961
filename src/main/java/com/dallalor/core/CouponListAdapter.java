/*
 * Binds coupons to list rows, reusing recycled rows. Each row's image comes from the in-memory
 * ImageLoader cache or, on a miss, from a DownloadImageCouponTask. The task running for a row's
 * ImageView is kept in that view's tag, so a later bind of the same view can cancel it before
 * starting its own.
 */
package com.dallalor.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallalor.obj.BitmapEx;
import com.dallalor.obj.CouponsSearch_Result;

import java.util.List;

import ro.evtedor.RTUI.R;

/**
 * Rows of the coupons list and of the wallet: the coupon's image, name and title.
 */
public class CouponListAdapter extends ArrayAdapter<CouponsSearch_Result> {

	Activity context;
	LayoutInflater inflater;
	int screenWidth;

	public CouponListAdapter(Activity context, List<CouponsSearch_Result> coupons) {
		super(context, R.layout.coupon_list_item, coupons);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.screenWidth = Constants.getScreenWidth(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.coupon_list_item, parent, false);

		CouponsSearch_Result coupon = getItem(position);
		ImageView img_coupon = (ImageView) row.findViewById(R.id.img_coupon);
		TextView txt_coupon_name = (TextView) row.findViewById(R.id.txt_coupon_name);
		TextView txt_coupon_title = (TextView) row.findViewById(R.id.txt_coupon_title);
		txt_coupon_name.setText(coupon.name);
		txt_coupon_title.setText(coupon.title);

		// A recycled row stops the download it started for its earlier coupon.
		DownloadImageCouponTask oldTask = (DownloadImageCouponTask) img_coupon.getTag();
		if (oldTask != null)
			oldTask.cancel(true);
		img_coupon.setTag(null);

		// The cache key is the image base URL followed by the file name, the same string
		// BitmapDownloader fetches.
		BitmapEx cached = ImageLoader.getFromCache(coupon.coupon_image_url + coupon.filename);
		if (cached != null) {
			img_coupon.setImageBitmap(cached.bitmap);
		} else {
			// The placeholder stays until the task finishes; without it a recycled row would keep
			// showing its previous coupon's image meanwhile.
			img_coupon.setImageResource(R.drawable.no_coupon_image);
			// The ratio passed is height over width, which BitmapDownloader multiplies by the
			// screen width; if it is not positive, the image's own aspect is used.
			DownloadImageCouponTask task = new DownloadImageCouponTask(context, img_coupon,
					coupon.filename, coupon.coupon_image_url, screenWidth,
					coupon.height / coupon.width, coupon.image_timestamp);
			// Tagged before execute, so the next bind of this view can find the task and cancel
			// it.
			img_coupon.setTag(task);
			task.execute();
		}
		return row;
	}
}
