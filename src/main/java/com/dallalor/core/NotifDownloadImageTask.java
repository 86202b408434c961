/*
 * Downloads a coupon's image in the background, then registers the coupon with
 * NotifCouponDetailActivity and posts a notification through NotifManager.
 */
package com.dallalor.core;

import android.content.Context;
import android.os.AsyncTask;

import com.dallalor.notifs.NotifManager;
import com.dallalor.obj.BitmapEx;
import com.dallalor.obj.CouponsSearch_Result;

public class NotifDownloadImageTask extends AsyncTask<Void, Void, BitmapEx> {

	BitmapDownloader bitdownloader;
	CouponsSearch_Result coupon;
	int screenWidth;
	Context context;

	public NotifDownloadImageTask(Context context, int screenWidth, CouponsSearch_Result coupon) {
		this.context = context;
		this.coupon = coupon;
		this.screenWidth = screenWidth;

	}

	@Override
	protected BitmapEx doInBackground(Void... params) {

		BitmapEx resultImage = null;

		// A non-positive width cancels the task, so no download happens and the result is null.
		if (screenWidth <= 0) {
			cancel(true);
		}
		if (!this.isCancelled()) {

			if (coupon.filename != null && !coupon.filename.isEmpty()) {

				// The bitmap is sized from the screen width and the coupon's height divided by its
				// width.
				bitdownloader = new BitmapDownloader(context, screenWidth, coupon.height/coupon.width);
				resultImage = bitdownloader.downloadBitmap(coupon.coupon_image_url, coupon.filename);

			}
		}
		return resultImage;
	}

	protected void onCancelled() {
		if (bitdownloader != null)
			bitdownloader.isCancelled = true;
	}

	protected void onPostExecute(BitmapEx bmp) {
		if (!isCancelled()) {

			if (bmp != null) {
				boolean sound = true;
				// Sound is turned off only when notifications_silent, trimmed, equals "1" ignoring
				// case; null or any other value keeps it on.
				if(GenVars.preferences.notifications_silent!=null){
					if(GenVars.preferences.notifications_silent.trim().equalsIgnoreCase("1")) sound = false;
				}
				
				// The coupon is stored before the notification is sent, so the detail activity can
				// find it by id.
				NotifCouponDetailActivity.addCoupon(coupon);
				
				NotifManager manager = new NotifManager();
				manager.sendNodificationWithDelay(context, bmp.bitmap, sound, coupon.name, coupon.id);
			}
		}
	}

}
