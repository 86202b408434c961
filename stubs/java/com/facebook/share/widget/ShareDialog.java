/*
 * Stand-in for the Facebook SDK: ShareDialog. No dialog opens; each link shown is recorded,
 * readable with getSharedLinks().
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

	private static final List<Uri> sharedLinks = new ArrayList<Uri>();

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<?> contentType) {
		return true;
	}

	public void show(ShareLinkContent content) {
		Uri link = content.getContentUrl();
		synchronized (sharedLinks) {
			sharedLinks.add(link);
		}
		Log.e("GD", "ShareDialog stand-in: shared " + link);
	}

	/** Read-back: every link shown so far in this process, oldest first. */
	public static List<Uri> getSharedLinks() {
		synchronized (sharedLinks) {
			return new ArrayList<Uri>(sharedLinks);
		}
	}
}
