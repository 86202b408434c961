/*
 * Runs the main screen: a right-side navigation drawer whose positions swap fragments into
 * R.id.content_frame, with the coupons fragment as home. Creation first checks login and loaded
 * preferences, and otherwise redirects to sign-in or the splash screen. The wallet position goes
 * through LockActivity when a PIN is stored; onResume then opens the wallet once a successful
 * unlock has set GenVars.wallet_from_lock. The screen also prompts for sharing or rating on
 * certain launch counts, reloads coupons on location changes and reacts to location-settings
 * results.
 */
package com.dallalor.core;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dallalor.coupons.GoogleAnalyticsApp;
import com.dallalor.searchcity.SearchCityActivity;
import com.kochava.android.tracker.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ro.evtedor.RTUI.R;

public class MainActivity extends LocationActivity {

	/**
	 * These constants are drawer positions and must match the order of menuImages and
	 * R.array.menuright_array.
	 */
	private static int FRAGMENT_WALLET = 0; 
	private static int FRAGMENT_CHANGE_LOCATIOM = 1; 
	private static int FRAGMENT_PREFERENCES = 2; 
	private static int FRAGMENT_MY_ACCOUNT = 3; 
	private static int FRAGMENT_SIGN_OUT = 4; 
	
	private String[] mItemTitles;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private LinearLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	private SimpleAdapter mAdapter;
	private List<HashMap<String, String>> mList;

	CouponsFragment couponsFragment;
	
	private ImageView image_fb_snall;
	private TextView txt_fb_snall;
	
	/**
	 * Drawer icons, indexed by drawer position alongside the titles from R.array.menuright_array.
	 */
	int[] menuImages = new int[]{
		R.drawable.menu_wallet,
		R.drawable.menu_change_location,
		R.drawable.menu_preferences,
		R.drawable.menu_my_account, 
		R.drawable.menu_sign_out}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so tracking is set up even when onSplash redirects.
		onKochava();
		
		super.onCreate(savedInstanceState);

		// When the user is not logged in or preferences are not loaded, this starts another
		// activity and calls finish. The rest of onCreate still runs.
		onSplash();
		
		// Published in GenVars so other code can reach the live instance; onDestroy clears it.
		GenVars.mainActivity = this;
		setContentView(R.layout.activity_main);
		Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("Coupons View");
		t.send(new HitBuilders.AppViewBuilder().build());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		
		setRightMenu();
		
