/*
 * Builds and posts one coupon notification a second after it is requested. The value extra serves
 * as the "index_extra" passed to NotifCouponDetailActivity, the PendingIntent request code and the
 * notification ID. After posting, it is recorded in GenVars.notificationIDs so NotifCouponsGetter
 * can later cancel it. The image is shown as a big picture, and a copy scaled to fit 128x128
 * becomes the large icon.
 */
package com.dallalor.notifs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.dallalor.core.GenVars;
import com.dallalor.core.NotifCouponDetailActivity;

import java.util.ArrayList;

import ro.evtedor.RTUI.R;

public class NotifManager {

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one.
	 */
	public void sendNodificationWithDelay (final Context ctx,final Bitmap bmpLarge, final boolean sound, final String coupon_name, final int extra) {
		int delay = 1000;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendNodification(ctx, bmpLarge, sound, coupon_name, extra);
			}
		}, delay);
	}

	private void sendNodification(Context ctx, Bitmap bmpLarge, boolean sound, String coupon_name, int extra) {
		if (ctx == null)
			return;

		Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_notif);
		// A null result, e.g. from a null bmpLarge, selects the builder without a large icon.
		Bitmap resized = getScaledBitmap(bmpLarge, 128,128);
		NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
		notiStyle.setBigContentTitle(coupon_name);
		notiStyle.setSummaryText("Mesage from Sample Coupons");
		notiStyle.bigLargeIcon(bm);
		notiStyle.bigPicture(bmpLarge);

		Intent intent = new Intent(ctx, NotifCouponDetailActivity.class);
		intent.putExtra("index_extra", extra);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using extra as the request code keeps PendingIntents apart, since Intents that differ
		// only in extras would otherwise match the same one; FLAG_ONE_SHOT lets it fire once.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, extra, intent, PendingIntent.FLAG_ONE_SHOT);

		Notification notification;
		if (resized != null) {
			notification = new NotificationCompat.Builder(ctx)
					.setContentTitle(coupon_name)
					.setContentText("Mesage from Sample Coupons")
					.setLargeIcon(resized)
					.setSmallIcon(R.drawable.icon_notif)
					.setContentIntent(pIntent)
					.setStyle(notiStyle).build();
		}
		else {
			notification = new NotificationCompat.Builder(ctx)
					.setContentTitle(coupon_name)
					.setContentText("Mesage from Sample Coupons")
					.setSmallIcon(R.drawable.icon_notif)
					.setContentIntent(pIntent)
					.setStyle(notiStyle).build();
		}

		if (notification == null)
			return;

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (sound) {
			// The |= keeps any other defaults; FLAG_AUTO_CANCEL removes the notification when it
			// is tapped.
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Posting again with the same extra replaces the earlier notification with that ID.
		notificationManager.notify(extra, notification);

		//keep track of ids
		if (GenVars.notificationIDs == null) {
			GenVars.notificationIDs = new ArrayList<Integer>();
		}
		GenVars.notificationIDs.add(extra);
	}

	/**
	 * ScaleToFit.CENTER scales uniformly to fit inside reqWidth by reqHeight, keeping the aspect
	 * ratio: 512x256 scales by 0.25 to 128x64. Any exception, including a null bitmap, returns
	 * null.
	 */
	public static Bitmap getScaledBitmap(Bitmap b, int reqWidth, int reqHeight) {
		Bitmap ret = null;
		try {
			Matrix m = new Matrix();
			m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, reqWidth, reqHeight), Matrix.ScaleToFit.CENTER);
			ret = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		}
		catch (Exception ex) {
		}
		return ret;
	}
}
