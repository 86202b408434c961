/*
 * Reads the default display's width in pixels through the window manager; the coupon list uses it
 * as the width its images are scaled to.
 */
package com.dallalor.core;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class Constants {

	/**
	 * The display's width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
}
