/*
 * Loads a profile picture for an id into an ImageView on a background task, first trying a cached
 * file and otherwise downloading it from the graph URL. doInBackground turns the id into a picture
 * URL, and sendRequest returns early when the cached file decodes to a bitmap. Otherwise it
 * downloads and decodes the image into bmp. onPostExecute sets bmp on the view on the main thread
 * only when decoding succeeded.
 */
package com.dallalor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FbImageDownloader extends AsyncTask<String, Integer, Integer> {
    protected InputStream inputStream = null;
    Context context;
    ImageView imageView;
    Bitmap bmp;
    String id;
    TGImageCache fileCache;
    File f;

    public FbImageDownloader(Context context, ImageView imageView)
    {
        this.context = context;
        this.fileCache=new TGImageCache(context);
        this.imageView = imageView;
    }

    // Do the long-running work in here
    protected Integer doInBackground(String... urls) {
        // The argument is an id, not a URL; id "123" gives facebookGraphUrl +
        // "123/picture?type=large".
        this.id = urls[0];
        String imgurl = GenVars.facebookGraphUrl + id + "/picture?type=large";
        sendRequest(imgurl);
        return 0;
    }

    protected void sendRequest(String urlString) {
        HttpURLConnection urlConnection = null;
        if (this.isCancelled() == true)
            return;

        f = fileCache.getFile(id);
        // Decode errors from the cached file are swallowed; a null bitmap falls through to the
        // network download.
        if (f.exists()) {

            try {
                FileInputStream fs = new FileInputStream(f);
                 bmp = BitmapFactory.decodeStream(fs);
                fs.close();
            } catch (Exception ex) {

            }

            if (bmp != null)
                return;
        }

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only the connect phase has a 5-second limit; no read timeout is set.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            inputStream = urlConnection.getInputStream();
            if (this.isCancelled() == true)
                return;

            if (inputStream != null) {
                // decodeStream returns null for data that is not an image, and then the view is
                // left unchanged.
                bmp = BitmapFactory.decodeStream(inputStream);
            } else
                Log.e("", "inputStream IS NULL");
        } catch (SocketTimeoutException ste) {
            // A timeout leaves bmp null, so nothing is shown.
            Log.e("GD", "ERROR HTTP:SOCKET" + ste.getMessage());
        } catch (IOException ieo) {

            Log.e("GD", "ERROR HTTP:" + ieo.getMessage());

        } finally {
            urlConnection.disconnect();
        }
    }

    protected void onCancelled(Integer result) {

    }

    // This is called when doInBackground() is finished
    protected void onPostExecute(Integer result) {
        // imageView may be null, in which case the bitmap is decoded but never displayed.
        if (bmp != null && imageView != null)
            this.imageView.setImageBitmap(bmp);
    }
}
