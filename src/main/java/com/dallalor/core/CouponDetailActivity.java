/*
 * Shows one coupon, read from the static coupon field that callers set before starting this
 * activity, as a screen with four tab sections: coupon, business, loyalty and share. onCreate
 * binds the views, then fills in the name, images, redeem row, map marker, business contacts,
 * locations, rating stars, opening hours and reviews, each step reading the same coupon object.
 * The view lookups in initLayouts must come first because the later steps write into those fields.
 * The click handlers then act on that shared coupon: rating, wallet toggling, punches, redeeming,
 * sharing, calling, e-mailing, and opening the website or a map. Redeem and wallet changes also
 * send analytics events.
 */
package com.dallalor.core;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dallalor.coupons.GoogleAnalyticsApp;
import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.obj.Punch_Result;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

public class CouponDetailActivity extends Activity {
	/**
	 * Shared input for the whole screen. It must be set before this activity starts, because
	 * onCreate dereferences it at once. Handlers here also write back into it: the rating, the
	 * punch usage, and a null state that becomes empty.
	 */
	public static CouponsSearch_Result coupon;
	ImageView imageView;
	GoogleMap map;
	/**
	 * Tab sections switched by setVisibleLayout. Index 0 to 3 maps to coupon, business, loyalty
	 * and share, in this order.
	 */
	LinearLayout layoutCoupons, layoutBusiness, layoutLoyalty, layoutShare;
	/**
	 * Tab header labels, in the same order as the sections.
	 */
	TextView txtCoupons, txtBusiness, txtLoyalty, txtShare;
	/**
	 * Underline images for the tab headers, in the same order, plus the delimiters shown with the
	 * locations and reviews lists.
	 */
	ImageView image_top, imgCoupons, imgBusiness, imgLoyalty, imgShare,
			img_loc_item_delim, img_rev_item_delim;

	ShareDialog shareDialog;
	LinearLayout listViewTitles;
	List<String> titles;
	TitlesListAdapter titlesListAdapter;
	RelativeLayout layout_topimg;

	TextView txt_available;
	/**
	 * Containers that rows are appended to, one inflated item per list entry.
	 */
	LinearLayout listViewLocatios, listViewReviews, listWorkingHours;
	ActionBar ab;

	ImageView punchcard_image;
	TextView txt_punchcard_offer;
	TextView txt_punchcard_usage_of_limit;
	TextView txt_punchcard_name;

	ImageView img_wallet;
	TextView txt_wallet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Facebook SDK is initialised before any ShareDialog is built in shareLinkB.
		FacebookSdk.sdkInitialize(this);

		getActionBar().setIcon(R.drawable.rola);
		setContentView(R.layout.activity_coupon_detail);

		// Must run before the steps below, since it fills the fields (image_top, the list
		// containers, the tab views) that they write into.
		initLayouts();
		SharedPrefs sp = new SharedPrefs(this);
		sp.decrement_nb_app_opened();

		// One screen-view hit is sent each time the activity is created, so a rotation or a reopen
		// counts again.
		Tracker t = ((GoogleAnalyticsApp) getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("Coupon Detail View");
		t.send(new HitBuilders.AppViewBuilder().build());

		setBtnsFirstRow();

		// actionbar
		ab = getActionBar();
		// The up arrow is only enabled on Honeycomb or later. Tapping it is handled in
		// onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		// An empty title leaves only the icon in the action bar.
		ab.setTitle("");

		imageView = (ImageView) findViewById(R.id.detail_coupon_image);

		layout_topimg = (RelativeLayout) findViewById(R.id.layout_topimg);
		setPunchardControls();

		setWalletControls();

		TextView txt_name;

		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_name.setText(coupon.name);
		DownloadImageCouponTask dict = new DownloadImageCouponTask(this,
				imageView, coupon.filename, coupon.coupon_image_url,
				Constants.getScreenWidth(this), coupon.height / coupon.width,coupon.image_timestamp);
		dict.execute();

		// Hides the redeem row for CART coupons. coupon.cycle must be non-null at this point.
		updateRedeemByCycle();

		// map
		setMapInitial();
		setMapData();

		setBusiness();

		// The star rating, top merchant image, opening hours and reviews are filled last. These
		// steps read fields of the coupon already held in memory.
		setCouponUpdates();

	}

