/*
 * Shows one coupon at one of its locations. The static coupon and location fields must be set
 * before the activity starts, because onCreate reads them at once. onCreate fills the title,
 * expiry, rating stars, wallet button, website icon and images, then sets up the Google Map and
 * centres it on the location. The button handlers open a browser, the dialer, an email client or
 * the Maps app through intents. Other handlers toggle the coupon id in
 * GenVars.preferences.arWallet_coupons and save it with PreferenceSetter, or redeem the coupon
 * through RedeemSetter.
 */
package com.dallalor.core;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dallalor.obj.CouponLocation;
import com.dallalor.obj.CouponsSearch_Result;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ro.evtedor.RTUI.R;

public class LocDetailActivity extends Activity {

	public static CouponsSearch_Result coupon;
	public static CouponLocation location;
	ImageView imageView,image_top;
	TextView txt_title, txt_expire, txt_wallet;
	ImageView img_wallet;
	RelativeLayout layout_topimg;
	
	ActionBar ab;
	GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loc_detail);
		image_top = (ImageView) findViewById(R.id.image_top);

		initControls();
		// The server rating is rounded to whole stars, so 3.6 becomes 4 and 3.4 becomes 3.
		// onRateFromServer also writes the rounded value back into coupon.rating.
		onRateFromServer((int) Math.round(coupon.rating));

		setWalletControls();
		ab = getActionBar();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		   ActionBar actionBar = getActionBar();
		   actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		
		ab.setTitle(coupon.name);
		
		setTopImageFromServer();
		// setMapInitial must run first, because setMapData only adds the marker when the map was
		// obtained.
		setMapInitial();
		setMapData();

		ImageView img_globe = ((ImageView) findViewById(R.id.img_globe));		
		// The globe icon is disabled when there is no website, which matches the guard in onGlobe.
		if (coupon.website != null && !coupon.website.isEmpty()) {
			img_globe.setImageResource(R.drawable.globe);
			img_globe.setEnabled(true);
		}else{
			img_globe.setImageResource(R.drawable.globe_disabled);
			img_globe.setEnabled(false);
		}
		
	}

	private void setMapInitial() {

		map = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.map_coupon_detail)).getMap();

		if (map != null) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.getUiSettings().setZoomControlsEnabled(true);
			map.setMyLocationEnabled(false);

		}

	}

	private void setMapData() {

		MarkerOptions optionMarker = new MarkerOptions();
		// The marker is placed at coupon.lat and coupon.lng. The camera instead uses the
		// location's string coordinates, which are parsed below.
		optionMarker.position(new LatLng(coupon.lat, coupon.lng));
		optionMarker.title(coupon.name);

		if (map != null) {
			final Marker marker = map.addMarker(optionMarker);

			// The camera moves only when both location strings are non-empty. A value that is not
			// a number makes parseDouble throw, and the catch leaves the camera where it is.
			if (location.lat != null && !location.lat.isEmpty()
					&& location.lng != null && !location.lng.isEmpty()) {
				double latitude = 0.0f;
				double longitude = 0.0f;
				try {

					latitude = Double.parseDouble(location.lat);
					longitude = Double.parseDouble(location.lng);

					// shift the camera north so the info window stays visible
					latitude += ((90 / Math.pow(2, 15.0)));
					// At zoom 15 the offset 90 / 2^15 is about 0.00275 degrees of latitude,
					// roughly 300 m north of the location.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(latitude, longitude), 15));
					map.animateCamera(CameraUpdateFactory.zoomTo(15), 200, null);
					marker.showInfoWindow();

				} catch (Exception ex) {

				}
			}
		}
	}

	public void onSendEmail(View v) {
		sendEmail();
	}
	
	public void onGlobe(View v) {

		if (coupon.website != null && !coupon.website.isEmpty()) {
			String url = coupon.website;
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}

	protected void sendEmail() {
		if (coupon.business_email != null
				&& !coupon.business_email.isEmpty()) {

			String[] TO = { coupon.business_email };

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("text/plain");
			// Only the recipient is filled in; the subject and body are left to the user.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);

			try {
				// Without this catch, a device with no app for ACTION_SEND would crash the
				// activity instead of showing a toast.
				startActivity(emailIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There is no email client installed.",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, "There is no business email for this coupon.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onCallPhone(View v) {
		call();
	}

	protected void call() {
		if (coupon.phone != null && !coupon.phone.isEmpty()) {
			try {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call itself.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + coupon.phone));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, "Failed to invoke call:" + coupon.phone,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "There is no phone number for this coupon.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onLocateOnMap(View v) {
		locateOnMap();
	}

	public void locateOnMap() {
		try {

			// Builds a geo URI from the URL-encoded address and name, so "Main St 1" and "Shop"
			// give geo:0,0?q=Main+St+1(Shop). The 0,0 point leaves the position to the query text.
			Intent intent = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse(String
							.format("geo:0,0?q=%s(%s)", 
									URLEncoder.encode(coupon.address, "UTF-8"),
									URLEncoder.encode(coupon.name, "UTF-8"))));

			// Targets the Google Maps app directly. If it is not installed, or the coupon has no
			// address, a toast says so.
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			startActivity(intent);

		} catch (UnsupportedEncodingException e) {

		} catch (Exception e) {
			Toast.makeText(this, "Failed to open the map.", Toast.LENGTH_SHORT).show();
		}
	}
	


	public void onClickAddToWallet(View v) {

		// Wallet entries are stored as the coupon id in string form, so id 42 is kept as "42", and
		// contains and remove compare strings.
		String wallet = coupon.id + "";

		// Each click toggles the entry: a missing id is added and a present one is removed, so two
		// clicks restore the list.
		if (!GenVars.preferences.arWallet_coupons.contains(wallet))
			GenVars.preferences.arWallet_coupons.add(wallet);
		else
			GenVars.preferences.arWallet_coupons.remove(wallet);

		// The button is refreshed and the change saved only after the list has been updated, so
		// both reflect the new state.
		setWalletControls();

		PreferenceSetter ps = new PreferenceSetter();
		ps.apply();

	}

	public void onClickRedeem(View v) {

		RedeemSetter rs = new RedeemSetter(coupon,this,false);
		rs.apply();
		// The controls change as soon as apply returns, without checking any result from
		// RedeemSetter.
		updateRedeemControls();

	}

	public void updateRedeemControls() {

		final TextView txt_redeem = ((TextView) findViewById(R.id.txt_redeem));
		final ImageView img_redeem = ((ImageView) findViewById(R.id.img_redeem));
		final LinearLayout layout_redeem = ((LinearLayout) findViewById(R.id.layout_redeem));

		img_redeem.setImageResource(R.drawable.redeem_disabled);
		txt_redeem.setEnabled(false);
		txt_redeem.setText("Redeemed");
		img_redeem.setEnabled(false);
		
		img_redeem.setAlpha(0.7f);
		txt_redeem.setAlpha(0.5f);
		
		layout_redeem.setEnabled(false);

		// After 3000 ms the button returns to its Redeem state, so each click blocks redeeming for
		// three seconds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				txt_redeem.setEnabled(true);
				txt_redeem.setText("Redeem");
				img_redeem.setEnabled(true);
				img_redeem.setImageResource(R.drawable.redeem);
				
				img_redeem.setAlpha(1f);
				txt_redeem.setAlpha(1f);
				
				layout_redeem.setEnabled(true);

			}
		}, 3000);
	}

	private void setWalletControls() {

		img_wallet = ((ImageView) findViewById(R.id.img_wallet));
		txt_wallet = ((TextView) findViewById(R.id.txt_wallet));

		String wallet = coupon.id + "";

		// The label and icon show what the next click will do: plus to save, minus to remove.
		if (!GenVars.preferences.arWallet_coupons.contains(wallet)) {
			txt_wallet.setText("Save to wallet");
			img_wallet.setImageResource(R.drawable.plus);
		} else {
			txt_wallet.setText("Remove from wallet");
			img_wallet.setImageResource(R.drawable.minus);

		}

	}

	public void onRateFromServer(int n) {
		coupon.rating = n;

		ImageView[] imgs = { (ImageView) findViewById(R.id.star_1),
				(ImageView) findViewById(R.id.star_2),
				(ImageView) findViewById(R.id.star_3),
				(ImageView) findViewById(R.id.star_4),
				(ImageView) findViewById(R.id.star_5) };
		// Stars are counted from 1. With n = 3, stars 1 to 3 are checked and stars 4 and 5 are
		// empty. An n of 0 or less leaves all five empty, and an n above 5 fills all five.
		for (int i = 1; i <= imgs.length; i++) {

			if (i <= n)
				imgs[i - 1].setImageDrawable(getResources().getDrawable(
						R.drawable.star_checked));
			else
				imgs[i - 1].setImageDrawable(getResources().getDrawable(
						R.drawable.star_review));
		}

	}

	private void initControls() {
		imageView = (ImageView) findViewById(R.id.detail_coupon_image);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_expire = (TextView) findViewById(R.id.txt_expire);

		if (location.title != null && !location.title.isEmpty()) {
			txt_title.setText("- " + location.title);
		}

		try {
			// expire_date holds seconds since the epoch, so it is multiplied by 1000 for Date. A
			// missing or non-numeric value makes Long.valueOf throw, and the expiry text is then
			// left unset.
			long expire_date = Long.valueOf(location.expire_date);
			Date df = new Date(expire_date * 1000);
			String dateString = new SimpleDateFormat("MMM dd, yyyy", Locale.US)
					.format(df);

			txt_expire.setText("Expires: " + dateString);
		} catch (Exception ex) {

		}

		DownloadImageCouponTask downloadImage = new DownloadImageCouponTask(
				this, imageView, location.filename, coupon.coupon_image_url,
				Constants.getScreenWidth(this), coupon.height / coupon.width, "");
		downloadImage.execute();

	}
	
	public void setTopImageFromServer() {
		if (coupon.merchant_image != null && !coupon.merchant_image.isEmpty()) {
	
			layout_topimg = (RelativeLayout) findViewById(R.id.layout_topimg);
	
			try {
				
				String fileShortName = coupon.merchant_image.substring(coupon.merchant_image.lastIndexOf('/')+1, coupon.merchant_image.length());
				String url_file = coupon.merchant_image.replace(fileShortName, "");
				
				DownloadImageLayoutTask downloadImageLayoutTask;
				downloadImageLayoutTask = new DownloadImageLayoutTask(this, image_top, fileShortName, url_file ,Constants.getScreenWidth(this),coupon.height/coupon.width);
				downloadImageLayoutTask.execute();
				
			} catch (Exception ex) {
	
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loc_detail, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean action = true;
	    switch (item.getItemId()) {
	        // The home (up) button finishes this activity and returns to the previous screen.
	        case android.R.id.home:
	        	this.finish();
	            action = true;
	            break;
	        default:
	            action = super.onOptionsItemSelected(item);
	    }
	    return action;
	}

}
