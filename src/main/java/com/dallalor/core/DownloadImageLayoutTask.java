/*
 * Loads an image with BitmapDownloader off the UI thread and sets it on an ImageView. When nothing
 * was downloaded, including for a null or empty src, the no_coupon_image drawable is set as the
 * view's background instead. This task, unlike the coupon image task, passes no timestamp and adds
 * nothing to ImageLoader's cache. Cancellation sets the downloader's isCancelled flag.
 */
package com.dallalor.core;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dallalor.obj.BitmapEx;

import ro.evtedor.RTUI.R;

public class DownloadImageLayoutTask extends AsyncTask<Void, Void, BitmapEx> {
	 ImageView layout;
	  Context context;
	  String src,url_image;
	  float ratio;
	  BitmapDownloader bitdownloader;
	  int screenWidth;
	  
	public DownloadImageLayoutTask(Context context,ImageView layout,String src,String url_image,int screenWidth,float ratio) {
		 this.context=context;
		 this.layout=layout;
		 this.src=src;
		 this.url_image=url_image;
		 this.ratio=ratio;
		 this.screenWidth=screenWidth;
		  
	}
	
	
	@Override
	protected BitmapEx doInBackground(Void... params) {
		
		BitmapEx bmp=null;
		
		if (isCancelled())
			return null;
		
		// With no src, bmp stays null and onPostExecute falls back to the placeholder drawable.
		if (src!=null && !src.isEmpty()){
			bitdownloader=new BitmapDownloader(this.context,screenWidth,ratio);
			bmp=bitdownloader.downloadBitmap(url_image,src);
			
		}
		
		return bmp;
	}
	

	@Override
	protected void onCancelled() {
	    if (bitdownloader != null) {
	    	bitdownloader.isCancelled = true;
	    }

	}
	
	@Override
	protected void onPostExecute(BitmapEx bmp) {
		
		if (layout!=null){
			if (bmp!=null)
				layout.setImageBitmap(bmp.bitmap);
			
				else{
					layout.setBackgroundResource(R.drawable.no_coupon_image);
				}
				
			
		}
			
	}

}
