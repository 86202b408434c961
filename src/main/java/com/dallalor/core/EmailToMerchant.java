/*
 * Sends a customer's message to a merchant by posting a URL-encoded form to the server's
 * mailToMerchant endpoint on a background task, then reports the server's reply text to the
 * calling activity. send stores the inputs together with the stored customer email, and starts the
 * task only when all four values are non-empty. Otherwise nothing is sent and the activity gets no
 * callback. The worker thread writes the form, keeps the response or error body in inputStream,
 * and parseJson stores the parsed reply in send_result. onPostExecute reads send_result on the
 * main thread.
 */
package com.dallalor.core;

import android.os.AsyncTask;
import android.util.Log;

import com.dallalor.obj.EM_Result;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class EmailToMerchant {
    EmailToMerchantTask emailToMerchantTask;
    protected InputStream inputStream = null;
    EmailToMerchantActivity emailToMerchantActivity;
    private String merchant_email;
    private String customer_email;
    private String customer_subject;
    private String customer_message;
    /**
     * Stays null when no body came back or parsing failed; onPostExecute then shows the generic
     * network message.
     */
    EM_Result send_result;

    public void send(EmailToMerchantActivity emailToMerchantActivity, String merchant_email, String customer_subject, String customer_message) {
        this.emailToMerchantActivity = emailToMerchantActivity;
        this.merchant_email = merchant_email;
        this.customer_subject = customer_subject;
        this.customer_message = customer_message;
        this.customer_email = GenVars.User.get_email(emailToMerchantActivity);

        // Any null or empty value ends the call with no request and no callback, so the screen
        // stays open.
        if (merchant_email !=null && !merchant_email.isEmpty() && this.customer_email != null && !this.customer_email.isEmpty() &&
                customer_subject!= null && !customer_subject.isEmpty() && customer_message!= null && !customer_message.isEmpty()) {
            // EmailToMerchantActivity creates a new instance for each send, so this cancel only
            // matters when one instance is reused.
            if (this.emailToMerchantTask != null)
                this.emailToMerchantTask.cancel(true);

            this.emailToMerchantTask = new EmailToMerchantTask();
            // The endpoint arrives as urls[0] and the encoded form body as urls[1].
            this.emailToMerchantTask.execute(GenVars.serverUrl + "/mailToMerchant", this.getURLShort());
        }

    }

    protected void parseJson() {
        JSParserEMResult jp = new JSParserEMResult();
        try {
            // On IOException send_result keeps its previous value.
            this.send_result = jp.readJsonStream(inputStream);
        } catch (IOException ieo) {
            Log.e("GD", "ERROR DOWNLOAD JSON:");
            ieo.printStackTrace();
        }
    }

    // form values are encoded so that '&', '=' or non-ASCII text can't break the request body
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this raw-value fallback is
            // not reached in practice.
            return value;
        }
    }

    private String getURLShort() {
        String result = "";

        result +="merchant_email=" + encode(merchant_email.trim());
        result +="&customer_email=" + encode(this.customer_email);
        result +="&customer_subject=" + encode(this.customer_subject);
        result +="&customer_message=" + encode(this.customer_message);

        return  result;
    }


    private class EmailToMerchantTask extends AsyncTask<String, Integer, Integer> {
        // Do the long-running work in here
        protected Integer doInBackground(String... urls) {
            sendRequest(urls[0], urls[1]);
            return 0;
        }

        protected void sendRequest(String urlString, String urlParameters) {
            // Checked before connecting so a cancelled task sends nothing.
            if (this.isCancelled() == true)
                return;

            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                // setDoOutput(true) is required before getOutputStream can be used to send the
                // POST body.
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                // writeBytes writes only the low byte of each char, which keeps the text intact
                // because the encoded body is all ASCII.
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();


                // For HTTP error statuses this throws IOException, and the catch block reads the
                // error body instead.
                inputStream = connection.getInputStream();
                if (EmailToMerchant.this.inputStream == null)
                    Log.e("GD", " inputStream IS NULL");

                if (this.isCancelled() == true)
                    return;
                //start working
                EmailToMerchant.this.parseJson();

            } catch (IOException e) {
                // The error body is parsed the same way so the server's error message can still
                // reach the user.
                EmailToMerchant.this.inputStream = connection.getErrorStream();

                if (EmailToMerchant.this.inputStream != null)
                    EmailToMerchant.this.parseJson();
                Log.e("GD", "ERROR :" + e.getMessage());

            } finally {
                    // Releases the connection after both the success path and the error path have
                    // finished reading.
                    connection.disconnect();
            }
        }

        /**
         * A cancelled task never calls onReceiveResult, so the activity is not closed.
         */
        protected void onCancelled(Integer result) {

        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Integer result) {
            // Runs on the main thread; the activity shows the message and closes. No reply, or one
            // that can't be read, shows a network error.
            EmailToMerchant.this.emailToMerchantActivity.onReceiveResult(EmailToMerchant.this.send_result != null
                    ? EmailToMerchant.this.send_result.message : "An error has occured. Please check the network settings.");
        }
    }
}
