package com.dallalor.core;

import android.app.Activity;
import android.os.Bundle;

import ro.evtedor.RTUI.R;

/**
 * Shown while a signed-in user's preferences download; DownloadPreferences then opens MainActivity.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new DownloadPreferences(this).downoad();
	}
}
