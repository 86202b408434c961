/*
 * Screen where the user writes a subject and a message to a merchant whose name and email are set
 * in the static fields before the screen opens. The send menu action checks the input and hands it
 * to a new EmailToMerchant. When the request finishes, that object calls onReceiveResult, which
 * shows the reply and closes the screen. A touch outside the fields hides the keyboard.
 */
package com.dallalor.core;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ro.evtedor.RTUI.R;

public class EmailToMerchantActivity extends Activity {
    /**
     * Set by the caller before this activity starts; merchant_email is the address the message is
     * sent to, while merchant_name only fills the To field.
     */
    public static String merchant_email = null;
    public static String merchant_name = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_to_merchant);

        // The action bar and its up arrow exist only from Honeycomb on; the home item is handled
        // in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Send email");
        }

        EditText edit_to = (EditText)findViewById(R.id.edit_to);
        edit_to.setText(EmailToMerchantActivity.merchant_name);
        // Keeps the soft keyboard closed when the screen opens even though edit fields are
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void onSend() {
        EditText edit_subj = (EditText)findViewById(R.id.edit_subj);
        EditText edit_body = (EditText)findViewById(R.id.edit_body);

        String customer_subject = edit_subj.getText().toString();
        String customer_message = edit_body.getText().toString();

        // Checks run in order (merchant email, subject, message length of at least 20), and the
        // first failure shows a toast and stops; a 19-character message, for example, shows the
        // length toast.
        if (EmailToMerchantActivity.merchant_email != null && !EmailToMerchantActivity.merchant_email.isEmpty()) {
            if (customer_subject != null && !customer_subject.isEmpty()) {
                if (customer_message != null && !customer_message.isEmpty() && customer_message.length() >= 20) {
                    EmailToMerchant emailToMerchant = new EmailToMerchant();
                    emailToMerchant.send(EmailToMerchantActivity.this, EmailToMerchantActivity.merchant_email, customer_subject, customer_message);
                } else {
                    Toast.makeText(EmailToMerchantActivity.this, "The message must be at least  20 characters !", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(EmailToMerchantActivity.this, "The subject cannot be empty !", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(EmailToMerchantActivity.this, "The merchant email cannot be empty !", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from EmailToMerchant on the main thread once the request ends; the screen closes
     * whatever the message says.
     */
    public void onReceiveResult(String message) {
        Toast toast2 = Toast.makeText(EmailToMerchantActivity.this, message, Toast.LENGTH_SHORT);
        toast2.show();

        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent mv){
        // getCurrentFocus() can be null when no view has focus, and the resulting exception is
        // swallowed so the touch is still consumed.
        try
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e ){
        }
        // Returning true marks every touch that reaches the activity as handled.
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.email_to_merchant, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_send) {
            // Sending only starts the request; the screen stays open until onReceiveResult runs.
            onSend();
            return true;
        } else if (id == R.id.action_cancel) {
            finish();
            return true;
        }

        // The action bar up arrow closes the screen the same way as Cancel.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
