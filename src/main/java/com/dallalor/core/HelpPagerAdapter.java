/*
 * Feeds a ViewPager one ImageView per bitmap in the list, creating each view as its page comes
 * into range and removing it as the page leaves. The key object of each page is its ImageView
 * itself, which is why isViewFromObject is an identity check.
 */
package com.dallalor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * One ImageView page per help bitmap.
 */
public class HelpPagerAdapter extends PagerAdapter {

	Context context;
	List<Bitmap> bitmaps;

	public HelpPagerAdapter(Context context, List<Bitmap> bitmaps) {
		this.context = context;
		this.bitmaps = bitmaps;
	}

	@Override
	public int getCount() {
		// The list is read on every call, so a change to it needs notifyDataSetChanged before the
		// count and the pages agree again.
		return bitmaps.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmaps.get(position));
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
