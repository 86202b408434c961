/*
 * Keeps a small in-memory list of BitmapEx entries looked up by url_full, ignoring case, and both
 * methods scan it linearly.
 */
package com.dallalor.core;

import com.dallalor.obj.BitmapEx;

import java.util.ArrayList;

public class ImageLoader {
    static ArrayList<BitmapEx> cache = new ArrayList<>();

    public static BitmapEx getFromCache(String url_full) {
        for (int i = 0 ; i < cache.size() ; i++) {
            if (cache.get(i).url_full.equalsIgnoreCase(url_full)) {
                return cache.get(i);
            }
        }
        return null;
    }

    public static void addToCache(BitmapEx bex) {
        // Trimming runs before the add, so the list holds at most 16 entries afterwards and the
        // earliest-added entries go first. If the URL is already present, the old entry stays and
        // the new one is discarded.
        while(cache.size() > 15) {
            cache.remove(0);
        }
        // check if already exist
        boolean exists = false;
        for (int i = 0 ; i < cache.size() ; i++) {
            if (cache.get(i).url_full.equalsIgnoreCase(bex.url_full)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            cache.add(bex);
        }
    }
}