	private void setPunchardControls() {
		// Runs only for coupons with a punch card. Without one, the punch card view fields stay
		// null.
		if (coupon.punchcard != null) {
			punchcard_image = (ImageView) findViewById(R.id.punchcard_image);

			DownloadImageCouponTask dict = new DownloadImageCouponTask(this,
					punchcard_image, coupon.punchcard.punch_image,
					coupon.punchcard.merchant_punchcard_url,
					Constants.getScreenWidth(this), -1, "");
			dict.execute();

			txt_punchcard_offer = (TextView) findViewById(R.id.txt_punchcard_offer);
			txt_punchcard_usage_of_limit = (TextView) findViewById(R.id.txt_punchcard_usage_of_limit);
			txt_punchcard_name = (TextView) findViewById(R.id.txt_punchcard_name);

			txt_punchcard_offer.setText(coupon.punchcard.punch_offer);
			// Example: usage 3 and limit 10 give "3 out of 10 punches".
			txt_punchcard_usage_of_limit.setText(coupon.punchcard.punch_usage
					+ " out of " + coupon.punchcard.punch_limit + " punches");
			txt_punchcard_name.setText(coupon.punchcard.punch_name);

		}

	}

	public void onClickPunch(View v) {
		// PunchSetter shows the input, and the new count comes back through onReceivePunchResult.
		PunchSetter ps = new PunchSetter();
		ps.showPunchInput(this, coupon.punchcard);
	}

	/**
	 * Callback with the punch result; only punch_usage is copied into the shared coupon. Views are
	 * looked up again so the labels update even if the fields were never bound. It still expects
	 * coupon.punchcard to be non-null.
	 */
	public void onReceivePunchResult(Punch_Result punch_result) {
		coupon.punchcard.punch_usage = punch_result.punch_usage;

		txt_punchcard_usage_of_limit = (TextView) findViewById(R.id.txt_punchcard_usage_of_limit);
		txt_punchcard_name = (TextView) findViewById(R.id.txt_punchcard_name);

		txt_punchcard_usage_of_limit.setText(coupon.punchcard.punch_usage
				+ " out of " + coupon.punchcard.punch_limit + " punches");
		txt_punchcard_name.setText(coupon.punchcard.punch_name);
	}

	private void setCouponUpdates() {
		// Math.round rounds half up, so a 3.5 rating lights four stars and 3.4 lights three. The
		// rounded value also replaces coupon.rating.
		onRateFromServer((int) Math.round(coupon.rating));
		setTopImageFromServer();
		setOpeningHoursFromServer();
		setListReviewsFromServer();
	}

	public void setTopImageFromServer() {

		// Nothing happens for a null or empty merchant_image, so image_top keeps whatever the
		// layout gives it.
		if (coupon.merchant_image != null && !coupon.merchant_image.isEmpty()) {
			try {
				// Splits the path at its last slash: "a/b/shop.png" gives the file "shop.png" and
				// the base "a/b/".
				String fileShortName = coupon.merchant_image.substring(
						coupon.merchant_image.lastIndexOf('/') + 1,
						coupon.merchant_image.length());
				String url_file = coupon.merchant_image.replace(fileShortName,
						"");
				DownloadImageLayoutTask dict = new DownloadImageLayoutTask(this,
						image_top, fileShortName, url_file,
						Constants.getScreenWidth(this), coupon.height
								/ coupon.width);
				dict.execute();

			} catch (Exception e) {
				// Any exception while splitting or starting the download falls back to the
				// built-in no-image drawable.
				setTopEmptyImageFromServer();
			}
		}
	}

	private void setTopEmptyImageFromServer() {
		Drawable dr = getResources().getDrawable(R.drawable.no_coupon_image);
		image_top.setImageDrawable(dr);
	}

