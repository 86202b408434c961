/*
 * Downloads one coupon image off the UI thread with BitmapDownloader, passing the screen width,
 * ratio and image timestamp. The result is recorded in ImageLoader's cache with its full URL and
 * set on the given ImageView. A null or empty src skips the download, leaving the view unchanged.
 * onCancelled passes cancellation on by setting the downloader's isCancelled flag.
 */
package com.dallalor.core;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dallalor.obj.BitmapEx;

 public class DownloadImageCouponTask extends AsyncTask<Void, Void, BitmapEx> {
	
	  ImageView imageView;
	  Context context;
	  String src,url_image;
	  float ratio;
	  BitmapDownloader bitdownloader;
	  int screenWidth;
	  String image_timestamp;
	 
	 public DownloadImageCouponTask(Context context,ImageView imageView,
			 		String src,String url_image,int screenWidth,float ratio,String image_timestamp) {
		 this.context=context;
		 this.imageView=imageView;
		 this.src=src;
		 this.url_image=url_image;
		 this.ratio=ratio;
		this.screenWidth=screenWidth;
		this.image_timestamp = image_timestamp;
	}
	
	
	@Override
	protected BitmapEx doInBackground(Void... params) {
		
		BitmapEx bmp=null;
		
		if (isCancelled())
			return null;
		
		if (src!=null && !src.isEmpty()){
			bitdownloader=new BitmapDownloader(this.context,screenWidth,ratio,image_timestamp);
			bmp=bitdownloader.downloadBitmap(url_image,src);
			
		}
		
		return bmp;
	}
	

	@Override
	protected void onCancelled() {
	    // bitdownloader is still null if the task was cancelled before doInBackground created it.
	    if (bitdownloader != null) {
	    	bitdownloader.isCancelled = true;
	    }

	}
	
	
	@Override
	protected void onPostExecute(BitmapEx bmp) {
		
		
		if (bmp!=null){
			// The full URL is url_image joined directly with src; for example "/img/" and "a.jpg"
			// give "/img/a.jpg", so url_image must carry any separator.
			bmp.url_full=url_image+src;
			
			
			ImageLoader.addToCache(bmp);
		}

		if (imageView!=null && bmp!=null)
			imageView.setImageBitmap(bmp.bitmap);
	}
}
