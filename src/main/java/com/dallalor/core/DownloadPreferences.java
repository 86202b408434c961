/*
 * Fetches the user's preferences from the server on a background task and then moves the user to
 * the next screen, chosen by the result and by which activity started the fetch. downoad() cancels
 * any task still running and starts a new one with a URL built from the server base and the stored
 * email. On the worker thread the response body, or the error body, is kept in the shared
 * inputStream field and handed to the JSON parser, and any server error is then read from
 * GenVars.preferences. onPostExecute runs on the main thread. It starts LService once, then either
 * opens sign-in, opens the main screen (after a delay from splash) or shows the error on the
 * calling screen.
 */
package com.dallalor.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.dallalor.notifs.LService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadPreferences {
    DownloadPreferencesTask downloadPreferencesTask;
    /**
     * Written on the worker thread and read by parseJson on that same thread; it holds either the
     * normal response body or the error body of the last request.
     */
    protected InputStream inputStream = null;
    Activity ctx;

    /**
     * ctx must be an Activity because onPostExecute calls finish() on it after starting the next
     * screen; it is also used to read the stored email.
     */
    public DownloadPreferences(Activity ctx)
    {
        this.ctx = ctx;
    }

    public void downoad()
    {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older fetch can
        // no longer navigate once a newer one starts.
        if (this.downloadPreferencesTask != null)
            this.downloadPreferencesTask.cancel(true);

        this.downloadPreferencesTask = new DownloadPreferencesTask();
        // The single URL reaches doInBackground as urls[0].
        this.downloadPreferencesTask.execute(this.getUrl());
    }

    private String getUrl()
    {
        String url_request = GenVars.serverUrl + "/getUserPreferences";

        url_request += "?email=" + Uri.encode(GenVars.User.get_email(this.ctx), "@");
        return url_request;
    }

    protected void parseJson()
    {
        // The parser's return value is not kept; an IOException is only logged, so callers cannot
        // tell that parsing failed.
        JSParserPreferences jp = new JSParserPreferences();
        try{
            jp.readJsonStream(inputStream);
        }
        catch(IOException ieo){
            Log.e("GD", "ERROR DOWNLOAD JSON:");
            ieo.printStackTrace();
        }
    }

    /**
     * Runs the request and parsing off the main thread, then does all navigation in onPostExecute.
     */
    private class DownloadPreferencesTask extends AsyncTask<String, Integer, Integer>{
         /**
          * Null means success; "network error" when no error body came back; otherwise the
          * server's error_message. onPostExecute branches on this value.
          */
         String error = null;
        // Do the long-running work in here
        protected Integer doInBackground(String... urls) {
            sendRequest(urls[0]);
            return 0;
        }

        protected void sendRequest(String urlString) {
            HttpURLConnection connection = null;
            // Checked before opening the connection so a task cancelled before it started does no
            // network work.
            if (this.isCancelled() == true)
                return;

            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // HttpURLConnection throws IOException here for HTTP error statuses, which sends
                // control to the catch block and the error body.
                inputStream = connection.getInputStream();
                if (DownloadPreferences.this.inputStream == null)
                    Log.e("GD", "IS NULL");

                // Checked again after the response arrives so a cancelled task skips parsing.
                if(this.isCancelled() == true)
                    return;
                //start working
                DownloadPreferences.this.parseJson();

            }
            catch(IOException e) {
                // getErrorStream gives the body of an error response, or null when the server sent
                // none, which is treated as a network error.
                DownloadPreferences.this.inputStream = connection.getErrorStream();
                if (DownloadPreferences.this.inputStream == null)  {
                    error = "network error";
                }
                else {
                    DownloadPreferences.this.parseJson();

                    // A positive error_code marks a server-side error whose message becomes the
                    // error shown later; with error_code 0 the error stays null and onPostExecute
                    // takes the success path.
                    if (GenVars.preferences.error_code > 0)
                    {
                        Log.e("GD", "ERROR_MESSAGE" + GenVars.preferences.error_message);
                        error = GenVars.preferences.error_message;
                    }
                    Log.e("GD", "ERROR HTTP:" + e.getMessage());
                }
            }
            finally {
                // Runs after parsing, since the stream is fully read inside the try block before
                // the connection is released.
                connection.disconnect();
            }
        }

        protected void onCancelled(Integer result) {

        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after doInBackground returns; every branch below starts
            // another screen or updates the calling one.
            if (DownloadPreferences.this.ctx!= null) {
                // Static flag so the service is started at most once per process, no matter how
                // many fetches finish.
                if (!LService.initialized) {
                    Intent i = new Intent(DownloadPreferences.this.ctx, LService.class);
                    DownloadPreferences.this.ctx.startService(i);

                    Log.e("GD", "Main");
                    LService.initialized = true;
                }

                // A missing response always goes back to sign-in and closes the current screen,
                // whichever activity started the fetch.
                if (error != null && error.equalsIgnoreCase("network error")) {
                    Intent i = new Intent(DownloadPreferences.this.ctx, SignINActivity.class);
                    DownloadPreferences.this.ctx.startActivity(i);
                    DownloadPreferences.this.ctx.finish();
                }
                else{
                    // Splash and sign-in share the success rule (go to the main screen) but differ
                    // in how they show an error.
                    if (DownloadPreferences.this.ctx instanceof SignINActivity || DownloadPreferences.this.ctx instanceof SplashActivity) {
                        if (error == null) {

                            if (DownloadPreferences.this.ctx instanceof SignINActivity) {
                                Intent i = new Intent(DownloadPreferences.this.ctx, MainActivity.class);
                                DownloadPreferences.this.ctx.startActivity(i);
                                DownloadPreferences.this.ctx.finish();
                            } else if (DownloadPreferences.this.ctx instanceof SplashActivity) { //wait 2 sec in splash screen even if all ok
                                (new Handler()).postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // This method will be executed once the timer is over

                                        Intent i = new Intent(DownloadPreferences.this.ctx, MainActivity.class);
                                        DownloadPreferences.this.ctx.startActivity(i);
                                        DownloadPreferences.this.ctx.finish();
                                    }
                                }, 2000);
                            }
                        } else {

                            // This server message is replaced by the shorter text before being
                            // shown.
                            if (error.contains("password do not match or you do not have an account yet"))
                                error = "User not found.";

                            // Sign-in shows the message in its own controls and stays open.
                            if (DownloadPreferences.this.ctx != null && DownloadPreferences.this.ctx instanceof SignINActivity)
                                ((SignINActivity) DownloadPreferences.this.ctx).showWorkingControls(false, false, error + ".");
                            else {
                                // The splash has no message line, so it goes to sign-in.
                                Intent i = new Intent(DownloadPreferences.this.ctx, SignINActivity.class);
                                DownloadPreferences.this.ctx.startActivity(i);
                                DownloadPreferences.this.ctx.finish();
                            }
                        }
                    } else if (DownloadPreferences.this.ctx instanceof SignUPActivity) {
                        if (error == null) {
                            // The result of get_loggedType chooses between sign-in and the main
                            // screen after a successful sign-up fetch.
                            if (GenVars.get_loggedType(DownloadPreferences.this.ctx)) {
                                Intent i = new Intent(DownloadPreferences.this.ctx, SignINActivity.class);
                                DownloadPreferences.this.ctx.startActivity(i);
                                DownloadPreferences.this.ctx.finish();
                            } else {
                                Intent i = new Intent(DownloadPreferences.this.ctx, MainActivity.class);
                                DownloadPreferences.this.ctx.startActivity(i);
                                DownloadPreferences.this.ctx.finish();
                            }
                        } else {
                            if (error.contains("password do not match or you do not have an account yet"))
                                error = "User not found.";

                            // On error the sign-up screen stays open and shows the message;
                            // activities other than splash, sign-in and sign-up get no navigation
                            // at all.
                            if (DownloadPreferences.this.ctx != null && DownloadPreferences.this.ctx instanceof SignUPActivity)
                                ((SignUPActivity) DownloadPreferences.this.ctx).showWorkingControls(false, false, error + ".");
                        }
                    }
                }
            }
            else{
                Intent i = new Intent(DownloadPreferences.this.ctx, SignINActivity.class);
                DownloadPreferences.this.ctx.startActivity(i);
                DownloadPreferences.this.ctx.finish();
            }
        }
    }

}
