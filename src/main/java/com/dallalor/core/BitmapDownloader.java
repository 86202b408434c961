/*
 * Turns an image name into a bitmap scaled to a target width. downloadBitmap first looks for a
 * cached file, otherwise fetches the bytes over HTTP and writes them to that file, then decodes
 * them and scales them by ratio or by the image's own aspect. The public isCancelled flag is
 * checked between these steps and inside the read loop, so setting it from another thread makes
 * the call return null at its next check. The cache key is built from the name and the timestamp
 * only, not from the base URL.
 */
package com.dallalor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dallalor.obj.BitmapEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads an image, keeps its bytes in TGImageCache under its name and timestamp, and scales it
 * to the screen's width. ratio is height / width; one that isn't positive keeps the image's own
 * aspect.
 */
public class BitmapDownloader {

	int screenWidth;
	float ratio;
	String image_timestamp;
	TGImageCache fileCache;
	/**
	 * Read by each stage of downloadBitmap and by readAll's loop; nothing here resets it, so once
	 * set, this instance returns null from then on.
	 */
	public boolean isCancelled;

	public BitmapDownloader(Context context, int screenWidth, float ratio) {
		// With an empty timestamp, cache keys are the name followed by a trailing underscore.
		this(context, screenWidth, ratio, "");
	}

	public BitmapDownloader(Context context, int screenWidth, float ratio, String image_timestamp) {
		this.screenWidth = screenWidth;
		this.ratio = ratio;
		this.image_timestamp = image_timestamp;
		this.fileCache = new TGImageCache(context);
	}

	public BitmapEx downloadBitmap(String url_image, String src) {
		if (isCancelled)
			return null;

		// A changed timestamp gives another file, so the image is fetched again.
		File f = fileCache.getFile(src + "_" + image_timestamp);
		byte[] data = null;
		if (f.exists())
			data = readFile(f);

		// An unreadable cached file, for which readFile returns null, falls through to a fresh
		// download that overwrites it.
		if (data == null) {
			data = download(url_image + src);
			if (data == null || isCancelled)
				return null;
			// Written only after a complete, uncancelled read; a failed write is only logged, and
			// the bytes are still decoded.
			writeFile(f, data);
		}

		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null || isCancelled)
			return null;

		// A non-positive screenWidth keeps the decoded width.
		int width = screenWidth > 0 ? screenWidth : bmp.getWidth();
		int height;
		// Example: width 1080 and ratio 0.5 give height 540. A ratio that is zero, negative, NaN
		// or infinite uses the bitmap's aspect instead, so an 800x600 image at width 1080 gives
		// round(1080*600/800) = 810.
		if (ratio > 0 && !Float.isInfinite(ratio))
			height = Math.round(width * ratio);
		else
			height = Math.round(width * (float) bmp.getHeight() / bmp.getWidth());
		// Rounding can reach 0 for a very wide image or a tiny ratio, and createScaledBitmap
		// rejects a zero height.
		if (height < 1)
			height = 1;

		Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
		return new BitmapEx(scaled, height);
	}

	private byte[] download(String urlString) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			// Only the connect step is bounded here; reading the body uses the connection's
			// default read timeout.
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			InputStream inputStream = connection.getInputStream();
			return readAll(inputStream);
		} catch (SocketTimeoutException e) {
			Log.e("GD", "ERROR HTTP:SOCKET" + e.getMessage());
		} catch (IOException e) {
			Log.e("GD", "ERROR HTTP:" + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// Reached after either catch; readAll also returns null on cancel, and downloadBitmap
		// treats null as no image.
		return null;
	}

	private byte[] readFile(File f) {
		try {
			FileInputStream fs = new FileInputStream(f);
			byte[] data = readAll(fs);
			fs.close();
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	private void writeFile(File f, byte[] data) {
		try {
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(data);
			fo.close();
		} catch (IOException e) {
			Log.e("GD", "ERROR CACHE:" + e.getMessage());
		}
	}

	private byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// A cancel seen mid-read returns null rather than the partial bytes, so downloadBitmap
		// never caches a truncated image.
		while ((n = in.read(buffer)) != -1) {
			if (isCancelled)
				return null;
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