	private void setWalletControls() {
		img_wallet = (ImageView) findViewById(R.id.img_wallet);
		txt_wallet = (TextView) findViewById(R.id.txt_wallet);

		// Wallet entries are stored as strings, so id 42 is looked up as "42".
		String coupon_id = coupon.id + "";
		// The label and icon offer the opposite action: plus and "Save to wallet" when the id is
		// absent, minus and "Remove from wallet" when it is present. If the preferences or the
		// wallet list are null, the layout's defaults stay.
		if (GenVars.preferences != null
				&& GenVars.preferences.arWallet_coupons != null) {
			if (!GenVars.preferences.arWallet_coupons.contains(coupon_id)) {
				txt_wallet.setText("Save to wallet");
				img_wallet.setImageResource(R.drawable.plus);
			} else {
				txt_wallet.setText("Remove from wallet");
				img_wallet.setImageResource(R.drawable.minus);
			}
		}
	}

	private void setBusiness() {
		TextView txt_address = (TextView) findViewById(R.id.txt_address);
		ImageView img_address = (ImageView) findViewById(R.id.img_address);

		if (coupon.address != null && !coupon.address.isEmpty()) {
			// A null state is replaced in the shared coupon itself. Address "1 Main St", city
			// "Springfield", state null and zip "12345" give "1 Main St, Springfield,  12345",
			// with two spaces.
			if (coupon.state == null) {
				coupon.state = "";
			}

			String text = coupon.address + ", " + coupon.city + ", "
					+ coupon.state + " " + coupon.zip;

			txt_address.setText(text);
			txt_address.setVisibility(View.VISIBLE);
			img_address.setVisibility(View.VISIBLE);

		} else {
			txt_address.setVisibility(View.GONE);
			img_address.setVisibility(View.GONE);
		}

		// phone
		TextView txt_phone = (TextView) findViewById(R.id.txt_phone);
		ImageView img_phone = (ImageView) findViewById(R.id.img_phone);

		if (coupon.phone != null && !coupon.phone.isEmpty()) {
			txt_phone.setText(coupon.phone);
			txt_phone.setVisibility(View.VISIBLE);
			img_phone.setVisibility(View.VISIBLE);

		} else {
			txt_phone.setVisibility(View.GONE);
			img_phone.setVisibility(View.GONE);
		}

		// web site
		TextView txt_website = (TextView) findViewById(R.id.txt_website);
		ImageView img_website = (ImageView) findViewById(R.id.img_website);

		if (coupon.website != null && !coupon.website.isEmpty()) {
			txt_website.setText(coupon.website);
			txt_website.setVisibility(View.VISIBLE);
			img_website.setVisibility(View.VISIBLE);

		} else {
			txt_website.setVisibility(View.GONE);
			img_website.setVisibility(View.GONE);
		}

		// The locations list is built as part of the business details.
		setListLocations();

	}

	private void initLayouts() {
		layoutCoupons = (LinearLayout) findViewById(R.id.section_detail_coupon);
		layoutBusiness = (LinearLayout) findViewById(R.id.section_detail_business);
		layoutLoyalty = (LinearLayout) findViewById(R.id.section_detail_loyalty);
		layoutShare = (LinearLayout) findViewById(R.id.section_detail_share);
		txtCoupons = (TextView) findViewById(R.id.txtCoupons);
		txtBusiness = (TextView) findViewById(R.id.txtBusiness);
		txtLoyalty = (TextView) findViewById(R.id.txtLoyalty);
		txtShare = (TextView) findViewById(R.id.txtShare);

		image_top = (ImageView) findViewById(R.id.image_top);

		imgCoupons = (ImageView) findViewById(R.id.imgCoupons);
		imgBusiness = (ImageView) findViewById(R.id.imgBusiness);
		imgLoyalty = (ImageView) findViewById(R.id.imgLoyalty);
		imgShare = (ImageView) findViewById(R.id.imgShare);

		img_loc_item_delim = (ImageView) findViewById(R.id.img_loc_item_delim);
		img_rev_item_delim = (ImageView) findViewById(R.id.img_rev_item_delim);

		txt_available = (TextView) findViewById(R.id.txt_available);
		listViewLocatios = (LinearLayout) findViewById(R.id.listViewLocatios_1);
		listViewReviews = (LinearLayout) findViewById(R.id.listViewReviews);

		listWorkingHours = (LinearLayout) findViewById(R.id.list_working_hours);

		setListTitles();

		// The loyalty tab header appears only for a punch card with a name. Otherwise it keeps the
		// visibility the layout gives it.
		if (coupon.punchcard != null && coupon.punchcard.punch_name != null) {
			txtLoyalty.setVisibility(View.VISIBLE);
			imgLoyalty.setVisibility(View.VISIBLE);
		}
	}

