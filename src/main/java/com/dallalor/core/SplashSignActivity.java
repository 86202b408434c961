package com.dallalor.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import ro.evtedor.RTUI.R;

/**
 * The splash shown over SignActivity; it closes itself after two seconds.
 */
public class SplashSignActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}
}
