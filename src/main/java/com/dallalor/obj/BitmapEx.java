/*
 * Pairs an Android bitmap with an int height and a URL string.
 */
package com.dallalor.obj;

import android.graphics.Bitmap;

public class BitmapEx {
	public Bitmap bitmap;
	public int height;
	public String url_full;

	public BitmapEx() {
	}

	public BitmapEx(Bitmap bitmap, int height) {
		this.bitmap = bitmap;
		this.height = height;
	}

}
