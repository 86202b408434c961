/*
 * Shows a four-digit PIN pad that does one of three things: it checks an entry against testCode,
 * it defines a new PIN by asking for it twice, or, in BOTH mode, it checks the old PIN and then
 * defines a new one. Callers set the static lockMode, testCode and sourceFragment before they
 * start the activity. Each digit press appends to editPwd and runs the handler for the current
 * mode. At four digits the entry is compared, and a success records its effect in GenVars through
 * onSuccess.
 */
package com.dallalor.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ro.evtedor.RTUI.R;

public class LockActivity extends Activity {

	public enum LockMode{
		CHECK_CODE, DEFINE_CODE, BOTH}
	
	public enum SourceFragment{
		PREFERENCES_FRAGMENT, WALLET_FRAGMENT}
	
	/**
	 * These three are static settings that onCreate and the handlers read, so they must be set
	 * before the activity starts, as MainActivity does for the wallet lock. A BOTH flow also
	 * rewrites lockMode as it goes.
	 */
	public static LockMode lockMode = null;
	public static String testCode = null;
	public static SourceFragment sourceFragment = null;

	EditText editPwd;
	TextView txt_message;

	String first_text;
	String second_text;
	/**
	 * Because this is static, the last comparison result outlives the instance. OnChangeBOTH reads
	 * it right after OnChangeCHECK returns.
	 */
	static boolean success;
	/**
	 * try_n counts failed comparisons, from 1 up to 3. nb_def is 1 while the new PIN is first
	 * typed and 2 while it is repeated.
	 */
	int try_n = 1;
	int nb_def = 1;
	/**
	 * True only while the old PIN in a BOTH flow is still unchecked. While it is true, try_3_times
	 * does not call onSuccess.
	 */
	private boolean both_flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lock);
		init();
		
		editPwd = (EditText)findViewById(R.id.editPwd);
		txt_message = (TextView)findViewById(R.id.txt_message);
		if(lockMode == LockMode.BOTH){
			both_flag = true;
		}else{
			both_flag = false;
		}
		setTitle();
	}

	private void init() {
		success = false;
		first_text = null;
		second_text = null;
		try_n = 1;
		success = false;
	}

	/**
	 * Digit buttons carry their digit as a String tag. A view without a tag only refreshes the
	 * title and re-evaluates the current entry.
	 */
	public void onClickNumber(View v) {
		if (v.getTag() != null){
			String n = (String) v.getTag();
			editPwd.setText(editPwd.getText().toString() + n);
		}

		setTitle();
		onCodeChanged();
	}

	private void onCodeChanged() {
		if(!both_flag){
			if(lockMode == LockMode.CHECK_CODE){
				OnChangeCHECK(true);
			}else if(lockMode == LockMode.DEFINE_CODE){
				OnChangeDEFINE(true);
			}
		}else{
			OnChangeBOTH();
		}
	}

	
	/**
	 * At four digits, switches to CHECK_CODE and checks the entry without finishing. On a match it
	 * clears both_flag, moves to DEFINE_CODE and clears the field so the new PIN can be typed.
	 */
	private void OnChangeBOTH() {
		//trebuie sa iau textul
		String txt = editPwd.getText().toString();
		if (txt.length() == 4) { 
			lockMode = LockMode.CHECK_CODE;
			setTitle();
			OnChangeCHECK(false);
			if(success){
				both_flag = false;
				lockMode = LockMode.DEFINE_CODE ;
				setTitle();
				emptyText();
			}
		}
	}

	private void setTitle() {
		if(lockMode == LockMode.CHECK_CODE){
			txt_message.setText("Enter your PIN");
		}else if(lockMode == LockMode.DEFINE_CODE){
			if(nb_def == 1){
				txt_message.setText("Define your PIN");
			}else if(nb_def == 2){
				txt_message.setText("Re-enter the PIN");
			}
		}
	}

	private void OnChangeCHECK(boolean finnish_at_succes) {
		//trebuie sa iau textul
		String txt = editPwd.getText().toString();
		if (txt.length() == 4) { 
			try_3_times(testCode, finnish_at_succes);
		}
	}

	private void OnChangeDEFINE(boolean finnish_at_succes) {
		//trebuie sa iau textul
		String txt = editPwd.getText().toString();
		if (txt.length() == 4) { 
			// The first four digits go to first_text and the field is cleared for the repeat. The
			// second entry is then compared with first_text, so success means both entries match.
			if(nb_def == 1){
				first_text = txt;
				emptyText();
				nb_def = 2;
				setTitle();
			}else if(nb_def == 2){
				second_text = txt;
				//trebuie sa verific daca sunt la fel
				try_3_times(first_text, finnish_at_succes);
			}
		}
	}
	
	private void emptyText(){
		// Clears the field after 200 ms on the UI thread, so the fourth digit stays visible
		// briefly.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		     public void run() {
		    	 editPwd.setText("");
		     }
		}, 200L);
	}

	
	/**
	 * Compares the current field with test, ignoring case. Example of three wrong entries: try_n
	 * goes 1 to 2, then 2 to 3, each time showing Try again and clearing the field; the third
	 * failure shows Try again later and finishes after one second.
	 */
	private void try_3_times(String test, boolean finnish_at_succes) {
		String txt = editPwd.getText().toString();
		if (txt.equalsIgnoreCase(test)) {
			success = true;
			if(!both_flag){
				onSuccess();
			}
			if(finnish_at_succes){
				finish();
			}
		} else if(try_n < 3){
			txt_message.setText("Try again");
			try_n++;
			emptyText();
			success = false;
		}else if(try_n >= 3){
			txt_message.setText("Try again later");
			Toast.makeText(this, "Try again later", Toast.LENGTH_LONG).show();
			success = false;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			     public void run() {
			    	 finish();
			     }
			}, 1000L);
		}
	}

	public void onClickDelete(View v) {
		String txt = editPwd.getText().toString();
		if (txt == null || txt.isEmpty()){
			setTitle();
			return;
		}
		txt = txt.substring(0, txt.length() - 1);
		editPwd.setText(txt);
		setTitle();
	}

	public void onCancel(View v){
		finish();
	}

	/**
	 * From the wallet, a success flags MainActivity to open the wallet when it resumes. From
	 * preferences, a CHECK_CODE success toggles the PIN: with no stored code it stores testCode,
	 * and otherwise it removes the code. A DEFINE_CODE success stores the confirmed first_text.
	 */
	private void onSuccess() {
		if(sourceFragment == SourceFragment.WALLET_FRAGMENT){
			GenVars.wallet_from_lock = true;
		}else if(sourceFragment == SourceFragment.PREFERENCES_FRAGMENT){
			if(lockMode == LockMode.CHECK_CODE){
				if(GenVars.preferences.wallet_code == null || GenVars.preferences.wallet_code.isEmpty()){
					GenVars.preferences.wallet_code = testCode;
				}else{
					GenVars.preferences.wallet_code = null;
				}
			}else if(lockMode == LockMode.DEFINE_CODE){
				GenVars.preferences.wallet_code = first_text;
			}
		}
	}
}