	private void setListTitles() {
		// Collects title to title5 in order, skipping null and empty ones. With only title and
		// title3 set, two rows appear.
		titles = new ArrayList<String>();
		if (coupon.title != null && !coupon.title.isEmpty())
			titles.add(coupon.title);
		if (coupon.title2 != null && !coupon.title2.isEmpty())
			titles.add(coupon.title2);
		if (coupon.title3 != null && !coupon.title3.isEmpty())
			titles.add(coupon.title3);
		if (coupon.title4 != null && !coupon.title4.isEmpty())
			titles.add(coupon.title4);
		if (coupon.title5 != null && !coupon.title5.isEmpty())
			titles.add(coupon.title5);

		listViewTitles = (LinearLayout) findViewById(R.id.listViewTitles);

		if (titles.size() == 0) {
			listViewTitles.setVisibility(View.GONE);
		} else {
			listViewTitles.setVisibility(View.VISIBLE);
			// Rows are appended without removing older ones, so this is meant to run once per
			// screen.
			for (int i = 0; i < titles.size(); i++) {
				setListTitlesItem(i);
			}
		}
	}

	private void setListTitlesItem(int i) {
		// The item is inflated with a null parent, so its layout params are set here (full width,
		// wrapped height) before it is added.
		LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.titles_list_item, null);
		LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		itemLayout.setLayoutParams(vParams);