		//select first menu item - coupons holder
		if (savedInstanceState == null) {
			// Opens the coupons fragment on a fresh start only; after a restore, the fragment
			// manager restores content. Passing init as true skips the city search dialog.
			selectItem(FRAGMENT_CHANGE_LOCATIOM, true);
		}
	}
	
	@Override
	public void onDestroy(){
		// Clears the reference only if it still points to this instance, so a newer MainActivity
		// is not unregistered.
		if (GenVars.mainActivity == this)
			GenVars.mainActivity = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The share prompt shows only on the fifth launch and only for logged-in users for whom
		// get_loggedType is false. The rating prompt shows on the tenth launch with no login
		// check.
		int nb_app_opened = new SharedPrefs(this).get_nb_app_opened();
		if(nb_app_opened == 5){
			if(GenVars.get_logged_in(this) && ! GenVars.get_loggedType(this)){
				onOpened5();
			}		
		}else if(nb_app_opened == 10){
			onOpened10();
		}
		
		
		try{
			Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
			t.setScreenName("Coupons View");
			t.send(new HitBuilders.AppViewBuilder().build());
		}catch(Exception e){
		}
		
		// LockActivity sets this flag after a wallet unlock. Clearing it after use stops the
		// wallet from reopening on later resumes.
		if(GenVars.wallet_from_lock){
			setFragmentToWallet();
			GenVars.wallet_from_lock = false;
		}
	}

	
	private void onOpened5() {
 
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		alertDialogBuilder.setTitle("Share on Facebook?");
 
		alertDialogBuilder.setMessage("If you like this application, please share on Facebook");
	 
		// set positive button: Yes message
		alertDialogBuilder.setPositiveButton("Share",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		MainActivity.this.shareLinkB("https://www.couponapp.example/apicoupons/fb/share_invite_fb.html");
		       dialog.dismiss();
		    }
		  });
		 
		  // set negative button: No message
		  alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		    }
		  });
		 
		 try{
				// create alert dialog
				AlertDialog dialogAlert = alertDialogBuilder.create();
				 
				// show it
				dialogAlert.show();
		 }catch(Exception e){
				
		 }
			
	}
	
	/**
	 * Shows nothing when the Facebook share dialog cannot display link content.
	 */
	private void shareLinkB(String link){
		ShareDialog shareDialog;
		shareDialog = new ShareDialog(this);
		if (ShareDialog.canShow(ShareLinkContent.class)) {
		    ShareLinkContent linkContent = new ShareLinkContent.Builder()
		            .setContentUrl(Uri.parse(link))
		            .build();
		
		    shareDialog.show(linkContent);
		}
	}
	
	private void onOpened10() {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		alertDialogBuilder.setTitle("Rate RTUI\u2019s Smart Application!");
 
		alertDialogBuilder.setMessage("If you like this application, please rate or review it.");
		 
		// set positive button: Yes message
		alertDialogBuilder.setPositiveButton("Rate",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		        String url ="https://play.google.com/store/apps/details?id=ro.evtedor.RTUI&hl=en";
		        // Adds an http scheme to a bare address so Uri.parse yields a URL that ACTION_VIEW
		        // can open.
		        if (!url.startsWith("http://") && !url.startsWith("https://"))
		             url = "http://" + url;
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse(url));
		        startActivity(i);
		    }
		  });
		 
		  // set negative button: No message
		  alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		    }
		  });
		 
		 try{
				// create alert dialog
				AlertDialog dialogAlert = alertDialogBuilder.create();
				 
				// show it
				dialogAlert.show();
		 }catch(Exception e){
				
		 }
		
	
	}

	/**
	 * Starts the Kochava tracker with an app id and enables its debug logging.
	 */
	public void onKochava(){
		String kochovaAppId = "YOUR_KOCHAVA_APP_ID";
		HashMap<String, Object> datamap = new HashMap<String, Object>();
		datamap.put("kochava_app_id", kochovaAppId);
		new Feature(this, datamap);

		Feature.enableDebug(true);
	}
	
	private boolean onSplash(){
		// can_show is true only when the user is logged in, has a stored email and has category
		// preferences loaded. Every other case redirects.
		boolean can_show = false;
		boolean logged_in = GenVars.get_logged_in(MainActivity.this);
		
		String email_pref = new SharedPrefs(MainActivity.this).getPref("email");
		
		if(logged_in && email_pref != null && !email_pref.isEmpty()){
			if(GenVars.preferences != null && GenVars.preferences.arCategories != null){
				can_show = true;
			}else{
				gotoSplash();
			}
		}else{
			gotoSignIn();
		}
		return can_show;
	}

	private void gotoSignIn(){
		Intent intent = new Intent(MainActivity.this, SignActivity.class);
		startActivity(intent);
		finish();
	}

	private void gotoSplash(){
		Intent intent = new Intent(MainActivity.this, SplashActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	  if (imm != null) {
		  try{
			  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		  }catch(Exception e){
			  
		  }
	  }
	  return true;
	} 
	
	private void setRightMenu(){
		mDrawer = (LinearLayout) findViewById(R.id.drawer);
		mItemTitles = getResources().getStringArray(R.array.menuright_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		
		// The header with the user's name appears only when a name is stored. The profile picture
		// is loaded only for logged-in users for whom get_loggedType is false and who have a
		// Facebook id.
		String full_name = GenVars.User.get_name(this);
		LinearLayout layout_fb_snall  = (LinearLayout)findViewById(R.id.layout_fb_snall);
		if(full_name != null && !full_name.isEmpty()){
			layout_fb_snall.setVisibility(View.VISIBLE);
			image_fb_snall = (ImageView)findViewById(R.id.image_fb_snall);
			txt_fb_snall = (TextView)findViewById(R.id.txt_fb_snall);
			txt_fb_snall.setText(full_name);
		}else{
			layout_fb_snall.setVisibility(View.GONE);
		}
		
		if(GenVars.get_logged_in(this)){
			if(! GenVars.get_loggedType(this)){
				String id = GenVars.get_fb_id(this);
				if(id != null && !id.isEmpty()){
					FbImageDownloader taskimg = new FbImageDownloader(this, image_fb_snall);
					taskimg.execute(id);
				}
			}
		}
		
		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
		// set up the drawer's list view with items and click listener
		mList = new ArrayList<HashMap<String, String>>();
		// Builds exactly five rows, so mItemTitles and menuImages must each hold at least five
		// entries in drawer order.
		for( int i = 0; i<5; i++){
		  HashMap<String, String> hm = new HashMap<String, String>();
		  hm.put("title", mItemTitles[i]);
		  // The drawable id is stored as text; SimpleAdapter parses a numeric string bound to an
		  // ImageView as an image resource id.
		  hm.put("img", Integer.toString(menuImages[i]) );
		  mList.add(hm);
		}
		
		
		String[] from = {"title","img"};

		int[] to = {R.id.menu_title,R.id.menu_img};

		mAdapter = new SimpleAdapter( this, mList, R.layout.drawer_list_item, from, to);

		mDrawerList.setAdapter(mAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		Toolbar mToolbar = new Toolbar(this);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
	}


	private void setActionBack(boolean visible){
		// The action bar API exists only from Honeycomb onward, so older devices keep no back
		// arrow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar =  getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(visible);
			actionBar.setHomeButtonEnabled(visible);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			setFragmentToHome();
			setActionBack(false);
			return true;
		case R.id.action_drawer_menu:
			// The menu action opens the right drawer when it is closed and closes it when it is
			// open.
			if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				mDrawerLayout.openDrawer(Gravity.RIGHT);
			} else {
				mDrawerLayout.closeDrawer(Gravity.RIGHT);
			}
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}		
		
	}

	/**
	 * Builds the bar title from the location. Examples: with no preferences the title is empty,
	 * and with no city it is "Coupons". With city Springfield, state IL, zip 62701 and view_zip
	 * "1", it is "Springfield, IL (62701)". Without a state it is "Springfield (62701)", and with
	 * view_zip other than "1" it is just "Springfield".
	 */
	private String getMainTitle(){
		String title = "";
		if(GenVars.preferences == null){
			title = "";
		}else{
			title = "Coupons";
			if(GenVars.city != null && !GenVars.city.isEmpty()){
				title = GenVars.city;
				if(
						GenVars.preferences.view_zip != null
					&&  GenVars.preferences.view_zip.equals("1")
					&& GenVars.zip != null && !GenVars.zip.isEmpty()
					&& GenVars.state != null && !GenVars.state.isEmpty()
					){
					title = GenVars.city + ", " + GenVars.state + " (" + GenVars.zip + ")";				
				}else if(
						GenVars.preferences.view_zip != null
						&&  GenVars.preferences.view_zip.equals("1")
						&& GenVars.zip != null && !GenVars.zip.isEmpty()
						){
					title = GenVars.city + " (" + GenVars.zip + ")";				
				}
			}
		}
		return title;
	}
	
	public void setMainTitle(){
		// Order matters: the overridden setTitle sets the rola icon, and the next line replaces it
		// with the launcher icon.
		setTitle(getMainTitle());
		getActionBar().setIcon(R.drawable.ic_launcher);
	}
	
	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position, false);
		}
	}

	/**
	 * The change-location position hides the back arrow, the wallet position leaves it unchanged,
	 * and every other position shows it. These two positions use the location title.
	 */
	private void selectItem(int position, boolean init) {
		// update the main content by replacing fragments
		
		if(position == FRAGMENT_CHANGE_LOCATIOM){
			setActionBack(false);
		}else if(position != FRAGMENT_WALLET){
			setActionBack(true);
		}
		mDrawerList.setItemChecked(position, true);
		
		if(position != FRAGMENT_CHANGE_LOCATIOM && position != FRAGMENT_WALLET){
			setTitle(mItemTitles[position]);
		}else{
			setMainTitle();
		}
		mDrawerLayout.closeDrawer(mDrawer);
		// Stays null for the locked wallet and for sign-out, so no fragment transaction runs in
		// those cases.
		Fragment fragment = null;
		
		if(position == FRAGMENT_WALLET){
			// With a stored PIN, this cancels any running coupon download, configures LockActivity
			// through its static fields and returns without replacing the fragment. The wallet
			// opens later, from onResume, after a successful unlock.
			if(GenVars.preferences.wallet_code == null || GenVars.preferences.wallet_code.isEmpty()){
				fragment = new WalletFragment();
				setActionBack(true);
				setTitle(mItemTitles[FRAGMENT_WALLET]);
			}else{ //needs code to continue
				cancelDownloadCoupons();
				LockActivity.testCode = GenVars.preferences.wallet_code;
				LockActivity.lockMode = LockActivity.LockMode.CHECK_CODE;
				LockActivity.sourceFragment = LockActivity.SourceFragment.WALLET_FRAGMENT;
				Intent intent = new Intent(MainActivity.this, LockActivity.class);
				if(intent != null){
					startActivity(intent);
				}
				return;
			}
		}else if(position == FRAGMENT_CHANGE_LOCATIOM){
			if(couponsFragment == null){
				couponsFragment = new CouponsFragment();
			}
			fragment = couponsFragment;
			// The city search opens only when the user picks this position from the drawer, not on
			// the first launch.
			if(!init){
				CityZipSetter zipsetter = new CityZipSetter(this);
				zipsetter.showSearchCityDirect();
			}
		}else if(position == FRAGMENT_PREFERENCES){
			fragment = new PreferencesFragment();
		}else if(position == FRAGMENT_MY_ACCOUNT){
			fragment = new MyAccountFragment();
		}else if(position == FRAGMENT_SIGN_OUT){
			// Sign-out clears the stored name, applies preference defaults through
			// PreferenceSetter, marks the user logged out and drops the city. It then finishes
			// this activity and opens sign-in.
			GenVars.User.set_name(this, "");	
			PreferenceSetter ps = new PreferenceSetter();			
			ps.apply();
			
			Intent intent = new Intent(this, SignActivity.class);
			GenVars.set_logged_in(this, false);
			GenVars.city =null;			
			couponsFragment = new CouponsFragment();	
			finish();
			startActivity(intent);
		}else{
			// Reached only for a position outside the five known ones.
			fragment = new TestFagment();
		}
		if(fragment != null){
			// Insert the fragment by replacing any existing fragment
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.content_frame, fragment);
			ft.commit();
		}
	}

	/**
	 * Stops the coupons fragment's task only when coupons are the content currently shown.
	 */
	private void cancelDownloadCoupons() {
		FragmentManager fragmentManager = getFragmentManager();
		Fragment f = fragmentManager.findFragmentById(R.id.content_frame);
		CouponsFragment cf;
		if (f instanceof CouponsFragment){
			cf = (CouponsFragment)f;
			cf.cancelTask();
		}
	}

	/**
	 * Opens the wallet without a PIN check; it is called from onResume once an unlock has
	 * succeeded.
	 */
	public void setFragmentToWallet() {
		//open wallet
		Fragment	fragment = new WalletFragment();
		setActionBack(true);
		setTitle(mItemTitles[FRAGMENT_WALLET]);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		ft.commit();
	}
	
	
	public void setFragmentToHome() {
		//open activity_main content
		mDrawerList.setItemChecked(FRAGMENT_CHANGE_LOCATIOM, true);
		
		Fragment	fragment = new CouponsFragment();
		// Reuses the cached coupons fragment, so returning home replaces the content with that
		// same instance.
		if(couponsFragment == null){
			couponsFragment = new CouponsFragment();
		}
		fragment = couponsFragment;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		ft.commit();
		
		setMainTitle();
		setActionBack(false);
	}
	
	@Override
	public void onBackPressed() {
		Fragment f;
		f = getFragmentManager().findFragmentById(R.id.content_frame);
		if (f instanceof CouponsFragment){
			super.onBackPressed();
		}else{
			setFragmentToHome();
		}
	}
	
	
	/**
	 * The account update button is handled here by the activity and forwarded to MyAccountFragment
	 * only while that fragment is showing.
	 */
	public void onUpdateAccount(View v){
		Fragment f;
		f = getFragmentManager().findFragmentById(R.id.content_frame);
		if (f instanceof MyAccountFragment){
			MyAccountFragment fa = (MyAccountFragment)f;
			fa.onUpdateAccount(v);
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// invalidateOptionsMenu rebuilds the menu so the action bar reflects the new screen. This
		// override also resets the icon each time a title is set.
		getActionBar().setTitle(title);
		invalidateOptionsMenu();
		
		getActionBar().setIcon(R.drawable.rola);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onLocationChangedReceived(){
		super.onLocationChangedReceived();
		Fragment f;
		f = getFragmentManager().findFragmentById(R.id.content_frame);
		CouponsFragment cf;
		if (f instanceof CouponsFragment){
			cf = (CouponsFragment)f;
			// Coupons reload on a location change only while the coupons fragment is displayed; the
			// first page replaces the rows of the old place.
			cf.emptyList();
			cf.downoadCoupons(0, cf.LIMIT, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Dismisses the GPS/network dialog once location and network are on.
		if(GPSNetworkChecker.isEnabledGPSLocationWifiNetwork(this) && GPSNetworkChecker.dialogAlert != null){
			GPSNetworkChecker.dialogAlert.dismiss();
		}
		
		// WIFI_REQUEST re-runs the enable check. LOCATION_REQUEST with location still off opens city
		// search, but only while the coupons fragment is displayed.
		if(requestCode == GPSNetworkChecker.WIFI_REQUEST){
			GPSNetworkChecker.enableGPSLocationWifiNetwork(this);
		}else if(requestCode == GPSNetworkChecker.LOCATION_REQUEST){
			if(!GPSNetworkChecker.isEnabledGPSLocationWifiNetwork(this)){
				Fragment f;
				f = getFragmentManager().findFragmentById(R.id.content_frame);
				if (f instanceof CouponsFragment){
					Intent intent = new Intent(MainActivity.this, SearchCityActivity.class);
					startActivity(intent);
				}	
			}
		}
	}
}
