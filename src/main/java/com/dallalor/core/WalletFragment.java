/*
 * Lists the coupons saved in the wallet, whose ids are kept in
 * GenVars.preferences.arWallet_coupons. Creating the view sets up the list adapter, the click
 * handler and two overlay views, then starts a background task that sends one GET per saved id.
 * The task collects the parsed coupons and adds them to the shared coupons list on the UI thread.
 * On resume, if the wallet count differs from the one recorded at pause, coupons whose id is no
 * longer in the wallet are removed. A spinner and a hint text attached to the activity's content
 * view serve as the list's empty view.
 */
package com.dallalor.core;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallalor.obj.CouponsSearch_Params;
import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.obj.SingleCoupon_params;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

public class WalletFragment extends Fragment {

	ListView listView;
	ActionBar ab;
	DownloadCouponsTask downloadCouponsTask;
	CouponsSearch_Params params;
	List<CouponsSearch_Result> coupons;
	CouponListAdapter listAdapter;
	protected InputStream inputStream = null;
	ProgressBar pbLoading;
	TextView txtNoresult;
	/**
	 * Coupon count recorded in onPause (and after filtering), compared with the wallet size in
	 * onResume.
	 */
	int old_wallets_nb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.coupons_fragment, container,
			false);
		listView = (ListView) rootView.findViewById(R.id.listViewCoupons);
		initCoupons();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("GD", "GenVars.preferences.arWallet_coupons.size() " + GenVars.preferences.arWallet_coupons.size());

		Log.e("GD", "old_wallets_nb " + old_wallets_nb);
		// The filtering runs only when the counts differ. Equal counts skip it, even if the wallet
		// ids themselves changed.
		if(old_wallets_nb != GenVars.preferences.arWallet_coupons.size()) {

			for (int i = 0; i < coupons.size(); i++) {
				int id = coupons.get(i).id;
				boolean exists = false;
				for (int k = 0; k < GenVars.preferences.arWallet_coupons.size(); k++) {
					// Wallet ids are stored as strings, and a non-numeric id makes parseInt throw
					// NumberFormatException.
					int idw = Integer.parseInt(GenVars.preferences.arWallet_coupons.get(k));
					if (id == idw) {
						exists = true;
						break;
					}
				}
				if(!exists){
					coupons.remove(coupons.get(i));
					// Stepping back after a removal rechecks the element that shifted into slot i.
					// For example, with ids [3,5,7] and wallet ["3","7"], 5 is removed at i=1 and
					// 7 is checked at i=1 again.
					i--;
				}
				if (listAdapter.isEmpty()) {
					setEmptyListView(true);
				}
				listAdapter.notifyDataSetChanged();
			}
			old_wallets_nb = coupons.size();
		}
		Log.e("GD", "GenVars.preferences.arWallet_coupons.size() " + GenVars.preferences.arWallet_coupons.size());
		Log.e("GD", "old_wallets_nb " + old_wallets_nb);
	}

	@Override
	public void onPause(){
		super.onPause();
		old_wallets_nb = coupons.size();
		Log.e("GD", "old_wallets_nb " + old_wallets_nb);
	}

	private void initCoupons() {
		coupons = new ArrayList<CouponsSearch_Result>();
		fillList();
		onClickItemListView();
		addProgressLoading();
		params = new CouponsSearch_Params();
		downoadCoupons();
	}

	private void fillList() {
		listAdapter = new CouponListAdapter(this.getActivity(), coupons);
		listView.setAdapter(listAdapter);
	}

	/**
	 * The views go into the activity's content root rather than the fragment's layout. Any earlier
	 * pair is removed first so repeated calls do not stack copies. Both start hidden until
	 * setEmptyListView chooses one.
	 */
	private void addProgressLoading() {
		ViewGroup root = (ViewGroup) getActivity().findViewById(android.R.id.content);
		if (txtNoresult != null) {
			root.removeView(txtNoresult);
		}
		if (pbLoading != null) {
			root.removeView(pbLoading);
		}

		txtNoresult = new TextView(getActivity());
		LinearLayout.LayoutParams lptxt = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT,
			1f);
		txtNoresult.setLayoutParams(lptxt);
		txtNoresult.setGravity(Gravity.CENTER);
		txtNoresult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		txtNoresult.setText("You can save Coupons / Deals to your wallet by tapping \"Save to wallet\" on a Coupon / Deal");
		txtNoresult.setVisibility(View.GONE);

		pbLoading = new ProgressBar(getActivity(), null,
			android.R.attr.progressBarStyleLargeInverse);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			1f);

		pbLoading.setLayoutParams(lp);
		pbLoading.setIndeterminate(false);
		pbLoading.setVisibility(View.GONE);
		root.addView(txtNoresult);
		root.addView(pbLoading);
	}

	@Override
	public void onDetach() {
		// The overlay views belong to the activity's root, so they must be removed here or they
		// would outlive the fragment.
		ViewGroup root = (ViewGroup) getActivity().findViewById(android.R.id.content);
		if (txtNoresult != null) {
			root.removeView(txtNoresult);
		}
		if (pbLoading != null) {
			root.removeView(pbLoading);
		}

		super.onDetach();
	}

	/**
	 * true shows the hint text as the list's empty view. false shows the spinner instead, as
	 * happens while loading.
	 */
	void setEmptyListView(boolean noresult) {
		if (noresult) {
			pbLoading.setVisibility(View.GONE);
			txtNoresult.setVisibility(View.VISIBLE);
			listView.setEmptyView(txtNoresult);
		} else {
			pbLoading.setVisibility(View.VISIBLE);
			txtNoresult.setVisibility(View.GONE);
			listView.setEmptyView(pbLoading);
		}
	}

	/**
	 * Builds one URL per wallet id: the /coupons base plus the query from SingleCoupon_params with
	 * that id and the user's email. A null wallet list gives an empty list, and the task then
	 * finishes with nothing loaded.
	 */
	private ArrayList<String> getUrls() {
		ArrayList<String> result = new ArrayList<String>();

		String url_request = GenVars.serverUrl + "/coupons";
		ArrayList<String> ids_wallets = GenVars.preferences.arWallet_coupons;
		if (ids_wallets != null) {
			for (int i = 0; i < ids_wallets.size(); i++) {
				SingleCoupon_params params = new SingleCoupon_params();
				params.id = ids_wallets.get(i);
				params.email = GenVars.User.get_email(getActivity());

				String res = url_request + params.getRequeststring();
				result.add(res);
			}
			return result;
		}
		return result;
	}

	/**
	 * Shows the spinner, cancels any download still held, and starts a new task over a fresh list
	 * of URLs.
	 */
	protected void downoadCoupons() {
		setEmptyListView(false);
		listAdapter.notifyDataSetChanged();
		if (downloadCouponsTask != null) {
			downloadCouponsTask.cancel(true);
		}
		ArrayList<String> urls = getUrls();
		if(urls != null && urls.size() > 0){
			Log.e("GD", "DownloadCouponsTask wallet " + urls.get(0));
		}
		downloadCouponsTask = new DownloadCouponsTask(urls);
		downloadCouponsTask.execute();
	}

	private class DownloadCouponsTask extends AsyncTask<String, Integer, Integer> {

		ArrayList<String> urls;
		/**
		 * Filled on the background thread and handed to coupons only in onPostExecute, so the
		 * adapter's list is changed only on the UI thread.
		 */
		List<CouponsSearch_Result> loaded = new ArrayList<CouponsSearch_Result>();

		public DownloadCouponsTask(ArrayList<String> urls){
			this.urls = urls;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Requests run one after another, each added to loaded when its reply parses.
			for (int i = 0; i < urls.size(); i++) {
				sendRequest(urls.get(i));
			}
			return 0;
		}

		protected void sendRequest(String urlString) {
			// Cancellation is checked before connecting and again after the reply arrives, so a
			// cancelled task stops before the next request or before parsing.
			if (isCancelled())
				return;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();

				connection.setRequestMethod("GET");

				// Stored in the fragment's inputStream field, which parseJson reads next. The two
				// calls must stay in this order.
				inputStream = connection.getInputStream();

				if (isCancelled())
					return;

				parseJson(loaded);

			} catch (IOException e) {
				Log.e("GD", "ERROR HTTP:" + e.getMessage());
			} finally {
				connection.disconnect();
			}
		}

		@Override
		protected void onCancelled(Integer result) {

		}

		@Override
		protected void onPostExecute(Integer result) {
			// With an empty wallet nothing is added, the adapter stays empty and the hint text
			// appears.
			coupons.addAll(loaded);
			listAdapter.notifyDataSetChanged();
			if (listAdapter.isEmpty()) {
				setEmptyListView(true);
			} else
				setEmptyListView(false);
		}

	}

	/**
	 * Runs on the background thread; onPostExecute adds the coupons read to the list.
	 */
	protected void parseJson(List<CouponsSearch_Result> loaded) {
		// Each reply is parsed as a single coupon. An IOException is logged and nothing is added
		// for that id.
		JSParseSingleCoupon parser = new JSParseSingleCoupon();
		try {
			CouponsSearch_Result coupon = parser.readJsonStream(inputStream);
			loaded.add(coupon);
		} catch (IOException e) {
			Log.e("GD", "ERROR DOWNLOAD JSON:");
			e.printStackTrace();
		}

	}

	//click on listView
	private void onClickItemListView() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
									int myItemInt, long mylng) {
				try {
					// The chosen coupon is passed through the static CouponDetailActivity.coupon
					// field, set before startActivity. The click position indexes coupons
					// directly, and any exception is ignored so the click does nothing.
					Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					CouponDetailActivity.coupon = coupons.get(myItemInt);
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
	}
}