		TitlesListAdapter tlv = new TitlesListAdapter(CouponDetailActivity.this,
				titles.get(i));
		tlv.setView(itemLayout);
		listViewTitles.addView(itemLayout);

	}

	public void setOpeningHoursFromServer() {
		// With no place, nothing here changes. With a place but no hours, the heading, icon and
		// list are hidden.
		if (coupon.place != null) {
			ArrayList<String> wh = coupon.place.opening_hours;

			TextView txt_wh = (TextView) findViewById(R.id.txt_working_hours);
			ImageView img_working_hours = (ImageView) findViewById(R.id.img_working_hours);

			if (wh != null && wh.size() > 0) {

				String text = "Working Hours:";
				if (coupon.place != null && coupon.place.opening_hours != null) {
					for (int i = 0; i < coupon.place.opening_hours.size(); i++) {
						setListWorkingHoursItem(i);
					}
				}

				txt_wh.setText(text);
				txt_wh.setVisibility(View.VISIBLE);
				img_working_hours.setVisibility(View.VISIBLE);
				listWorkingHours.setVisibility(View.VISIBLE);

			} else {
				txt_wh.setVisibility(View.GONE);
				img_working_hours.setVisibility(View.GONE);
				listWorkingHours.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tab handler passes its index to setVisibleLayout.
	 */
	public void onClickCoupon(View v) {
		setVisibleLayout(0);
	}

	public void onClickBusiness(View v) {
		setVisibleLayout(1);
	}

	public void onClickLoyalty(View v) {
		setVisibleLayout(2);
	}

	public void onClickShare(View v) {
		setVisibleLayout(3);
	}

	/**
	 * Toggles the coupon id in the in-memory wallet list and logs the matching analytics event. It
	 * refreshes the label before PreferenceSetter runs, so the button reflects the new state.
	 * Unlike setWalletControls, it expects GenVars.preferences and its list to be non-null.
	 */
	public void onClickAddToWallet(View v) {
		String coupon_id = coupon.id + "";
		if (!GenVars.preferences.arWallet_coupons.contains(coupon_id)) {
			GenVars.preferences.arWallet_coupons.add(coupon_id);
			trackSaveToWallet();
		} else {
			GenVars.preferences.arWallet_coupons.remove(coupon_id);
			trackRemoveFromWallet();
		}
		setWalletControls();

		PreferenceSetter ps = new PreferenceSetter();
		ps.apply();
	}

	public void onFBShare(View v) {
		// The share link is a fixed prefix plus the alias. Without an alias, the user gets a toast
		// instead.
		if (coupon.alias != null && !coupon.alias.isEmpty()) {
			String sharingURL = "http://www.share.example/" + coupon.alias;
			shareLinkB(sharingURL);
		} else {
			Toast.makeText(CouponDetailActivity.this,
					"No share link provided for this coupon.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void shareLinkB(String linkURL) {
		shareDialog = new ShareDialog(CouponDetailActivity.this);
		// When the dialog cannot show link content, nothing happens and no message is shown. The
		// field keeps the most recently built dialog.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(linkURL)).build();

			shareDialog.show(linkContent);
		}

	}

	/**
	 * Exactly one of the four sections is visible, and its header gets the selected colour and
	 * underline. Any n outside 0 to 3 hides all sections and unselects every header.
	 */
	private void setVisibleLayout(int n) {
		layoutCoupons.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
		layoutBusiness.setVisibility(n == 1 ? View.VISIBLE : View.GONE);
		layoutLoyalty.setVisibility(n == 2 ? View.VISIBLE : View.GONE);
		layoutShare.setVisibility(n == 3 ? View.VISIBLE : View.GONE);

		txtCoupons
				.setTextColor(getResources().getColor(
						n == 0 ? R.color.red_selected
								: R.color.normal_unselected));

		txtBusiness
				.setTextColor(getResources().getColor(
						n == 1 ? R.color.red_selected
								: R.color.normal_unselected));

		txtLoyalty
				.setTextColor(getResources().getColor(
						n == 2 ? R.color.red_selected
								: R.color.normal_unselected));

		txtShare.setTextColor(getResources().getColor(
				n == 3 ? R.color.red_selected : R.color.normal_unselected));

		imgCoupons.setImageDrawable(getResources().getDrawable(
				n == 0 ? R.drawable.line_selected : R.drawable.line_normal));

		imgBusiness.setImageDrawable(getResources().getDrawable(
				n == 1 ? R.drawable.line_selected : R.drawable.line_normal));

		imgLoyalty.setImageDrawable(getResources().getDrawable(
				n == 2 ? R.drawable.line_selected : R.drawable.line_normal));

		imgShare.setImageDrawable(getResources().getDrawable(
				n == 3 ? R.drawable.line_selected : R.drawable.line_normal));
	}

	private void setListLocations() {

		// check if coupon have list of locations then visible!

		if (coupon.locations != null && coupon.locations.size() > 0) {

			// The "available" label and the delimiter follow the visibility of the list.
			listViewLocatios.setVisibility(View.VISIBLE);
			img_loc_item_delim.setVisibility(View.VISIBLE);
			txt_available.setVisibility(View.VISIBLE);

			for (int i = 0; i < coupon.locations.size(); i++) {
				setListLocationsItem(i);

			}
		} else {
			listViewLocatios.setVisibility(View.GONE);
			img_loc_item_delim.setVisibility(View.GONE);
			txt_available.setVisibility(View.GONE);
		}

	}

	/**
	 * position is final so the click listener can read it later. On click, the coupon and the
	 * chosen location are copied into LocDetailActivity's static fields, which must be set before
	 * startActivity.
	 */
	private void setListLocationsItem(final int position) {
		LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.location_list_item, null);
		LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		itemLayout.setLayoutParams(vParams);

		LocationsListAdapter lv = new LocationsListAdapter(
				CouponDetailActivity.this, coupon.locations.get(position));
		lv.setView(itemLayout);

		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(CouponDetailActivity.this,
						LocDetailActivity.class);
				LocDetailActivity.coupon = coupon;
				LocDetailActivity.location = coupon.locations.get(position);

				startActivity(intent);

			}
		});

		listViewLocatios.addView(itemLayout);
	}

	public void setListReviewsFromServer() {
		// Shows the delimiter and list only when the place has at least one review, with one row
		// per review. Otherwise both are hidden.
		if (coupon.place != null && coupon.place.reviews != null
				&& coupon.place.reviews.size() > 0) {

			img_rev_item_delim.setVisibility(View.VISIBLE);
			listViewReviews.setVisibility(View.VISIBLE);

			for (int i = 0; i < coupon.place.reviews.size(); i++) {
				setListReviewsItem(i);
			}
		} else {
			img_rev_item_delim.setVisibility(View.GONE);
			listViewReviews.setVisibility(View.GONE);
		}
	}

	private void setListReviewsItem(final int position) {
		LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.review_list_item, null);
		LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		itemLayout.setLayoutParams(vParams);

		ReviewsListAdapter rv = new ReviewsListAdapter(CouponDetailActivity.this,
				coupon.place.reviews.get(position));

		rv.setView(itemLayout);
		listViewReviews.addView(itemLayout);

	}

	/**
	 * Builds one row per entry of opening_hours. It is called only from setOpeningHoursFromServer,
	 * after that list was checked to be non-empty.
	 */
	private void setListWorkingHoursItem(final int position) {
		LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.working_hours_item, null);
		LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		itemLayout.setLayoutParams(vParams);

		WorkHoursListAdapter rv = new WorkHoursListAdapter(CouponDetailActivity.this,
				coupon.place.opening_hours.get(position));
		rv.setView(itemLayout);
		listWorkingHours.addView(itemLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.coupon_detail, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The up arrow (android.R.id.home) closes this screen just as back does. Other items go to
		// the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else
			result = super.onOptionsItemSelected(item);
		return result;
	}

	private void setMapInitial() {
		// getMap can return null. In that case map stays null and setMapData adds no marker.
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
		// The marker is placed at the coupon's coordinates, with the coupon name as its title.
		optionMarker.position(new LatLng(coupon.lat, coupon.lng));
		optionMarker.title(coupon.name);

		if (map != null) {
			Marker marker = map.addMarker(optionMarker);
			// Centres 90 / 2^15 degrees (about 0.0027) north of the coupon at zoom 15, so the
			// marker sits a little below the centre. The animation that follows keeps zoom 15 over
			// 200 ms.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					(coupon.lat + (90 / Math.pow(2, 15))), coupon.lng), 15));
			map.animateCamera(CameraUpdateFactory.zoomTo(15), 200, null);

			// Opens the marker's title bubble with the coupon name right away.
			marker.showInfoWindow();
		}
	}

	public void onRate(View v) {
		// The setter is built before the switch but applied after it, so it receives the rating
		// that onRate(int) has just set. Example: with rating 1, tapping star 1 sends 0; with
		// rating 3, tapping star 1 sends 1.
		RattingSetter rs = new RattingSetter(coupon.id);

		switch (v.getId()) {
		case R.id.star_1: onRate(1); break;
		case R.id.star_2: onRate(2); break;
		case R.id.star_3: onRate(3); break;
		case R.id.star_4: onRate(4); break;
		case R.id.star_5: onRate(5); break;
		}
		rs.apply((int) coupon.rating);
	}

	private void onRate(int n) {

		// Tapping star 1 when the rating is exactly 1 clears it to 0. Only star_1 is reset, since
		// with rating 1 it is the only lit star.
		if (coupon.rating == 1 && n == 1) {
			ImageView star_1 = (ImageView) findViewById(R.id.star_1);
			star_1.setImageDrawable(getResources().getDrawable(
					R.drawable.star_review));

			coupon.rating = 0;

			Toast.makeText(CouponDetailActivity.this, "Your rating is 0",
					Toast.LENGTH_SHORT).show();
		} else {
			coupon.rating = n;

			ImageView star_1 = (ImageView) findViewById(R.id.star_1);
			ImageView star_2 = (ImageView) findViewById(R.id.star_2);
			ImageView star_3 = (ImageView) findViewById(R.id.star_3);
			ImageView star_4 = (ImageView) findViewById(R.id.star_4);
			ImageView star_5 = (ImageView) findViewById(R.id.star_5);

			ImageView[] stars = { star_1, star_2, star_3, star_4, star_5 };
			// Stars 1 to n are checked and the rest unchecked, so n 3 lights stars one to three.
			for (int i = 1; i <= stars.length; i++) {
				if (i <= n)
					stars[i - 1].setImageDrawable(getResources().getDrawable(
							R.drawable.star_checked));
				else
					stars[i - 1].setImageDrawable(getResources().getDrawable(
							R.drawable.star_review));
			}
		}
	}

	/**
	 * Draws the stars the same way as onRate(int), but without the clear-to-zero toggle. An n of 0
	 * or below lights none; 5 or above lights all.
	 */
	public void onRateFromServer(int n) {
		coupon.rating = n;

		ImageView star_1 = (ImageView) findViewById(R.id.star_1);
		ImageView star_2 = (ImageView) findViewById(R.id.star_2);
		ImageView star_3 = (ImageView) findViewById(R.id.star_3);
		ImageView star_4 = (ImageView) findViewById(R.id.star_4);
		ImageView star_5 = (ImageView) findViewById(R.id.star_5);

		ImageView[] stars = { star_1, star_2, star_3, star_4, star_5 };
		for (int i = 1; i <= stars.length; i++) {
			if (i <= n)
				stars[i - 1].setImageDrawable(getResources().getDrawable(
						R.drawable.star_checked));
			else
				stars[i - 1].setImageDrawable(getResources().getDrawable(
						R.drawable.star_review));
		}
	}

	/**
	 * Each shortcut gets a disabled icon and is disabled when its field is null or empty. The
	 * fields are website for the globe, business_email for e-mail, phone for call, and alias for
	 * share.
	 */
	private void setBtnsFirstRow() {
		ImageView img_send_email = (ImageView) findViewById(R.id.img_send_email);
		ImageView img_call_phone = (ImageView) findViewById(R.id.img_call_phone);
		ImageView img_globe = (ImageView) findViewById(R.id.img_globe);
		ImageView img_share_fb = (ImageView) findViewById(R.id.img_share_fb);

		if (coupon.website == null || coupon.website.isEmpty()) {
			img_globe.setImageResource(R.drawable.globe_disabled);
			img_globe.setEnabled(false);
		} else {
			img_globe.setImageResource(R.drawable.globe);
			img_globe.setEnabled(true);
		}

		if (coupon.business_email == null || coupon.business_email.isEmpty()) {
			img_send_email.setImageResource(R.drawable.email_disabled);
			img_send_email.setEnabled(false);
		} else {
			img_send_email.setImageResource(R.drawable.email);
			img_send_email.setEnabled(true);
		}

		if (coupon.phone == null || coupon.phone.isEmpty()) {
			img_call_phone.setImageResource(R.drawable.phone_isabled);
			img_call_phone.setEnabled(false);
		} else {
			img_call_phone.setImageResource(R.drawable.phone);
			img_call_phone.setEnabled(true);
		}

		if (coupon.alias == null || coupon.alias.isEmpty()) {
			img_share_fb.setImageResource(R.drawable.share_disabled);
			img_share_fb.setEnabled(false);
		} else {
			img_share_fb.setImageResource(R.drawable.share);
			img_share_fb.setEnabled(true);
		}

	}

	public void onSendEmail(View v) {
		sendEmail();
	}

	public void onLocateOnMap(View v) {
		locateOnMap();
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

	public void locateOnMap() {
		try {
			// Builds a geo query with 0,0 coordinates and the URL-encoded address and name as the
			// label. Address "1 Main St" and name "Cafe" give "geo:0,0?q=1+Main+St(Cafe)".
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(String.format("geo:0,0?q=%s(%s)",
							URLEncoder.encode(coupon.address, "UTF-8"),
							URLEncoder.encode(coupon.name, "UTF-8"))));

			// The explicit class sends this only to the Google Maps app. Any failure to start it,
			// or a coupon with no address, gives a toast.
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			startActivity(intent);
		} catch (UnsupportedEncodingException e) {

		} catch (Exception e) {
			Toast.makeText(CouponDetailActivity.this, "Failed to open the map.",
					Toast.LENGTH_SHORT).show();
		}

	}

	public void onCallPhone(View v) {
		call();
	}

	protected void call() {
		if (coupon.phone != null && !coupon.phone.isEmpty()) {
			try {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call. A failure to start, such as no dialer app, shows a toast with
				// the number.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + coupon.phone));
				startActivity(callIntent);
			} catch (Exception e) {
				Toast.makeText(CouponDetailActivity.this,
						"Failed to invoke call:" + coupon.phone,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(CouponDetailActivity.this,
					"There is no phone number for this coupon.",
					Toast.LENGTH_SHORT).show();
		}
	}

	protected void sendEmail() {
		// The recipient address and name reach EmailToMerchantActivity through its static fields,
		// which are set before it starts. No check for an empty e-mail is made here.
		Intent i = new Intent(CouponDetailActivity.this,
				EmailToMerchantActivity.class);
		EmailToMerchantActivity.merchant_email = coupon.business_email;
		EmailToMerchantActivity.merchant_name = coupon.name;
		startActivity(i);
	}

	public void onClickRedeem(View v) {
		// Hands the coupon to RedeemSetter, then locks the redeem controls for three seconds.
		RedeemSetter rs = new RedeemSetter(coupon, this, true);
		rs.apply();
		updateRedeemControls();
	}

	public void updateRedeemByCycle() {
		// The match ignores case, so "cart" or "Cart" also hide the whole redeem row.
		if (coupon.cycle.equalsIgnoreCase("CART")) {
			TextView txt_redeem = (TextView) findViewById(R.id.txt_redeem);
			ImageView img_redeem = (ImageView) findViewById(R.id.img_redeem);
			LinearLayout layout_redeem = (LinearLayout) findViewById(R.id.layout_redeem);

			txt_redeem.setVisibility(View.GONE);
			img_redeem.setVisibility(View.GONE);
			layout_redeem.setVisibility(View.GONE);
		}
	}

	public void updateRedeemControls() {
		// The controls are final locals so the delayed runnable can reach them.
		final TextView txt_redeem = (TextView) findViewById(R.id.txt_redeem);
		final ImageView img_redeem = (ImageView) findViewById(R.id.img_redeem);

		final LinearLayout layout_redeem = (LinearLayout) findViewById(R.id.layout_redeem);
		// Greys out the row and shows "Redeemed" at lower opacity until the delayed reset below.
		img_redeem.setImageResource(R.drawable.redeem_disabled);
		txt_redeem.setEnabled(false);
		txt_redeem.setText("Redeemed");
		img_redeem.setEnabled(false);
		img_redeem.setAlpha(0.7f);
		txt_redeem.setAlpha(0.5f);

		layout_redeem.setEnabled(false);

		// track redeem coupon
		trackRedeem();

		// The Handler binds to the calling thread's looper, so this must run on a thread that has
		// one, such as the UI thread. After 3000 ms it restores "Redeem", the normal icon, full
		// opacity and enabled state.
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
		}, 3 * 1000);
	}

	private void trackRedeem() {
		Tracker t = ((GoogleAnalyticsApp) getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		// The event action includes the coupon name, as "Redeem: <name>", so redeems can be told
		// apart per coupon.
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory("Redeem").setAction("Redeem: " + coupon.name)
				.setLabel("Redeem");
		t.send(builder.build());
	}

	private void trackSaveToWallet() {
		Tracker t = ((GoogleAnalyticsApp) getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		// Same shape as the redeem event, with the "Save to Wallet" category and the coupon name
		// in the action.
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory("Save to Wallet")
				.setAction("Save to Wallet: " + coupon.name)
				.setLabel("Save to Wallet");
		t.send(builder.build());

	}

	private void trackRemoveFromWallet() {
		Tracker t = ((GoogleAnalyticsApp) getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		// Same shape, with the "Remove from Wallet" category, sent when the id was already in the
		// wallet list.
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory("Remove from Wallet")
				.setAction("Remove from Wallet: " + coupon.name)
				.setLabel("Remove from Wallet");
		t.send(builder.build());

	}

	@Override
	public void onBackPressed() {
		// Back simply finishes the activity, the same as the up arrow.
		finish();
	}

}
