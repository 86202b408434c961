package com.dallalor.core;

import android.content.Context;

import java.io.File;

/**
 * Files of downloaded images, kept in the app's cache folder under a name made from their key.
 */
public class TGImageCache {

	File cacheDir;

	public TGImageCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String key) {
		// The hash keeps a key with slashes or query characters a valid file name.
		String filename = String.valueOf(key.hashCode());
		return new File(cacheDir, filename);
	}
}
